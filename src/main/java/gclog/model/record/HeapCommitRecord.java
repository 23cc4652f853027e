/*
 * Models one heap commit/uncommit log line: sizes committed and uncommitted, the time each took,
 * delay counts and the line's end time. Lines are matched by the HEAPCOMMITH header and HEAPCOMMIT
 * data markers. The nested Parser fills the annotated fields from a single header line, with no
 * calculated fields.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(
        header_marker = "HEAPCOMMITH",
        data_marker = "HEAPCOMMIT",
        propertyFile = "gclog/resources/HeapCommitRecord")
public final class HeapCommitRecord extends GCLogRecord {
    /**
     * Registered for GCLogLineParser lookup; all parsing is inherited, with headers matched to
     * fields by their header text.
     */
    @ServiceProvider(service = GCLogLineParser.class)
    public static final class Parser extends SingleHeaderDataParser<HeapCommitRecord> {
        public Parser() {
            super(HeapCommitRecord.class);
        }
    }

    @GCLogRecordField(header = "heap(mb)", units = GCLogUnits.MEGABYTES)
    public int heap_mb;

    @GCLogRecordField(header = "commit(mb)", units = GCLogUnits.MEGABYTES)
    public int commit_mb;

    @GCLogRecordField(header = "commitTime(ms)", units = GCLogUnits.MILLISECONDS)
    public double commit_ms;

    @GCLogRecordField(header = "uncommit(mb)", units = GCLogUnits.MEGABYTES)
    public int uncommit_mb;

    @GCLogRecordField(header = "uncommitTime(ms)", units = GCLogUnits.MILLISECONDS)
    public double uncommit_ms;

    /**
     * Held as a double even though its units are a count.
     */
    @GCLogRecordField(header = "numDelays", units = GCLogUnits.COUNT)
    public double num_delays;

    @GCLogRecordField(header = "avgDelay(ms)", units = GCLogUnits.MILLISECONDS)
    public double avg_delay_ms;

    @GCLogRecordField(header = "maxDelay(ms)", units = GCLogUnits.MILLISECONDS)
    public double max_delay_ms;

    @GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
    public double end_s;
}
