/*
 * Maps one system-statistics line of a GC log onto public fields, each filled from the column
 * whose header matches its annotation, and then derives extra values from them. The nested Parser
 * is registered as a GCLogLineParser service and passes header and data lines to
 * SingleHeaderDataParser. It tidies header names first, and after each record is filled it
 * computes the calculated fields. Page, swap and process counters become differences from the
 * first record seen. Those first values sit in static fields shared by every record and parser of
 * this class, so init resets them by setting initialPageIn back to -1.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

import static gclog.model.api.GCLogUnits.*;

/**
 * The two markers set which log lines supply the column names and which supply the values for this
 * record.
 */
@GCLogDataRecord(header_marker = "SYSINFOH"//
        , data_marker = "SYSINFO"//
        , propertyFile = "gclog/resources/SysinfoRecord")

public final class SysinfoRecord extends GCLogRecord {

    /**
     * Memory columns are read as int megabytes.
     */
    @GCLogRecordField(header = "sysMemUsed", units = MEGABYTES)
    public int sysMemUsed;
    @GCLogRecordField(header = "cacheActiveFile", units = MEGABYTES)
    public int cacheActiveFile;
    @GCLogRecordField(header = "cacheInactiveFile", units = MEGABYTES)
    public int cacheInactiveFile;
    @GCLogRecordField(header = "cacheActiveAnon", units = MEGABYTES)
    public int cacheActiveAnon;
    @GCLogRecordField(header = "cacheInactiveAnon", units = MEGABYTES)
    public int cacheInactiveAnon;
    @GCLogRecordField(header = "swapCached", units = MEGABYTES)
    public int swapCached;
    @GCLogRecordField(header = "buffers", units = MEGABYTES)
    public int buffers;
    @GCLogRecordField(header = "unevictable", units = MEGABYTES)
    public int unevictable;
    @GCLogRecordField(header = "mlocked", units = MEGABYTES)
    public int mlocked;
    @GCLogRecordField(header = "mapped", units = MEGABYTES)
    public int mapped;
    @GCLogRecordField(header = "totalSysZingMemAcrossPartitions", units = MEGABYTES)
    public int totalSysZingMemAcrossPartitions;
    @GCLogRecordField(header = "sysZingMemTot", units = MEGABYTES)
    public int sysZingMemTot;
    @GCLogRecordField(header = "sysZingReservableUsed", units = MEGABYTES)
    public int sysZingReservableUsed;
    @GCLogRecordField(header = "sysZingReservableTot", units = MEGABYTES)
    public int sysZingReservableTot;
    @GCLogRecordField(header = "sysZingContMemUsed", units = MEGABYTES)
    public int sysZingContMemUsed;
    @GCLogRecordField(header = "sysZingContMemTot", units = MEGABYTES)
    public int sysZingContMemTot;
    @GCLogRecordField(header = "sysZingPPMemUsed", units = MEGABYTES)
    public int sysZingPPMemUsed;
    @GCLogRecordField(header = "sysZingPPMemTot", units = MEGABYTES)
    public int sysZingPPMemTot;
    @GCLogRecordField(header = "swapUsed", units = MEGABYTES)
    public int swapUsed;
    @GCLogRecordField(header = "swapMax", units = MEGABYTES)
    public int swapMax;

    /**
     * Load averages carry no units and are kept as doubles.
     */
    @GCLogRecordField(header = "load1")
    public double load1;
    @GCLogRecordField(header = "load5")
    public double load5;
    @GCLogRecordField(header = "load15")
    public double load15;

    /**
     * The two general page counters are long, while the swap and fault counters are int.
     */
    @GCLogRecordField(header = "pageIn", units = PAGES)
    public long pageIn;
    @GCLogRecordField(header = "pageOut", units = PAGES)
    public long pageOut;
    @GCLogRecordField(header = "swapPageIn", units = PAGES)
    public int swapPageIn;
    @GCLogRecordField(header = "swapPageOut", units = PAGES)
    public int swapPageOut;
    @GCLogRecordField(header = "majorFaults", units = PAGES)
    public int majorFaults;
    @GCLogRecordField(header = "cMajorFaults", units = PAGES)
    public int cMajorFaults;

    @GCLogRecordField(header = "processes", units = GCLogUnits.PROCESSES)
    public long processes;
    @GCLogRecordField(header = "procsRunning", units = GCLogUnits.PROCESSES)
    public int procsRunning;
    @GCLogRecordField(header = "procsBlocked", units = GCLogUnits.PROCESSES)
    public int procsBlocked;
    @GCLogRecordField(header = "procsTotal", units = GCLogUnits.PROCESSES)
    public int procsTotal;

    /**
     * Matching is by header string, so cgMem_limit_bytes fills cg_mem_limit_bytes even though the
     * spellings differ.
     */
    @GCLogRecordField(header = "cgMem_limit_bytes", units = BYTES)
    public long cg_mem_limit_bytes;
    @GCLogRecordField(header = "cgMem_usage_bytes", units = BYTES)
    public long cg_mem_usage_bytes;
    @GCLogRecordField(header = "cgMem_max_usage_bytes", units = BYTES)
    public long cg_mem_max_usage_bytes;
    @GCLogRecordField(header = "cgMem_total_rss_bytes", units = BYTES)
    public long cg_mem_total_rss_bytes;

    @GCLogRecordField(header = "cgMem_total_shmem_bytes", units = BYTES)
    public long cg_mem_total_shmem_bytes;
    @GCLogRecordField(header = "cgMem_total_active_file_bytes", units = BYTES)
    public long cg_mem_total_active_file_bytes;
    @GCLogRecordField(header = "cgMem_total_inactive_file_bytes", units = BYTES)
    public long cg_mem_total_inactive_file_bytes;
    @GCLogRecordField(header = "cgCPU_usage_ms", units = MILLISECONDS)
    public double cg_cpu_usage_ms;

    @GCLogRecordField(header = "cgCPU_user_usage_ms", units = MILLISECONDS)
    public double cg_cpu_user_usage_ms;
    @GCLogRecordField(header = "cgCPU_system_usage_ms", units = MILLISECONDS)
    public double cg_cpu_system_usage_ms;

    @GCLogRecordField(header = "cgCPU_throttle_nof_periods", units = COUNT)
    public long cg_cpu_throttle_nof_periods;
    @GCLogRecordField(header = "cgCPU_throttle_nof_throttle", units = COUNT)
    public long cg_cpu_throttle_nof_throttle;
    @GCLogRecordField(header = "cgCPU_throttle_throttled_ms", units = MILLISECONDS)
    public double cg_cpu_throttle_throttled_ms;
    
    /**
     * Parsed end time in seconds; computeCalculatedFields turns it into eventTimestamp.
     */
    @GCLogRecordField(header = "end(s)", units = SECONDS)
    public double end_sec;
    /**
     * Static, so it holds the last RAM total read from any parser state and is shared by all
     * records rather than stored per record; with no deps it always resolves as defined.
     */
    @GCLogRecordCalculatedField(units = MEGABYTES)
    public static int sysMemMax;
    /**
     * Stays 0 when the parser state header has no RAM total. Example: RAM 16384,
     * totalSysZingMemAcrossPartitions 4096, sysZingMemTot 3072 gives 16384 - 4096 = 12288.
     */
    @GCLogRecordCalculatedField(units = MEGABYTES, deps = {"totalSysZingMemAcrossPartitions", "sysZingMemTot"})
    public int sysLinuxMemTotal;

    /**
     * Sum of the four cache columns, for example 100 + 200 + 300 + 400 = 1000.
     */
    @GCLogRecordCalculatedField(units = MEGABYTES, deps = {"cacheActiveAnon", "cacheInactiveAnon", "cacheActiveFile", "cacheInactiveFile"})
    public long cacheUseTotal;

    @GCLogRecordCalculatedField(units = THREADS, deps = "processes")
    public long delta_processes;

    @GCLogRecordCalculatedField(units = PAGES, deps = "pageIn")
    public long delta_pageIn;
    @GCLogRecordCalculatedField(units = PAGES, deps = "pageOut")
    public long delta_pageOut;

    @GCLogRecordCalculatedField(units = PAGES, deps = "swapPageIn")
    public long delta_swapPageIn;
    @GCLogRecordCalculatedField(units = PAGES, deps = "swapPageOut")
    public long delta_swapPageOut;

    /**
     * The value -1 marks that no baseline has been taken yet; only this field is checked, and the
     * other four are written at the same moment.
     */
    private static long initialPageIn = -1;
    private static long initialPageOut;
    private static long initialSwapPageIn;
    private static long initialSwapPageOut;
    private static long initialProcesses;
    
    /**
     * Null until computeCalculatedFields runs, so getEventTimestamp returns null for a record that
     * has not been through the parser.
     */
    private Timestamp eventTimestamp=null;

    @Override
    public Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    
    @ServiceProvider(service = GCLogLineParser.class)
    public static final class Parser extends SingleHeaderDataParser<SysinfoRecord> {

        public Parser() {
            super(SysinfoRecord.class);
        }

        @Override
        protected boolean parseHeader(String header) throws ParserException {

            // Rewrites a misspelt header spelling and a unit-suffixed name so that they match the
            // cgCPU_throttle_* and swapMax annotations before the base class maps the columns.
            header = header.replaceAll("throtttle", "throttle");
            header = header.replace("swapMax(MB)", "swapMax");

            return super.parseHeader(header);
        }

        @Override
        protected void computeCalculatedFields(ParserState parserState, SysinfoRecord record) {

            // The four int values are added first and the result is then stored in the long field.
            record.cacheUseTotal = record.cacheActiveAnon + record.cacheInactiveAnon + record.cacheActiveFile + record.cacheInactiveFile;

            // The RAM total comes from the shared parser state header, not from this line; when it
            // is null, both sysMemMax and sysLinuxMemTotal keep their earlier values.
            Integer ramMax = parserState.getHeader().system_ram_total;
            if (ramMax != null) {
                sysMemMax = ramMax;

                record.sysLinuxMemTotal = sysMemMax - Math.max(record.totalSysZingMemAcrossPartitions, record.sysZingMemTot);
            }

            // The first record after init fixes the baselines, so all of its deltas are 0.
            // Example: if the first pageIn is 5000 and a later one is 5600, that later record gets
            // delta_pageIn 600.
            if (initialPageIn == -1) {
                initialPageIn = record.pageIn;
                initialPageOut = record.pageOut;

                initialSwapPageIn = record.swapPageIn;
                initialSwapPageOut = record.swapPageOut;

                initialProcesses = record.processes;
            }
            record.delta_pageIn = record.pageIn - initialPageIn;
            record.delta_pageOut = record.pageOut - initialPageOut;

            record.delta_swapPageIn = record.swapPageIn - initialSwapPageIn;
            record.delta_swapPageOut = record.swapPageOut - initialSwapPageOut;

            record.delta_processes = record.processes - initialProcesses;
            
            
            // The event time is taken from the record's own end column rather than from the log
            // line timestamp.
            record.eventTimestamp=Timestamp.of(record.end_sec, TimeUnit.SECONDS);
        }

        @Override
        public void init() {
            super.init();
            // Clears the baseline sentinel so the next record parsed takes new baselines.
            initialPageIn = -1;
        }

    }

}
