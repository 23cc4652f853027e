/*
 * Holds everything a parse run shares: the log header, the current line and its timestamp, the
 * record handlers, and the earliest and latest timestamps seen. GCLogParser sets the current line
 * and its timestamp before the line parsers run; line parsers submit records, and submit stamps
 * each record with the line number and a log timestamp before passing it to every handler. The
 * same object is handed to handlers as their GCLogInfo.
 */
package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ParserState implements GCLogInfo {

    private final GCLogHeader header = new GCLogHeader();
    private final List<GCLogRecordHandler> dataHandlers = new ArrayList<GCLogRecordHandler>();
    private long internalJavaMemoryUsedMB = -1; /* -1 until a GC record reports it */
    private String currentLine;
    private int currentLineNumber;
    private Timestamp currentTimestamp;
    private Timestamp lastEventTimestamp;
    /**
     * Start at extremes so the first timestamp seen replaces both; with no timestamps the range
     * runs from this huge value down to zero.
     */
    private Timestamp firstTimestamp = Timestamp.of(Double.MAX_VALUE, TimeUnit.NANOSECONDS);
    private Timestamp lastTimestamp = Timestamp.of(0.0, TimeUnit.NANOSECONDS);

    ParserState() {
    }

    public <T extends GCLogRecord> void submit(T record) {
        if (record instanceof GCRecord) {
            GCRecord gcRecord = (GCRecord) record;
            this.internalJavaMemoryUsedMB = gcRecord.internal_used;
        }
        Timestamp eventTimestamp = record.getEventTimestamp();
        if (eventTimestamp != null) {
            lastEventTimestamp = eventTimestamp;
        }
        // A line without its own timestamp falls back to the latest event timestamp of any earlier
        // record.
        Timestamp logTimestamp = currentTimestamp == null ? lastEventTimestamp : currentTimestamp;
        // Records reach the handlers already stamped with the line number and log timestamp.
        GCLogDataLineAccessor.getInstance().setLineNumberAndLogTimestamp(record, currentLineNumber, logTimestamp);
        // The range widens with event timestamps as well as with line timestamps.
        updateTimeRange(record.getEventTimestamp());
        for (GCLogRecordHandler dataHandler : dataHandlers) {
            dataHandler.processRecord(this, record);
        }
    }

    public long getInternalJavaMemoryUsedMB() {
        // Estimate used until a GC record reports a value: 64 plus 5% of Xmx plus the code cache
        // limit, e.g. Xmx 1024 and a code cache of 240 give 64 + 51 + 240 = 355.
        if (internalJavaMemoryUsedMB == -1) {
            int estimate = 64;
            estimate += (int) (header.java_heap_Xmx_mb.intValue() * 0.05);
            estimate += header.code_cache_size_limit_mb.intValue();
            return estimate;
        } else {
            return internalJavaMemoryUsedMB;
        }
    }

    void addHandler(GCLogRecordHandler handler) {
        dataHandlers.add(handler);
    }

    int getCurrentLineNumber() {
        return currentLineNumber;
    }

    String getCurrentLine() {
        return currentLine;
    }

    void setCurrentLine(int lineNumber, String line) {
        currentLineNumber = lineNumber;
        currentLine = line;
        // Cleared so a line without its own timestamp does not reuse the previous line's.
        currentTimestamp = null;
    }

    void setCurrentLogTimestamp(Timestamp timestamp) {
        currentTimestamp = timestamp;
        updateTimeRange(timestamp);
    }

    private void updateTimeRange(Timestamp timestamp) {
        if (timestamp != null) {
            if (firstTimestamp.compareTo(timestamp) > 0) {
                firstTimestamp = timestamp;
            }
            if (lastTimestamp.compareTo(timestamp) < 0) {
                lastTimestamp = timestamp;
            }
        }
    }

    /******* GCLogInfo implementation *******/
    @Override
    public GCLogHeader getHeader() {
        return header;
    }

    @Override
    public TimeRange getTimeRange() {
        return new TimeRange(firstTimestamp, lastTimestamp);
    }

    /**
     * Lets this package stamp records through an implementation installed once from elsewhere.
     */
    public static abstract class GCLogDataLineAccessor {

        private static volatile GCLogDataLineAccessor INSTANCE;

        protected abstract void setLineNumberAndLogTimestamp(
                GCLogRecord dataLine, int lineNumber, Timestamp timestamp);

        private static GCLogDataLineAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    // Loading GCLogRecord runs its static initialization, which can install the
                    // instance; if it is still unset, the call fails.
                    Class.forName(GCLogRecord.class.getName());
                } catch (ClassNotFoundException ignore) {
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }

        public static void setInstance(GCLogDataLineAccessor instance) {
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            // The instance can be set only once and never to null.
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;
        }
    }
}
