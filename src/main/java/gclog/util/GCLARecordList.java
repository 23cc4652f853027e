/*
 * Append-only list of records stored in fixed arrays of 4096 (1 << 12) slots. Growth never copies
 * earlier records, and get maps an index to an array and an offset with a shift and a mask. When
 * an aggregator is supplied, each add also stores one aggregated value, kept at the same index as
 * its record. Reads and writes of the shared counters lock on the internal array list.
 * unmodifiableList wraps another list, forwards its reads and rejects add; emptyList shares one
 * such wrapper.
 */
package gclog.util;

import gclog.model.api.Aggregation;
import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataAggregator;
import gclog.parser.spi.GCLogDataConverter;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * List of GC log records stored in chunks.
 *
 */
public class GCLARecordList<T extends GCLogRecord> implements Iterable<T> {

    /**
     * Wraps a list that has no aggregator and is never added to, so every caller of emptyList can
     * share it.
     */
    private static final GCLARecordList<GCLogRecord> EMPTY
            = unmodifiableList(new GCLARecordList<GCLogRecord>(null, null));
    private static final int LOG = 12;
    private static final int BUCKET_SIZE = 1 << LOG;
    /**
     * Mask selecting the offset within a chunk, 4095.
     */
    private static final int IDX_MASK = BUCKET_SIZE-1;
    private final List<GCLogRecord[]> list = new ArrayList<GCLogRecord[]>();
    /**
     * Holds one value per added record, but only when an aggregator is present.
     */
    private final List<Double> aggregatedValues = new ArrayList<Double>();
    private final GCLogDataAggregator aggregator;
    private final GCLogDataConverter converter;
    private GCLogRecord[] bucket = null;
    /**
     * Starts as if the current chunk were full, so the first add allocates chunk 0.
     */
    private int bucket_idx = BUCKET_SIZE;
    private int total_size = 0;

    /**
     * Create a list supplying a converter and aggregator. If aggregator is not specified, aggregated values are not
     * stored. Aggregator should process converter's value.
     */
    public GCLARecordList(GCLogDataAggregator aggregator, GCLogDataConverter converter) {
        this.aggregator = aggregator;
        this.converter = converter;
    }

    /** Returns an immutable empty list */
    @SuppressWarnings("unchecked")
    public static <T extends GCLogRecord> GCLARecordList<T> emptyList() {
        return (GCLARecordList<T>)EMPTY;
    }

    /** A read-only view of the passed list */
    public static <T extends GCLogRecord> GCLARecordList<T> unmodifiableList(final GCLARecordList<T> fromList) {
        return new GCLARecordList<T>(null, null) {
            @Override
            public void add(T data) {
                // Writes through the read-only view fail with IllegalAccessError.
                throw new IllegalAccessError();
            }

            @Override
            public T get(int idx) {
                return fromList.get(idx);
            }

            @Override
            public boolean isEmpty() {
                return fromList.isEmpty();
            }

            @Override
            public GCLARecordList.GCLARecordsIterator<T> iterator() {
                return fromList.iterator();
            }

            @Override
            public Double getAggregatedValue(int idx) {
                return fromList.getAggregatedValue(idx);
            }

            @Override
            public Aggregation getAggregation() {
                return fromList.getAggregation();
            }

            @Override
            public int size() {
                return fromList.size();
            }
        };
    }

    public void add(T record) {
        synchronized(list) {
            // When the chunk is full, a new one is opened. The record at index 4095 fills the last
            // slot of chunk 0, and the next add starts chunk 1.
            if (bucket_idx == BUCKET_SIZE) {
                bucket = new GCLogRecord[BUCKET_SIZE];
                list.add(bucket);
                bucket_idx = 0;
            }
            bucket[bucket_idx++] = record;
            ++total_size;
            if (aggregator != null) {
                // Aggregation runs inside the lock, so values are appended in the same order as
                // their records.
                aggregatedValues.add(aggregator.aggregate(record, converter));
            }
        }
    }

    /** Returns Iterator supporting getAggregatedValue() method and check for list contents updates */
    public GCLARecordsIterator<T> iterator() {
        final int size_total;
        synchronized(list) {
            // The size is captured once, so the iterator covers only the records present at
            // creation.
            size_total = total_size;
        }
        return new GCLARecordsIterator<T>() {
            int idx=0;
            @Override
            public boolean hasNext() {
                return idx < size_total;
            }

            @Override
            public T next() {
                // Any add after the iterator was created changes total_size and makes the next
                // call fail.
                if (size_total != total_size) {
                    throw new ConcurrentModificationException();
                }
                return GCLARecordList.this.get(idx++);
            }

            @Override
            public Double getAggregatedValue() {
                // Returns the value for the record most recently returned by next, so it must be
                // called after next.
                return GCLARecordList.this.getAggregatedValue(idx-1);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    public boolean isEmpty() {
        synchronized(list) {
            // No chunk exists until the first add, so this matches size() == 0.
            return list.isEmpty();
        }
    }

    public T get(int idx) {
        GCLogRecord[] chunk;
        GCLogRecord record;
        synchronized(list) {
            // Index 5000 maps to chunk 5000 >> 12 = 1, at offset 5000 & 4095 = 904.
            chunk = list.get(idx>>LOG);
            record = chunk[idx&IDX_MASK];
        }
        @SuppressWarnings("unchecked")
        T result = (T)record;
        return result;
    }

    public Aggregation getAggregation() {
        // Lists without an aggregator report UNSPECIFIED.
        return aggregator == null ? Aggregation.UNSPECIFIED : aggregator.getAggregation();
    }

    public Double getAggregatedValue(int idx) {
        synchronized(list) {
            // Returns null for every index when there is no aggregator.
            return aggregator == null ? null : aggregatedValues.get(idx);
        }
    }

    public int size() {
        synchronized(list) {
            return total_size;
        }
    }

    public interface GCLARecordsIterator<T> extends Iterator<T> {
        Double getAggregatedValue();
    }
}
