/*
 * Record of per-node NUMA allocation counters from lines marked NUMASTATS under a NUMASTATSH
 * header. For each node number, the Parser keeps a copy of the first record seen for that node
 * since init. It subtracts that copy from every record for the same node, so each counter shows
 * growth since that node's first sample. Nodes are rebased independently, so a node that first
 * appears late gets its own zero point.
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

import java.util.HashMap;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "NUMASTATSH", data_marker = "NUMASTATS")
public final class NumastatRecord extends GCLogRecord {
	/**
	 * Not rebased; used as the key into the baseline map.
	 */
	@GCLogRecordField(header = "node")
	public int node;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "numa_hit")
	@GCLogRecordField(header = "numa_hit", units = GCLogUnits.COUNT)
	public long numa_hit;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "numa_miss")
	@GCLogRecordField(header = "numa_miss", units = GCLogUnits.COUNT)
	public long numa_miss;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "numa_foreign")
	@GCLogRecordField(header = "numa_foreign", units = GCLogUnits.COUNT)
	public long numa_foreign;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "interleave_hit")
	@GCLogRecordField(header = "interleave_hit", units = GCLogUnits.COUNT)
	public long interleave_hit;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "local_node")
	@GCLogRecordField(header = "local_node", units = GCLogUnits.COUNT)
	public long local_node;
	@GCLogRecordCalculatedField(units = GCLogUnits.COUNT, deps = "other_node")
	@GCLogRecordField(header = "other_node", units = GCLogUnits.COUNT)
	public long other_node;

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends SingleHeaderDataParser<NumastatRecord> {
		/**
		 * Maps a node number to its baseline copy; init replaces it with a new empty map.
		 */
		Map<Integer, NumastatRecord> initialRecords = new HashMap<>();

		public Parser() {
			super(NumastatRecord.class);
		}

		@Override
		protected void computeCalculatedFields(final ParserState state, final NumastatRecord record) throws ParserException {
			final int node = record.node;
			if (!initialRecords.containsKey(node)) {
				// Values are copied because the record's own fields are overwritten below; storing
				// the record itself would leave a baseline of zeros after the first subtraction.
				final NumastatRecord r = new NumastatRecord();
				r.node = record.node;
				r.numa_hit = record.numa_hit;
				r.numa_miss = record.numa_miss;
				r.numa_foreign = record.numa_foreign;
				r.interleave_hit = record.interleave_hit;
				r.local_node = record.local_node;
				r.other_node = record.other_node;
				initialRecords.put(node, r);
			}
			final NumastatRecord first = initialRecords.get(node);
			// A node whose numa_hit is 5000 on its first line and 5600 later reports 0, then 600.
			record.numa_hit -= first.numa_hit;
			record.numa_miss -= first.numa_miss;
			record.numa_foreign -= first.numa_foreign;
			record.interleave_hit -= first.interleave_hit;
			record.local_node -= first.local_node;
			record.other_node -= first.other_node;
		}

		@Override
		public void init() {
			super.init();
			// A fresh map discards every node's baseline, so the next parse rebases from its own
			// first lines.
			initialRecords = new HashMap<>();
		}
	}
}
