/*
 * Variant of the VStats record whose header also carries gen and mapMisses columns. It uses the
 * same markers and property file as HeapManagementVStatsRecord, so the two parsers see the same
 * lines and split them by how the header begins.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import org.openide.util.lookup.ServiceProvider;

@GCLogDataRecord(header_marker = "HMSVH", data_marker = "HMSV", propertyFile = "gclog/resources/HeapManagementVStatsRecord")
public class HeapManagementVStatsMultiSpaceRecord extends HeapManagementVStatsRecord {
	@GCLogRecordField(header = "gen")
	public String gen;
	@GCLogRecordField(header = "mapMisses", units = GCLogUnits.COUNT)
	public int map_misses;

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser extends SingleHeaderDataParser<HeapManagementVStatsMultiSpaceRecord> {
		public Parser() {
			super(HeapManagementVStatsMultiSpaceRecord.class);
		}

		@Override
		protected boolean parseHeader(final String header) throws ParserException {
			// Only headers beginning with gen are accepted here, with gen: rewritten to gen :
			// before the base parser reads it; any other header returns false and is left to
			// HeapManagementVStatsRecord's parser.
			return header.startsWith("gen") ? super.parseHeader(header.replace("gen:", "gen :")) : false;
		}
	}
}
