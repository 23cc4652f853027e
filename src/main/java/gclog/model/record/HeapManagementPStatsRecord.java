/*
 * Describes a record read from lines marked HMSP under a header marked HMSPH, holding three
 * numeric columns and an end time in seconds. Each public field's annotation ties it to a header
 * column and its units. The nested Parser is registered as a line-parser service and hands the
 * class to SingleHeaderDataParser. getEventTimestamp turns end_s into the record's time.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "HMSPH", data_marker = "HMSP", propertyFile = "gclog/resources/HeapManagementPStatsRecord")
public class HeapManagementPStatsRecord extends GCLogRecord {
	@GCLogRecordField(header = "maps", units = GCLogUnits.COUNT)
	public int maps;
	@GCLogRecordField(header = "mapped", units = GCLogUnits.MEGABYTES)
	public int mapped;
	@GCLogRecordField(header = "unmapped", units = GCLogUnits.MEGABYTES)
	public int unmapped;
	@GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
	public double end_s;

	@Override
	public Timestamp getEventTimestamp() {
		// end_s is read as fractional seconds, so 12.5 gives a timestamp 12.5 seconds in.
		return Timestamp.of(end_s, TimeUnit.SECONDS);
	}

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends SingleHeaderDataParser<HeapManagementPStatsRecord> {
		public Parser() {
			super(HeapManagementPStatsRecord.class);
		}
	}
}
