package gcla.model;

import java.util.ArrayList;
import java.util.List;

/**
 * List of longs, each encoding a file index in the lowest 8 bits and the
 * line offset within that file in the remaining upper bits.
 *
 * Only file indexes within [0-255] are supported.
 * Thread safety for push operations is required to be managed externally.
 */

public class GCLogLineOffsetMap {
    private static final int LOG = 12; // 4k
    private static final int BUCKET_SIZE = 1<<LOG;
    private static final int IDX_MASK = BUCKET_SIZE-1;

    private final List<long[]> list = new ArrayList<>();
    private long[] bucket = null;
    private int bucket_idx = BUCKET_SIZE;
    private int total_size = 0;

    public static GCLogLineOffsetMap unmodifiable(GCLogLineOffsetMap fromList) {
        return new GCLogLineOffsetMap() {
            @Override
            public void push(long data) {
                throw new IllegalAccessError();
            }

            @Override
            public long get(int idx) {
                return fromList.get(idx);
            }

            @Override
            public boolean isEmpty() {
                return fromList.isEmpty();
            }

            @Override
            public int size() {
                return fromList.size();
            }
        };
    }

    public void push(long data) {
        if (bucket_idx == BUCKET_SIZE) {
            bucket = new long[BUCKET_SIZE];
            list.add(bucket);
            bucket_idx = 0;
        }

        bucket[bucket_idx++] = data;
        total_size++;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public long get(int idx) {
        long[] b = list.get(idx>>LOG);
        return b[idx & IDX_MASK];
    }

    public int size() {
        return total_size;
    }

    public static long encode(int gcLogFileIdx, long offset) {
        return (offset << 8) | ((long) gcLogFileIdx);
    }

    public static int getFileIndex(long encodedOffset) {
        return (int) (encodedOffset & 0xFFL);
    }

    public static long getOffsetInFile(long encodedOffset) {
        return (encodedOffset >> 8);
    }
}
