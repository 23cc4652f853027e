/*
 * Collects parsed GC log records as the parser hands them over, grouping them by runtime class and
 * indexing them by log line number. getData queries the grouped records with optional aggregation,
 * conversion and filters, while getRecordAtLine serves lookups by line.
 */
package gcla.model;

import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogRecordHandler;
import gclog.parser.spi.GCLogDataAggregator;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;
import gclog.util.GCLARecordMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the record data captured from the gcLog file.
 */
public final class GCLogData implements GCLogRecordHandler {
    private final GCLARecordMap records = new GCLARecordMap();
    private final HashMap<Integer, GCLogRecord> lineToRecord = new HashMap<>();

    GCLogData() {
    }

    public <T extends GCLogRecord> GCLARecordList<T> getData(final Class<? extends GCLogRecord> ofKlass, GCLogDataAggregator aggregator, GCLogDataConverter converter, Method filterMethod, Map<Field, String> fieldFilters) {
        return records.getRecords(ofKlass, aggregator, converter, filterMethod, fieldFilters);
    }

    public GCLogRecord getRecordAtLine(int line) {
        return lineToRecord.get(line);
    }

    @Override
    public <T extends GCLogRecord> void processRecord(final GCLogInfo gcLogInfo, final T record) {
        // Groups by the record's concrete class, so each subclass gets its own list.
        final GCLARecordList<T> list = records.getOrCreateRecordList((Class<T>) record.getClass());
        list.add(record);
        // A later record on the same line replaces the earlier one in this index, though both stay
        // in their class lists.
        lineToRecord.put(record.getLogLineNumber(), record);
    }

    /**
     * True when there are no class lists or every list is empty.
     */
    boolean isEmpty() {
        for (GCLARecordList<? extends GCLogRecord> lists : records.values()) {
            if (!lists.isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
