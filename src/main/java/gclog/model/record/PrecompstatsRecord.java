/*
 * Declares the seventeen columns of precompilation statistics lines, which are recognised by the
 * header and data markers in the class annotation. Every field is filled straight from its named
 * column. No field carries a calculated-field annotation, and the nested parser overrides nothing,
 * so the record holds no derived values.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import org.openide.util.lookup.ServiceProvider;

/**
 * Record with precompilation statistics
 */
@GCLogDataRecord(
   header_marker = "PRECOMPSTATSH",
   data_marker = "PRECOMPSTATS",
   propertyFile = "gclog/resources/PrecompstatsRecord"
)
public final class PrecompstatsRecord extends GCLogRecord {
  /**
   * The only column here with no units, and the only int; the other sixteen are long.
   */
  @GCLogRecordField(header = "Tier")
  public int tier;
  /**
   * Columns that count methods use METHODS units, while columns that count compile events or
   * outcomes use COUNT, so the two kinds stay labelled apart.
   */
  @GCLogRecordField(header = "EligibleMethods", units=GCLogUnits.METHODS)
  public long eligibleMethods;
  @GCLogRecordField(header = "TriggeredCompiles", units=GCLogUnits.COUNT)
  public long triggeredCompiles;
  @GCLogRecordField(header = "PremainTriggered", units=GCLogUnits.COUNT)
  public long premainTriggered;
  @GCLogRecordField(header = "CompiledMethods", units=GCLogUnits.METHODS)
  public long compiledMethods;
  @GCLogRecordField(header = "PrecompiledMethods", units=GCLogUnits.METHODS)
  public long precompiledMethods;
  @GCLogRecordField(header = "PrecompileTarget", units=GCLogUnits.METHODS)
  public long precompileTarget;
  
  /**
   * Like the columns above, these are independent tallies; nothing in this class relates them to
   * one another or to triggeredCompiles.
   */
  @GCLogRecordField(header = "LateTriggered", units=GCLogUnits.COUNT)
  public long lateTriggered;
  @GCLogRecordField(header = "BufferedCompiles", units=GCLogUnits.COUNT)
  public long bufferedCompiles;
  @GCLogRecordField(header = "FailedInstalls", units=GCLogUnits.COUNT)
  public long failedInstalls;
  
  /**
   * The seven dependency columns that follow all use METHODS units.
   */
  @GCLogRecordField(header = "InvalidDependencyMethods", units=GCLogUnits.METHODS)
  public long invalidDependencyMethods;
  @GCLogRecordField(header = "UnsatisfiableDependencyMethods", units=GCLogUnits.METHODS)
  public long unsatisfiableDependencyMethods;
  @GCLogRecordField(header = "CollidingDependencyMethods", units=GCLogUnits.METHODS)
  public long collidingDependencyMethods;
  @GCLogRecordField(header = "GeneratedDependencyMethods", units=GCLogUnits.METHODS)
  public long generatedDependencyMethods;
  @GCLogRecordField(header = "NoPrecompiledDependencyMethods", units=GCLogUnits.METHODS)
  public long noPrecompiledDependencyMethods;
  @GCLogRecordField(header = "NoPreloadDependencyMethods", units=GCLogUnits.METHODS)
  public long noPreloadDependencyMethods;
  @GCLogRecordField(header = "NoPreinitializationDependencyMethods", units=GCLogUnits.METHODS)
  public long noPreinitializationDependencyMethods;
  

  @ServiceProvider(service = GCLogLineParser.class)
  static public final class Parser extends SingleHeaderDataParser<PrecompstatsRecord> {

    public Parser() {
      super(PrecompstatsRecord.class);
    }
    
  }
}
