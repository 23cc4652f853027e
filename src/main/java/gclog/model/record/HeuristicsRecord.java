/*
 * Record parsed by DoubleHeaderDataParser, so each field carries a group caption from the string
 * constants as well as a column header. It holds model allocation rates, estimated collection
 * times, generation sizes, a time value and a reason code with its text. After each line, the
 * Parser's computeCalculatedFields derives free heap, space reserved for the old generation and
 * time until new-generation space runs out. For this it uses the maximum heap from the log header
 * and the internal memory use from the parser state. It also stores each reason code's text in a
 * static map read by getReasonForCode, and init clears that map and the first-line flag.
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
import gclog.parser.support.DoubleHeaderDataParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "GPGC-HH", data_marker = "GPGC-H", propertyFile = "gclog/resources/HeuristicsRecord")
public final class HeuristicsRecord extends GCLogRecord {
	private static final String MODEL_RATES = "Model MB/sec";
	@GCLogRecordField(group = MODEL_RATES, header = "NewGen", units = GCLogUnits.RATE_MBPS)
	public double new_gen_alloc_mb_per_sec;
	@GCLogRecordField(group = MODEL_RATES, header = "OldGen", units = GCLogUnits.RATE_MBPS)
	public double old_gen_alloc_mb_per_sec;
	@GCLogRecordField(group = MODEL_RATES, header = "PermGen", units = GCLogUnits.RATE_MBPS)
	public double perm_gen_alloc_mb_per_sec;
	@GCLogRecordField(group = MODEL_RATES, header = "Direct", units = GCLogUnits.RATE_MBPS)
	public double direct_memory_alloc_mb_per_sec;

	private static final String KID_RATE = "KIDRate";
	@GCLogRecordField(group = KID_RATE, header = "KID/sec", units = GCLogUnits.RATE_KIDSPS)
	public double klass_id_alloc_per_sec;

	private static final String EST_TIME = "EstTime secs";
	@GCLogRecordField(group = EST_TIME, header = "NewGC", units = GCLogUnits.SECONDS)
	public double estimated_new_gc_length_seconds;
	@GCLogRecordField(group = EST_TIME, header = "OldGC", units = GCLogUnits.SECONDS)
	public double estimated_old_gc_length_seconds;

	private static final String THROTTLED_EST_TIME = "Throttled GC Threads EstTime secs";
	@GCLogRecordField(group = THROTTLED_EST_TIME, header = "NewGC_Model1", units = GCLogUnits.SECONDS)
	public double estimated_new_gc_model1_length_seconds;
	@GCLogRecordField(group = THROTTLED_EST_TIME, header = "OldGC_Model1", units = GCLogUnits.SECONDS)
	public double estimated_old_gc_model1_length_seconds;
	@GCLogRecordField(group = THROTTLED_EST_TIME, header = "NewGC_Model2", units = GCLogUnits.SECONDS)
	public double estimated_new_gc_model2_length_seconds;
	@GCLogRecordField(group = THROTTLED_EST_TIME, header = "OldGC_Model2", units = GCLogUnits.SECONDS)
	public double estimated_old_gc_model2_length_seconds;

	private static final String SIZES = "Sizes MB";
	@GCLogRecordField(group = SIZES, header = "New", units = GCLogUnits.MEGABYTES)
	public int new_gen_used_mb;
	@GCLogRecordField(group = SIZES, header = "Old", units = GCLogUnits.MEGABYTES)
	public int old_gen_used_mb;
	@GCLogRecordField(group = SIZES, header = "Perm", units = GCLogUnits.MEGABYTES)
	public int perm_gen_used_mb;
	@GCLogRecordField(group = SIZES, header = "Direct", units = GCLogUnits.MEGABYTES)
	public int direct_memory_used_mb;

	private static final String KID_COUNT = "KIDCount";
	@GCLogRecordField(group = KID_COUNT, header = "KID", units = GCLogUnits.KIDS)
	public int number_of_kids;

	private static final String TIME = "Time(secs)";
	@GCLogRecordField(group = TIME, header = "Time", units = GCLogUnits.SECONDS)
	public double timestamp_secs;

	private static final String HEURISTIC = "Heuristic";
	@GCLogRecordField(group = HEURISTIC, header = "ReasonCode")
	public int reason_code;
	@GCLogRecordField(group = HEURISTIC, header = "ReasonString")
	public String reason_string;

	/**
	 * Set only when the log header gives a maximum heap; otherwise stays 0.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "new_gen_used_mb", "old_gen_used_mb", "perm_gen_used_mb" })
	public double calculated_free_heap;

	/**
	 * Always computed, whether or not the maximum heap is known.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "old_gen_alloc_mb_per_sec", "perm_gen_alloc_mb_per_sec",
			"estimated_new_gc_length_seconds", "estimated_old_gc_length_seconds" })
	public double calculated_future_oldGen_needed;

	/**
	 * Free heap minus the old-generation reserve, so it can be negative.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "calculated_free_heap", "calculated_future_oldGen_needed" })
	public double calculated_newGen_memory_available_for_allocations;

	/**
	 * Divides the available memory by the new-gen allocation rate; negative when the reserve
	 * exceeds the free heap.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "calculated_newGen_memory_available_for_allocations", "new_gen_used_mb",
			"timestamp_secs" })
	public double estimated_time_to_outOfMemory_in_newGen;

	/**
	 * Null until computeCalculatedFields has run for this record.
	 */
	private Timestamp eventTimestamp = null;

	/**
	 * Static, so shared by every parser instance; a later record with the same code overwrites the
	 * stored text.
	 */
	private static final Map<Integer, String> code_to_reason = new HashMap<Integer, String>();

	/**
	 * Returns the empty string for a code not seen since init, and turns underscores into spaces,
	 * so A_B reads A B.
	 */
	public static String getReasonForCode(final int reason_code) {
		final String result = code_to_reason.get(reason_code);
		return result == null ? "" : result.replaceAll("_", " ");
	}

	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends DoubleHeaderDataParser<HeuristicsRecord> {

		public Parser() {
			super(HeuristicsRecord.class);
		}

		/**
		 * True until the first record after init has been processed.
		 */
		private boolean firstLine = true;

		@Override
		protected boolean parseHeader(final String header) throws ParserException {
			return super.parseHeader(header.replace(".", " "));
		}

		@Override
		protected void computeCalculatedFields(final ParserState parserState, final HeuristicsRecord record) {
			code_to_reason.put(record.reason_code, record.reason_string);
			// The floor of 1.0E-6 MB/s keeps the later division away from zero or negative rates.
			double rate = Math.max(record.new_gen_alloc_mb_per_sec, 1.0E-6);
			if (firstLine) {
				// first record has no model rate yet: estimate the new gen allocation rate from usage over elapsed time
				rate = record.new_gen_used_mb / (record.timestamp_secs);
				// Clearing the flag means only the first record after init uses this
				// usage-over-time rate; for example, 200 MB used at 10 s gives 20 MB/s.
				firstLine = false;
			}

			final GCLogHeader header = parserState.getHeader();
			// Old plus perm rate times the summed GC estimates, doubled: rates 3 + 1 MB/s and
			// times 2 + 3 s give 4 * 5 * 200 / 100 = 40 MB.
			record.calculated_future_oldGen_needed = (record.old_gen_alloc_mb_per_sec + record.perm_gen_alloc_mb_per_sec)
					* (record.estimated_new_gc_length_seconds + record.estimated_old_gc_length_seconds) * 200 / 100.0;

			// With no maximum heap in the log header, the free heap and the two values derived
			// from it stay at 0.
			if (header.java_heap_Xmx_mb != null) {
				// Maximum heap minus javaSystemMax_mb, internal Java memory and the three used
				// sizes: 4096 - 256 - 64 - 500 - 1000 - 100 = 2176 MB.
				record.calculated_free_heap = header.java_heap_Xmx_mb.intValue() - header.javaSystemMax_mb - parserState.getInternalJavaMemoryUsedMB()
						- record.new_gen_used_mb - record.old_gen_used_mb - record.perm_gen_used_mb;
				record.calculated_newGen_memory_available_for_allocations = record.calculated_free_heap - record.calculated_future_oldGen_needed;
				// Continuing the example, (2176 - 40) MB at 20 MB/s gives 106.8 s.
				record.estimated_time_to_outOfMemory_in_newGen = record.calculated_newGen_memory_available_for_allocations / rate;
			}
			// The event time is set only here, so getEventTimestamp returns null for a record that
			// has not passed through this method.
			record.eventTimestamp = Timestamp.of(record.timestamp_secs, TimeUnit.SECONDS);
		}

		@Override
		public void init() {
			super.init();
			firstLine = true;
			// Clearing the shared static map drops reason texts left over from an earlier parse.
			code_to_reason.clear();
		}
	}
}
