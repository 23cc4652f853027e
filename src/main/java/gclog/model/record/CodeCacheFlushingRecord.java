/*
 * Describes one code-cache flushing data row: each public field is filled from the column whose
 * header its annotation names. The nested parser, registered as a line-parser service, adds
 * nothing to its base class, so this record has no calculated fields.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "CCFH", data_marker = "CCF", propertyFile = "gclog/resources/CodeCacheFlushingRecord")
public final class CodeCacheFlushingRecord extends GCLogRecord {

  @ServiceProvider(service = GCLogLineParser.class)
  public static final class Parser extends SingleHeaderDataParser<CodeCacheFlushingRecord> {

    public Parser() {
      super(CodeCacheFlushingRecord.class);
    }
  }

  /**
   * Field names often differ from their column headers; for example, made_not_entrant reads
   * 'queuedForFlush'. Match columns by header text, not by field name.
   */
  @GCLogRecordField(header = "queuedForFlush", units = GCLogUnits.CODEBLOBS)
  public int made_not_entrant;

  /**
   * Most columns come in pairs: a count in CODEBLOBS followed by its size in BYTES.
   */
  @GCLogRecordField(header = "queuedForFlushSize", units = GCLogUnits.BYTES)
  public int made_not_entrant_size_in_bytes;

  @GCLogRecordField(header = "flushed", units = GCLogUnits.CODEBLOBS)
  public int flushed;

  @GCLogRecordField(header = "flushedSize", units = GCLogUnits.BYTES)
  public int flushed_size_in_bytes;

  /**
   * freedTotal is read from its own column, not computed here from the queued and flushed counts.
   */
  @GCLogRecordField(header = "freedTotal", units = GCLogUnits.CODEBLOBS)
  public int freed_total;

  @GCLogRecordField(header = "freedTotalSize", units = GCLogUnits.BYTES)
  public int freed_total_size_in_bytes;

  /**
   * A lone byte total with no count column beside it.
   */
  @GCLogRecordField(header = "bytesAllTypes", units = GCLogUnits.BYTES)
  public int used_all_types;

  @GCLogRecordField(header = "c2i2cAdapters", units = GCLogUnits.CODEBLOBS)
  public int c2i_adapters;

  @GCLogRecordField(header = "c2i2cAdaptersBytes", units = GCLogUnits.BYTES)
  public int c2i_adapters_size_in_bytes;

  @GCLogRecordField(header = "methodStubs", units = GCLogUnits.CODEBLOBS)
  public int methodstubs;

  @GCLogRecordField(header = "methodStubsBytes", units = GCLogUnits.BYTES)
  public int methodstubs_size_in_bytes;

  @GCLogRecordField(header = "nativeWrappers", units = GCLogUnits.CODEBLOBS)
  public int native_wrappers;

  @GCLogRecordField(header = "nativeWrappersBytes", units = GCLogUnits.BYTES)
  public int native_wrappers_size_in_bytes;

  /**
   * The tier1 and tier2 columns fill the c1_ and c2_ fields respectively.
   */
  @GCLogRecordField(header = "tier1Compiles", units = GCLogUnits.CODEBLOBS)
  public int c1_compiles;

  @GCLogRecordField(header = "tier1CompilesBytes", units = GCLogUnits.BYTES)
  public int c1_compiles_size_in_bytes;

  @GCLogRecordField(header = "tier2Compiles", units = GCLogUnits.CODEBLOBS)
  public int c2_compiles;

  @GCLogRecordField(header = "tier2CompilesBytes", units = GCLogUnits.BYTES)
  public int c2_compiles_size_in_bytes;

  /**
   * objMonitors maps to monitors and, further down, vtables maps to vtablestubs.
   */
  @GCLogRecordField(header = "objMonitors", units = GCLogUnits.CODEBLOBS)
  public int monitors;

  @GCLogRecordField(header = "objMonitorsBytes", units = GCLogUnits.BYTES)
  public int monitors_size_in_bytes;

  @GCLogRecordField(header = "vtables", units = GCLogUnits.CODEBLOBS)
  public int vtablestubs;

  @GCLogRecordField(header = "vtablesBytes", units = GCLogUnits.BYTES)
  public int vtablestubs_size_in_bytes;

  @GCLogRecordField(header = "mhAdapters", units = GCLogUnits.CODEBLOBS)
  public int mh_adapters;

  @GCLogRecordField(header = "mhAdaptersBytes", units = GCLogUnits.BYTES)
  public int mh_adapters_size_in_bytes;

}
