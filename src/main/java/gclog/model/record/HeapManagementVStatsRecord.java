/*
 * Record for lines marked HMSV under an HMSVH header: map and cache counters, megabyte sizes and
 * an end time in seconds. Its Parser accepts only headers that do not begin with gen. Those are
 * left to HeapManagementVStatsMultiSpaceRecord, which extends this class and inherits these fields
 * and this timestamp logic.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "HMSVH", data_marker = "HMSV", propertyFile = "gclog/resources/HeapManagementVStatsRecord")
public class HeapManagementVStatsRecord extends GCLogRecord {
	@GCLogRecordField(header = "maps", units = GCLogUnits.COUNT)
	public int maps;
	@GCLogRecordField(header = "mapStomps", units = GCLogUnits.COUNT)
	public int map_stomps;
	@GCLogRecordField(header = "mapReuses", units = GCLogUnits.COUNT)
	public int map_reuses;
	@GCLogRecordField(header = "cacheHits", units = GCLogUnits.COUNT)
	public int cache_hits;
	@GCLogRecordField(header = "cacheMisses", units = GCLogUnits.COUNT)
	public int cache_misses;
	@GCLogRecordField(header = "cachePartFlushes", units = GCLogUnits.COUNT)
	public int cache_part_flushes;
	@GCLogRecordField(header = "cacheFullFlushes", units = GCLogUnits.COUNT)
	public int cache_full_flushes;
	@GCLogRecordField(header = "watermark", units = GCLogUnits.MEGABYTES)
	public int watermark;
	@GCLogRecordField(header = "cached", units = GCLogUnits.MEGABYTES)
	public int cached;
	@GCLogRecordField(header = "cachedMin", units = GCLogUnits.MEGABYTES)
	public int cachedMin;
	@GCLogRecordField(header = "cachedMax", units = GCLogUnits.MEGABYTES)
	public int cachedMax;
	@GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
	public double end_s;

	@Override
	public Timestamp getEventTimestamp() {
		// Subclasses that do not override this also take their time from end_s.
		return Timestamp.of(end_s, TimeUnit.SECONDS);
	}

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends SingleHeaderDataParser<HeapManagementVStatsRecord> {
		public Parser() {
			super(HeapManagementVStatsRecord.class);
		}

		@Override
		protected boolean parseHeader(final String header) throws ParserException {
			// A header starting with gen is the multi-space layout; returning false rejects it
			// here so the subclass parser, which requires that prefix, handles those lines
			// instead.
			return header.startsWith("gen") ? false : super.parseHeader(header);
		}
	}
}
