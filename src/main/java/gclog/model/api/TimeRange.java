/*
 * Holds an immutable pair of start and end Timestamps, built either from Timestamps or from two
 * raw values in one TimeUnit. length measures the span through nanoseconds, while equals and
 * hashCode compare both ends and accept null ones.
 */
package gclog.model.api;

import java.util.concurrent.TimeUnit;

/**
 *
 * Represents the time range.
 */
public final class TimeRange {
    private final Timestamp start;
    private final Timestamp end;

    public TimeRange(Timestamp start, Timestamp end) {
        this.start = start;
        this.end = end;
    }
    
    public TimeRange(long start, long end, TimeUnit units) {
        this.start = Timestamp.of(start, units);
        this.end = Timestamp.of(end, units);
    }

    /**
     * Needs both ends non-null; TimeUnit.convert truncates the nanosecond difference, so a 1,500
     * ms range gives 1 in SECONDS, and an end before the start gives a negative length.
     */
    public long length(TimeUnit timeUnit) {
        final long end_ns = this.end.getInUnits(TimeUnit.NANOSECONDS);
        final long start_ns = this.start.getInUnits(TimeUnit.NANOSECONDS);

        return timeUnit.convert(end_ns - start_ns, TimeUnit.NANOSECONDS);
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getEnd() {
        return end;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj instanceof TimeRange) {
            TimeRange that = (TimeRange)obj;
            
            boolean start_ok = this.start == null ? that.start == null : this.start.equals(that.start);
            boolean end_ok = this.end == null ? that.end == null : this.end.equals(that.end);

            return start_ok && end_ok;
        }
        
        return false;
    }

    @Override
    public String toString() {
        return "[" + start + " - " + end + ']';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same two ends that equals compares, with null counting as 0, so equal ranges
        // hash alike.
        hash = 71 * hash + (this.start != null ? this.start.hashCode() : 0);
        hash = 71 * hash + (this.end != null ? this.end.hashCode() : 0);
        return hash;
    }
    
    
}
