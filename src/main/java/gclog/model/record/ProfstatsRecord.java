/*
 * Declares the columns of profiling statistics lines as long fields. Each field is bound by its
 * annotation to a header string and, in every case here, to units. No field is calculated and the
 * nested parser overrides nothing, so every value comes straight from the parsed line. A column's
 * position in the header line comes from the header string, not from the Java field name. Several
 * pairs differ in case, so renaming a field does not rename its column.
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
 * Record with profiling statistics
 */
@GCLogDataRecord(
   header_marker = "PROFSTATSH",
   data_marker = "PROFSTATS",
   propertyFile = "gclog/resources/ProfstatsRecord"
)
public final class ProfstatsRecord extends GCLogRecord {
  /**
   * Declared first, like every other column here, with COUNT units and no relation to other fields
   * in this class.
   */
  @GCLogRecordField(header = "errors", units=GCLogUnits.COUNT)
  public long errors;
  /**
   * The class-loader columns that follow, through generatedClassLoaders, are separate counts; no
   * code in this class checks that they add up to classLoaders.
   */
  @GCLogRecordField(header = "classLoaders", units=GCLogUnits.COUNT)
  public long classLoaders;
  @GCLogRecordField(header = "identifiedClassLoaders", units=GCLogUnits.COUNT)
  public long identifiedClassLoaders;
  @GCLogRecordField(header = "autoIdentifiedClassLoaders", units=GCLogUnits.COUNT)
  public long autoIdentifiedClassLoaders;
  @GCLogRecordField(header = "collidingClassLoaders", units=GCLogUnits.COUNT)
  public long collidingClassLoaders;
  @GCLogRecordField(header = "unresolvedClassLoaders", units=GCLogUnits.COUNT)
  public long unresolvedClassLoaders;
  @GCLogRecordField(header = "generatedClassLoaders", units=GCLogUnits.COUNT)
  public long generatedClassLoaders;
  /**
   * The class columns begin here, with matched and unmatched load counts declared next to each
   * other but never checked against classes.
   */
  @GCLogRecordField(header = "classes", units=GCLogUnits.COUNT)
  public long classes;
  @GCLogRecordField(header = "matchedClassLoads", units=GCLogUnits.COUNT)
  public long matchedClassLoads;
  @GCLogRecordField(header = "unmatchedClassLoads", units=GCLogUnits.COUNT)
  public long unmatchedClassLoads;
  /**
   * The two hierarchy columns sit between the class-load counts and are stored as read.
   */
  @GCLogRecordField(header = "fullyDevelopedHierarchies", units=GCLogUnits.COUNT)
  public long fullyDevelopedHierarchies;
  @GCLogRecordField(header = "overDevelopedHierarchies", units=GCLogUnits.COUNT)
  public long overDevelopedHierarchies;
  @GCLogRecordField(header = "collidingClassLoads", units=GCLogUnits.COUNT)
  public long collidingClassLoads;
  /**
   * The linked and initialized counts are separate columns from the colliding, unresolved and
   * generated class counts that follow them.
   */
  @GCLogRecordField(header = "linkedClasses", units=GCLogUnits.COUNT)
  public long linkedClasses;
  @GCLogRecordField(header = "initializedClasses", units=GCLogUnits.COUNT)
  public long initializedClasses;
  @GCLogRecordField(header = "collidingClasses", units=GCLogUnits.COUNT)
  public long collidingClasses;
  @GCLogRecordField(header = "unresolvedClasses", units=GCLogUnits.COUNT)
  public long unresolvedClasses;
  @GCLogRecordField(header = "generatedClasses", units=GCLogUnits.COUNT)
  public long generatedClasses;
  /**
   * The speculative columns alternate between a plain count and a failed count for loads, links
   * and initializations, while speculativeForceInits has no failed partner.
   */
  @GCLogRecordField(header = "speculativeClassLoads", units=GCLogUnits.COUNT)
  public long speculativeClassLoads;
  @GCLogRecordField(header = "failedSpeculativeClassLoads", units=GCLogUnits.COUNT)
  public long failedSpeculativeClassLoads;
  @GCLogRecordField(header = "speculativeClassLinks", units=GCLogUnits.COUNT)
  public long speculativeClassLinks;
  @GCLogRecordField(header = "failedSpeculativeClassLinks", units=GCLogUnits.COUNT)
  public long failedSpeculativeClassLinks;
  @GCLogRecordField(header = "speculativeForceInits", units=GCLogUnits.COUNT)
  public long speculativeForceInits;
  @GCLogRecordField(header = "speculativeClassInitializations", units=GCLogUnits.COUNT)
  public long speculativeClassInitializations;
  @GCLogRecordField(header = "failedSpeculativeClassInitializations", units=GCLogUnits.COUNT)
  public long failedSpeculativeClassInitializations;
  /**
   * From methods through varyingUniquenessMethods the units switch to METHODS; the columns after
   * them return to COUNT.
   */
  @GCLogRecordField(header = "methods", units=GCLogUnits.METHODS)
  public long methods;
  @GCLogRecordField(header = "profiledMethods", units=GCLogUnits.METHODS)
  public long profiledMethods;
  @GCLogRecordField(header = "profileAppliedMethods", units=GCLogUnits.METHODS)
  public long profileAppliedMethods;
  @GCLogRecordField(header = "unresolvedMethods", units=GCLogUnits.METHODS)
  public long unresolvedMethods;
  @GCLogRecordField(header = "collidingMethods", units=GCLogUnits.METHODS)
  public long collidingMethods;
  /**
   * The nonunique and unique hinted counts are independent columns; no field in this class holds
   * their sum.
   */
  @GCLogRecordField(header = "nonuniqueHintedMethods", units=GCLogUnits.METHODS)
  public long nonuniqueHintedMethods;
  @GCLogRecordField(header = "uniqueHintedMethods", units=GCLogUnits.METHODS)
  public long uniqueHintedMethods;
  @GCLogRecordField(header = "varyingUniquenessMethods", units=GCLogUnits.METHODS)
  public long varyingUniquenessMethods;
  /**
   * The header string is all lower case while the field name matches it exactly, unlike the
   * CodeProfiles headers that follow.
   */
  @GCLogRecordField(header = "codeprofiles", units=GCLogUnits.COUNT)
  public long codeprofiles;
  @GCLogRecordField(header = "unresolvedCodeProfiles", units=GCLogUnits.COUNT)
  public long unresolvedCodeProfiles;
  @GCLogRecordField(header = "collidingCodeProfiles", units=GCLogUnits.COUNT)
  public long collidingCodeProfiles;
  /**
   * These five headers start with an upper-case letter while their fields do not. Header text and
   * field name therefore follow no single case rule, and each header string has to match the log's
   * header line as written.
   */
  @GCLogRecordField(header = "ExactTableMatches", units=GCLogUnits.COUNT)
  public long exactTableMatches;
  @GCLogRecordField(header = "InexactTableMatches", units=GCLogUnits.COUNT)
  public long inexactTableMatches;
  @GCLogRecordField(header = "PartialMatches", units=GCLogUnits.COUNT)
  public long partialMatches;
  @GCLogRecordField(header = "PackageTableMatches", units=GCLogUnits.COUNT)
  public long packageTableMatches;
  @GCLogRecordField(header = "MatchNotFound", units=GCLogUnits.COUNT)
  public long matchNotFound;
  /**
   * The columns prefixed gen run to the end of the record. Each is a separate COUNT tally, and
   * none is summed into generatedClasses or generatedClassLoaders here.
   */
  @GCLogRecordField(header = "genDynamicallyDefined", units=GCLogUnits.COUNT)
  public long genDynamicallyDefined;
  @GCLogRecordField(header = "genProxy", units=GCLogUnits.COUNT)
  public long genProxy;
  @GCLogRecordField(header = "genUnsatisfiableReflector", units=GCLogUnits.COUNT)
  public long genUnsatisfiableReflector;
  @GCLogRecordField(header = "genSatisfiableReflector", units=GCLogUnits.COUNT)
  public long genSatisfiableReflector;
  @GCLogRecordField(header = "genUnsatisfiableLambda", units=GCLogUnits.COUNT)
  public long genUnsatisfiableLambda;
  @GCLogRecordField(header = "genAzulLambda", units=GCLogUnits.COUNT)
  public long genAzulLambda;
  @GCLogRecordField(header = "genLambdaForm", units=GCLogUnits.COUNT)
  public long genLambdaForm;
  @GCLogRecordField(header = "genNashorn", units=GCLogUnits.COUNT)
  public long genNashorn;
  @GCLogRecordField(header = "genJython", units=GCLogUnits.COUNT)
  public long genJython;
  @GCLogRecordField(header = "genCGlibEnhanced", units=GCLogUnits.COUNT)
  public long genCGlibEnhanced;
  @GCLogRecordField(header = "genSpark", units=GCLogUnits.COUNT)
  public long genSpark;
  @GCLogRecordField(header = "genStreambaseCache", units=GCLogUnits.COUNT)
  public long genStreambaseCache;
  @GCLogRecordField(header = "genStreambaseRules", units=GCLogUnits.COUNT)
  public long genStreambaseRules;
  @GCLogRecordField(header = "genStreambaseDefault", units=GCLogUnits.COUNT)
  public long genStreambaseDefault;
  /**
   * The last two columns use the same COUNT units as the gen columns before them and are stored as
   * read.
   */
  @GCLogRecordField(header = "genSourceless", units=GCLogUnits.COUNT)
  public long genSourceless;
  @GCLogRecordField(header = "genNonSource", units=GCLogUnits.COUNT)
  public long genNonSource;


  @ServiceProvider(service = GCLogLineParser.class)
  public final static class Parser extends SingleHeaderDataParser<ProfstatsRecord> {

    public Parser() {
      super(ProfstatsRecord.class);
    } 
  }
}
