/*
 * Holds five count columns and an end time in seconds, taken from lines marked VMAC, with column
 * names read from lines marked VMACH. The nested Parser is registered as a GCLogLineParser service
 * and adds nothing to SingleHeaderDataParser, which matches header names to the annotated fields.
 * There are no calculated fields, so no computeCalculatedFields override is needed.
 */
package gclog.model.record;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

import static gclog.model.api.GCLogUnits.*;

@GCLogDataRecord(header_marker = "VMACH"//
        , data_marker = "VMAC"//
        , propertyFile = "gclog/resources/VmaCountersRecord")

public final class VmaCountersRecord extends GCLogRecord {

    @GCLogRecordField(header = "vmaMax", units = COUNT)
    public int vmaMax;
    @GCLogRecordField(header = "vmaStack", units = COUNT)
    public int vmaStack;
    @GCLogRecordField(header = "vmaHeap", units = COUNT)
    public int vmaHeap;
    @GCLogRecordField(header = "vmaOther", units = COUNT)
    public int vmaOther;
    @GCLogRecordField(header = "vmaCount", units = COUNT)
    public int vmaCount;

    @GCLogRecordField(header = "end(s)", units = SECONDS)
    public double end_sec;

    /**
     * Builds a new Timestamp from end_sec on every call, so it reflects whatever end_sec holds at
     * that moment.
     */
    @Override
    public Timestamp getEventTimestamp() {
        return Timestamp.of(end_sec, TimeUnit.SECONDS);
    }

    @ServiceProvider(service = GCLogLineParser.class)
    public static final class Parser extends SingleHeaderDataParser<VmaCountersRecord> {

        public Parser() {
            super(VmaCountersRecord.class);
        }

    }

}
