/*
 * Describes one compiler statistics row whose column names sit under group labels, so a column is
 * identified by group plus header. The nested parser reads a two-line header in the usual case and
 * also accepts an older single-line layout. For that layout it feeds the parent two fixed
 * replacement lines and later removes two entries from the field list before binding. A flag set
 * by parseHeader carries that choice to defineFields, and init clears it.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.DoubleHeaderDataParser;

import java.lang.reflect.Field;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "COMPSTATSH", data_marker = "COMPSTATS", propertyFile = "gclog/resources/CompstatsRecord")
public final class CompstatsRecord extends GCLogRecord {

  @ServiceProvider(service = GCLogLineParser.class)
  public static final class Parser extends DoubleHeaderDataParser<CompstatsRecord> {

    public Parser() {
      super(CompstatsRecord.class);
    }

    /**
     * Must be set by parseHeader before defineFields runs, since defineFields reads it to decide
     * whether to remove fields.
     */
    private boolean isSingleHeaderFormat = false;

    @Override
    protected boolean parseHeader(String header) throws ParserException {
      if (header.startsWith("Tier FullMethodCompiles")) { // single header line: substitute an equivalent two-line header
        isSingleHeaderFormat = true;
        // With &=, both substitute lines are always parsed, and true is returned only if both were
        // accepted.
        boolean result = true;
        // Group labels come first and column names second. The replacement lines hold 22 columns:
        // Tier, four CompileCounts, three TotalTimes and two seven-bucket histograms, with no
        // Threads, stash or queue groups.
        header = "     : CompileCounts                                                             : TotalTimes ms                         : WaitTimes Histogram                                               : CompileTimes Histogram ]";
        result &= super.parseHeader(header);
        header = "Tier : FullMethodCompiles OSRMethodCompiles MethodFailToInstall OSRFailToInstall : CPUTime WallClockTime WaitInQueueTime : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF ]";
        result &= super.parseHeader(header);
        return result;
      } else {
        // the group labelled " Counts" is mapped onto the CompileCounts group
        header = header.replace(" Counts       ", " CompileCounts");
        // The replacement text is exactly as long as what it replaces, 14 characters, so every
        // later label keeps its position in the line.
        return super.parseHeader(header);
      }
    }

    @Override
    protected void defineFields(List<Field> fields) throws ParserException {
      if(isSingleHeaderFormat) {
        // single header format: drop fields the substituted header has no columns for
        fields.remove(1);
        // Removing shifts later entries down by one, so after remove(1) this call takes the entry
        // that was at index 6.
        fields.remove(5);
      }
      super.defineFields(fields);
    }

    @Override
    public void init() {
      // Reset after the parent's init so that a single-line header seen earlier does not trim
      // fields after init.
      super.init();
      isSingleHeaderFormat=false;
    }
  }

  @GCLogRecordField(header = "Tier")
  public String tier;

  private static final String THREADS = "Threads";
  /**
   * Headers repeat across groups, such as Active here and under CompQueue, so the group label is
   * what tells those columns apart.
   */
  @GCLogRecordField(group = THREADS, header = "Total", units = GCLogUnits.THREADS)
  public int threads_total;
  @GCLogRecordField(group = THREADS, header = "Active", units = GCLogUnits.THREADS)
  public int threads_active;

  private static final String COMPILE_COUNTS = "CompileCounts";
  @GCLogRecordField(group = COMPILE_COUNTS, header = "FullMethodCompiles", units = GCLogUnits.METHODS)
  public long comp_fullMethodCompiles;
  @GCLogRecordField(group = COMPILE_COUNTS, header = "OSRMethodCompiles", units = GCLogUnits.METHODS)
  public long comp_osrMethodCompiles;
  @GCLogRecordField(group = COMPILE_COUNTS, header = "MethodFailToInstall", units = GCLogUnits.METHODS)
  public long comp_methodFailToInstall;
  @GCLogRecordField(group = COMPILE_COUNTS, header = "OSRFailToInstall", units = GCLogUnits.METHODS)
  public long comp_osrFailToInstall;
  @GCLogRecordField(group = COMPILE_COUNTS, header = "FullMethodEvicted", units = GCLogUnits.METHODS)
  public long comp_fullMethodEvicted;
  @GCLogRecordField(group = COMPILE_COUNTS, header = "OSRMethodEvicted", units = GCLogUnits.METHODS)
  public long comp_osrMethodEvicted;

  // could be absent in older versions of compstats
  private static final String STASH_COUNTS = "StashCounts";
  @GCLogRecordField(group = STASH_COUNTS, header = "MethodStashCompiles", units = GCLogUnits.METHODS)
  public long stash_fullMethodCompiles;
  @GCLogRecordField(group = STASH_COUNTS, header = "OSRStashCompiles", units = GCLogUnits.METHODS)
  public long stash_osrMethodCompiles;
  @GCLogRecordField(group = STASH_COUNTS, header = "MethodStashFailed", units = GCLogUnits.METHODS)
  public long stash_methodFailToInstall;
  @GCLogRecordField(group = STASH_COUNTS, header = "OSRStashFailed", units = GCLogUnits.METHODS)
  public long stash_osrFailToInstall;
  @GCLogRecordField(group = STASH_COUNTS, header = "MethodStashEvicted", units = GCLogUnits.METHODS)
  public long stash_fullMethodEvicted;
  @GCLogRecordField(group = STASH_COUNTS, header = "OSRStashEvicted", units = GCLogUnits.METHODS)
  public long stash_osrMethodEvicted;

  /**
   * This group name carries its unit text, matching the label as it appears in the header line.
   */
  private static final String TOTAL_TIMES = "TotalTimes ms";
  @GCLogRecordField(group = TOTAL_TIMES, header = "CPUTime", units = GCLogUnits.MILLISECONDS)
  public long cpuTime;
  @GCLogRecordField(group = TOTAL_TIMES, header = "WallClockTime", units = GCLogUnits.MILLISECONDS)
  public long wallClockTime;
  @GCLogRecordField(group = TOTAL_TIMES, header = "WaitInQueueTime", units = GCLogUnits.MILLISECONDS)
  public long waitInQueueTime;

  private static final String WAIT_TIMES_HISTOGRAM = "WaitTimes Histogram";
  /**
   * Bucket fields are named by the exclusive upper bound of their range: '0-9' fills waitTimes_10
   * and '10-99' fills waitTimes_100.
   */
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "0-9", units = GCLogUnits.METHODS)
  public long waitTimes_10;
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "10-99", units = GCLogUnits.METHODS)
  public long waitTimes_100;
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "100-999", units = GCLogUnits.METHODS)
  public long waitTimes_1000;
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "1000-9999", units = GCLogUnits.METHODS)
  public long waitTimes_10000;
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "10000-99999", units = GCLogUnits.METHODS)
  public long waitTimes_100000;
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "100000-999999", units = GCLogUnits.METHODS)
  public long waitTimes_1000000;
  /**
   * The open-ended top bucket takes the next power of ten in its name.
   */
  @GCLogRecordField(group = WAIT_TIMES_HISTOGRAM, header = "1000000-INF", units = GCLogUnits.METHODS)
  public long waitTimes_10000000;

  private static final String COMPILE_TIMES_HISTOGRAM = "CompileTimes Histogram";
  /**
   * Bucket labels repeat those of the wait-time histogram; only the group distinguishes these
   * columns.
   */
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "0-9", units = GCLogUnits.METHODS)
  public long compileTimes_10;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "10-99", units = GCLogUnits.METHODS)
  public long compileTimes_100;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "100-999", units = GCLogUnits.METHODS)
  public long compileTimes_1000;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "1000-9999", units = GCLogUnits.METHODS)
  public long compileTimes_10000;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "10000-99999", units = GCLogUnits.METHODS)
  public long compileTimes_100000;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "100000-999999", units = GCLogUnits.METHODS)
  public long compileTimes_1000000;
  @GCLogRecordField(group = COMPILE_TIMES_HISTOGRAM, header = "1000000-INF", units = GCLogUnits.METHODS)
  public long compileTimes_10000000;

  private static final String COMP_QUEUE = "CompQueue";
  /**
   * Queue sizes are int, unlike the long counters above.
   */
  @GCLogRecordField(group = COMP_QUEUE, header = "Peak", units = GCLogUnits.METHODS)
  public int comp_queue_peak;
  @GCLogRecordField(group = COMP_QUEUE, header = "Active", units = GCLogUnits.METHODS)
  public int comp_queue_active;

  // could be omitted in older versions of compstats
  private static final String STASH_QUEUE = "StashQueue";
  /**
   * Peak and Active repeat the CompQueue headers and are kept apart by the StashQueue group.
   */
  @GCLogRecordField(group = STASH_QUEUE, header = "Peak", units = GCLogUnits.METHODS)
  public int stash_queue_peak;
  @GCLogRecordField(group = STASH_QUEUE, header = "Active", units = GCLogUnits.METHODS)
  public int stash_queue_active;

}
