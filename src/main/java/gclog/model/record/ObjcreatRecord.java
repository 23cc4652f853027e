/*
 * Parses object-creation lines into records that hold cumulative generation sizes in kilobytes and
 * an end time in seconds, then derives a rate in MB/s for each generation. The nested parser fills
 * the annotated fields, and its computeCalculatedFields turns them into rates by comparing against
 * the previously parsed record. That record is kept in a static field shared by every parser
 * instance, and init clears it so a new parse never compares against a record from an earlier one.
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

@GCLogDataRecord(
   header_marker = "OBJCREATH",
   data_marker = "OBJCREAT",
   propertyFile = "gclog/resources/ObjcreatRecord"
)
public final class ObjcreatRecord extends GCLogRecord { 
  @GCLogRecordField(header = "newGen(kB)", units=GCLogUnits.KILOBYTES)
  public double newGen_kb;
  @GCLogRecordField(header = "oldGen(kB)", units=GCLogUnits.KILOBYTES)
  public double oldGen_kb;
  @GCLogRecordField(header = "permGen(kB)", units=GCLogUnits.KILOBYTES)
  public double permGen_kb;
  
  @GCLogRecordField(header = "end(s)", units=GCLogUnits.SECONDS)
  public double end_s;
  
  /**
   * Each rate field is written only by the parser's computeCalculatedFields, and only from the
   * kilobyte field named in deps.
   */
  @GCLogRecordCalculatedField(units=GCLogUnits.RATE_MBPS, deps = {"newGen_kb"})
  public double newGen_mbs;
  @GCLogRecordCalculatedField(units=GCLogUnits.RATE_MBPS, deps = {"oldGen_kb"})
  public double oldGen_mbs;
  @GCLogRecordCalculatedField(units=GCLogUnits.RATE_MBPS, deps = {"permGen_kb"})
  public double permGen_mbs;
  
  //Implementation

  // Computes the *_mbs allocation rate fields from the previous record
  @ServiceProvider(service = GCLogLineParser.class)
  public final static class Parser extends SingleHeaderDataParser<ObjcreatRecord> {
    
    public Parser() {
      super(ObjcreatRecord.class);
    }

    @Override
    protected void computeCalculatedFields(ParserState state, ObjcreatRecord record) throws ParserException {
      if (last != null) {
        // A rate is the kB delta divided by 1024 and by the seconds between end times. For
        // example, newGen_kb going from 2048 at 10 s to 4096 at 12 s gives 2048 / 1024 / 2 = 1
        // MB/s. Equal end times make the divisor zero, and double arithmetic then yields infinity
        // or NaN.
        final double time = (record.end_s - last.end_s);
        record.newGen_mbs = (record.newGen_kb - last.newGen_kb)  / 1024 / time;
        record.oldGen_mbs = (record.oldGen_kb - last.oldGen_kb) / 1024 / time;
        record.permGen_mbs = (record.permGen_kb - last.permGen_kb) / 1024 / time;
      } else { //Not fully accurate
        // With no earlier record, the cumulative size is averaged over the whole span from time
        // zero to end_s.
        record.newGen_mbs = record.newGen_kb  / 1024 / record.end_s;
        record.oldGen_mbs = record.oldGen_kb  / 1024 / record.end_s;
        record.permGen_mbs = record.permGen_kb  / 1024 / record.end_s;
      }
      record.eventTimestamp = Timestamp.of(record.end_s, TimeUnit.SECONDS);
      // Set only after the rates are computed, so the next call measures against this record.
      last = record;
    }

    @Override
    public void init() {
      super.init();
      // Without this reset, the first record of a later parse would be measured against the last
      // record of the previous one.
      last = null;
    }
  }
  
  @Override
  public Timestamp getEventTimestamp() {
    return eventTimestamp;
  }


  //Implementation
  private static ObjcreatRecord last = null;
  /**
   * Stays null until the parser's computeCalculatedFields sets it from end_s.
   */
  private Timestamp eventTimestamp = null;

  
  

}
