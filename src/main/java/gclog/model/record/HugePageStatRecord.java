/*
 * Record of cumulative huge-page and compaction counters from lines marked HUGEPAGESTAT under a
 * HUGEPAGESTATH header, plus an end time in seconds. Each counter is both a parsed field and a
 * calculated field that depends on itself, because the Parser overwrites it after parsing. The
 * Parser keeps a copy of the first record seen since init and subtracts that baseline from every
 * record, the first one included. Each counter therefore shows growth since the first sample.
 * Calling init drops the baseline, so a new parse starts from its own first line.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "HUGEPAGESTATH", data_marker = "HUGEPAGESTAT", propertyFile = "gclog/resources/HugePageStatRecord")
public final class HugePageStatRecord extends GCLogRecord {
	/**
	 * Carrying both annotations marks the parsed value as replaced later by its difference from
	 * the baseline.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "compact_stall")
	@GCLogRecordField(header = "compact_stall", units = GCLogUnits.COUNT)
	public long compact_stall;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "compact_success")
	@GCLogRecordField(header = "compact_success", units = GCLogUnits.COUNT)
	public long compact_success;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "compact_fail")
	@GCLogRecordField(header = "compact_fail", units = GCLogUnits.COUNT)
	public long compact_fail;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "compact_pages_moved")
	@GCLogRecordField(header = "compact_pages_moved", units = GCLogUnits.COUNT)
	public long compact_pages_moved;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "thp_fault_alloc")
	@GCLogRecordField(header = "thp_fault_alloc", units = GCLogUnits.COUNT)
	public long thp_fault_alloc;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "thp_fault_fallback")
	@GCLogRecordField(header = "thp_fault_fallback", units = GCLogUnits.COUNT)
	public long thp_fault_fallback;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "thp_file_alloc")
	@GCLogRecordField(header = "thp_file_alloc", units = GCLogUnits.COUNT)
	public long thp_file_alloc;
	/**
	 * Declared in kilobytes when parsed and in pages as a calculated field;
	 * computeCalculatedFields only subtracts and converts nothing.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES, deps = "anon_huge_pages")
	@GCLogRecordField(header = "anon_huge_pages", units = GCLogUnits.KILOBYTES)
	public long anon_huge_pages;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES, deps = "shmem_pmd_mapped")
	@GCLogRecordField(header = "shmem_pmd_mapped", units = GCLogUnits.KILOBYTES)
	public long shmem_pmd_mapped;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES, deps = "shmem_huge_pages")
	@GCLogRecordField(header = "shmem_huge_pages", units = GCLogUnits.KILOBYTES)
	public long shmem_huge_pages;
	/**
	 * end_s is copied into the baseline but never subtracted, so it keeps its parsed value.
	 */
	@GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
	public double end_s;

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends SingleHeaderDataParser<HugePageStatRecord> {
		/**
		 * Copy of the first record since init; null means no baseline yet.
		 */
		private HugePageStatRecord baseRecord = null;

		public Parser() {
			super(HugePageStatRecord.class);
		}

		@Override
		protected void computeCalculatedFields(final ParserState state, final HugePageStatRecord record) throws ParserException {
			// A separate copy is made rather than keeping the record itself, because this record's
			// fields are overwritten just below.
			if (baseRecord == null) {
				baseRecord = new HugePageStatRecord();
				baseRecord.compact_stall = record.compact_stall;
				baseRecord.compact_success = record.compact_success;
				baseRecord.compact_fail = record.compact_fail;
				baseRecord.compact_pages_moved = record.compact_pages_moved;
				baseRecord.thp_fault_alloc = record.thp_fault_alloc;
				baseRecord.thp_fault_fallback = record.thp_fault_fallback;
				baseRecord.thp_file_alloc = record.thp_file_alloc;
				baseRecord.anon_huge_pages = record.anon_huge_pages;
				baseRecord.shmem_pmd_mapped = record.shmem_pmd_mapped;
				baseRecord.shmem_huge_pages = record.shmem_huge_pages;
				baseRecord.end_s = record.end_s;
			}

			// The first record is rebased against itself and reads all zeros; a later
			// compact_stall of 130 against a baseline of 100 becomes 30.
			record.compact_stall -= baseRecord.compact_stall;
			record.compact_success -= baseRecord.compact_success;
			record.compact_fail -= baseRecord.compact_fail;
			record.compact_pages_moved -= baseRecord.compact_pages_moved;
			record.thp_fault_alloc -= baseRecord.thp_fault_alloc;
			record.thp_fault_fallback -= baseRecord.thp_fault_fallback;
			record.thp_file_alloc -= baseRecord.thp_file_alloc;
			record.anon_huge_pages -= baseRecord.anon_huge_pages;
			record.shmem_pmd_mapped -= baseRecord.shmem_pmd_mapped;
			record.shmem_huge_pages -= baseRecord.shmem_huge_pages;
		}

		@Override
		public void init() {
			super.init();
			// Dropping the baseline makes the next record parsed the new zero point.
			baseRecord = null;
		}
	}
}
