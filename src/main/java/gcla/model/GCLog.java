/*
 * Loads one GC log, which may be split across several files, into an in-memory model and answers
 * line, record, timestamp and header queries over it. loadFrom reads the files as one stream in a
 * single parser pass. A stream handler records each line's file index and byte offset in a
 * GCLogLineOffsetMap, while GCLogData and GCLogSummaryData collect the parsed records. Lines the
 * parser rejects are still passed to that stream handler. After parsing, the offset map, the first
 * line of each file and the widest line go into a GCLogContentProvider, which later serves raw
 * line text.
 */
package gcla.model;

import gcla.util.Destroyable;
import gcla.util.GCLogContentProvider;
import gcla.util.GCLogFilesSupport;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.GCLogFilesSupport.GCLogLocationInfo;
import gcla.zvmoptions.VMFlags.ZVMReleaseVersionHandler;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogParser;
import gclog.parser.api.GCLogParser.RawLine;
import gclog.parser.api.GCLogStreamHandler;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserExceptionHandler;
import gclog.parser.spi.GCLogDataAggregator;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;
import gclog.util.ProgressModel;
import gclog.util.ProgressMonitorInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import static gcla.model.GCLogLineOffsetMap.encode;
import static gcla.util.GCLogFilesSupport.getInputStream;
import static gcla.util.GCLogFilesSupport.getSize;

public final class GCLog {
    private final GCLogContentProvider contentProvider;
    private final String name;
    private final GCLogData data;
    /**
     * Synchronized collection filled through registerDestroyable and emptied by unload.
     */
    private final Collection<Destroyable> destroyableList = Collections.synchronizedCollection(new ArrayList<>());
    private final GCLogSummaryData summary;
    private final GCLogInfo gcLogInfo;
    private final List<GCLogFile> gcLogFiles;
    /**
     * Short hex identifier built from header data, computed once in the constructor.
     */
    private final String uid;

    private GCLog(List<GCLogFile> gcLogFiles, String gcLogName, GCLogInfo gcLogInfo, GCLogData data, GCLogSummaryData summary, GCLogContentProvider contentProvider) {
        this.gcLogFiles = gcLogFiles;
        this.name = gcLogName;
        this.gcLogInfo = gcLogInfo;
        this.contentProvider = contentProvider;
        this.data = data;
        this.summary = summary;
        // Must stay after gcLogInfo is assigned, because calculateLogUID reads the header through
        // it.
        this.uid = calculateLogUID();
    }

    /**
     * Returns null instead of a GCLog when reading is interrupted, so callers must handle a null
     * result; other read failures propagate as IOException. The try-with-resources closes the
     * stream on every exit path.
     */
    public static GCLog loadFrom(final List<GCLogFile> gcLogFiles, final ProgressModel progressModel) throws IOException {
        final GCLogLineOffsetMap lineOffsetMap = new GCLogLineOffsetMap();
        final GCLogData data = new GCLogData();
        final GCLogSummaryData summary = new GCLogSummaryData();
        final String gcLogName = GCLogFilesSupport.getGCLogName(gcLogFiles);
        // The handler's constructor reads the size of the first file, so it needs a non-empty list
        // and can throw IOException before any stream is opened.
        final GCLogStreamHandlerImpl streamHandler = new GCLogStreamHandlerImpl(gcLogFiles, lineOffsetMap);

        try (final InputStream is = createProgressMonitorInputStream(gcLogFiles, progressModel)) {
            // created once the files are open: only parse unbinds the parser that create binds
            final GCLogParser parser = GCLogParser.create();
            // Handlers receive lines during the single parse call below. streamHandler must see
            // every line in order, because it derives byte offsets by summing line lengths.
            parser.addStreamHandler(streamHandler);
            parser.addStreamHandler(new ZVMReleaseVersionHandler());
            // Sends lines the parser rejects back to streamHandler, so those lines still get an
            // offset entry.
            parser.addParserExceptionHandler(new ParserExceptionHandlerImpl(streamHandler));
            // data and summary receive parsed records during the same pass.
            parser.addDataHandler(data);
            parser.addDataHandler(summary);
            final long start_time = System.currentTimeMillis();
            final GCLogInfo info = parser.parse(is, Charset.defaultCharset(), false);
            final long end_time = System.currentTimeMillis();
            Logger.getLogger(GCLog.class.getName()).fine(String.format("%s parsed in %d ms.", gcLogName, (end_time - start_time)));

            final int[] fileIdxToFirstFileLine = new int[streamHandler.fileIdxToFirstFileLine.size()];
            int idx = 0;
            for (Integer i : streamHandler.fileIdxToFirstFileLine) {
                fileIdxToFirstFileLine[idx++] = i;
            }

            // Only valid after the parse has finished, because the offset map, first-line table
            // and widest line number are complete only then.
            final GCLogContentProvider contentProvider = GCLogContentProvider.create(gcLogFiles, lineOffsetMap, fileIdxToFirstFileLine, streamHandler.widestLineNumber);
            // Clears any selection made against a previously loaded log before the new one is
            // built.
            GCLAElementSelectionModel.getInstance().clearSelection();
            GCLog gcLog = new GCLog(gcLogFiles, gcLogName, info, data, summary, contentProvider);
            // Registered so that unload also destroys the content provider.
            gcLog.registerDestroyable(contentProvider);
            return gcLog;
        } catch (InterruptedIOException ex) {
            return null;
        }
    }

    private static InputStream createProgressMonitorInputStream(List<GCLogFile> logs, ProgressModel progressModel) throws IOException {
        // Without a progress model the files are read directly; otherwise the stream reports
        // progress against the combined size of all files.
        return (progressModel == null) ? getInputStream(logs) : new ProgressMonitorInputStream(progressModel, getInputStream(logs), getSize(logs));
    }

    public List<GCLogFile> getGCLogFiles() {
        return Collections.unmodifiableList(gcLogFiles);
    }

    public InputStream newInputStream() throws IOException {
        return GCLogFilesSupport.getInputStream(gcLogFiles);
    }

    /**
     * A failing destroy is logged and the remaining resources are still destroyed. Clearing
     * afterwards makes a second call do nothing.
     */
    public void unload() {
        for (final Destroyable destroyable : destroyableList) {
            try {
                destroyable.destroy();
            } catch (Exception ex) {
                Logger.getLogger(GCLog.class.getName()).warning(ex.toString());
            }
        }

        destroyableList.clear();
    }

    /**
     * Returns its argument, so a resource can be created and registered in one expression.
     */
    public <T extends Destroyable> T registerDestroyable(T d) {
        destroyableList.add(d);
        return d;
    }

    public String getName() {
        return name;
    }

    public CharSequence getLine(int lineNumber) {
        return contentProvider.getLine(lineNumber);
    }

    public CharSequence getCachedLine(int lineNumber) {
        return contentProvider.getCachedLine(lineNumber);
    }

    public GCLogRecord getRecordAtLine(int line) {
        return data.getRecordAtLine(line);
    }

    /**
     * Returns the log timestamp at the given line.
     * Tries to lookup the GCLogRecord at the given line, but if not found
     * attempts to locate the first line that has a timestamp specification
     * near (before or after) the given line.
     */
    public Timestamp getLogTimestampAtLine(int lineNumber) {
        // A record indexed at this exact line wins, and no line text is read.
        final GCLogRecord record = getRecordAtLine(lineNumber);

        if (record != null) {
            return record.getLogTimestamp();
        } else {
            // try to find the timestamp of this line by parsing neighbour lines.
            int direction = lineNumber > (getLinesCount()>>1) ? -1 : 1;
            while (!Thread.interrupted() && lineNumber > 0 && lineNumber <= getLinesCount()) {
                final CharSequence line = getLine(lineNumber);
                // Advanced before parsing, so both the continue below and a parse error still move
                // on to the next line.
                lineNumber += direction;
                try {
                    RawLine rawLine;
                    if (line == null || (rawLine = GCLogParser.parseString(line.toString())) == null) {
                        continue;
                    }
                    // A relative timestamp is read as seconds and returned as is.
                    if (rawLine.rel_time != null) {
                        return Timestamp.parse(rawLine.rel_time, TimeUnit.SECONDS);
                    } else if (rawLine.abs_time != null && gcLogInfo.getHeader().jvm_start_time != null) {
                        Timestamp abs = Timestamp.parseAbsoluteTime(rawLine.abs_time);
                        // Subtracts the JVM start time from the absolute time to give a time
                        // relative to start; an entry logged five seconds after start yields five
                        // seconds.
                        return abs.shift(-gcLogInfo.getHeader().jvm_start_time.getAs(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    }
                } catch (ParserException | ParseException e) {
                    //ignore
                }
            }
        }

        // Reached when no scanned line has a usable timestamp or the thread was interrupted.
        return null;
    }

    public int getWidestLineNumber() {
        return contentProvider.getWidestLineNumber();
    }

    public int getLinesCount() {
        return contentProvider.getLinesCount();
    }

    public long getLineOffset(int line) {
        return contentProvider.getLineOffset(line);
    }

    public TimeRange getTimeRange() {
        return gcLogInfo.getTimeRange();
    }

    public Timestamp getAbsoluteStartTimestamp() {
        GCLogHeader header = getHeader();
        return header == null ? null : header.jvm_start_time;
    }

    public TimeZone getTimeZone() {
        GCLogHeader header = getHeader();
        return header == null ? null : header.timeZone;
    }

    public <T extends GCLogRecord> GCLARecordList<T> getData(Class<? extends GCLogRecord> ofKlass, GCLogDataAggregator aggregator, GCLogDataConverter converter, Method filterMethod, Map<Field, String> fieldFilters) {
        return data.getData(ofKlass, aggregator, converter, filterMethod, fieldFilters);
    }

    public GCLogHeader getHeader() {
        return gcLogInfo.getHeader();
    }

    public GCLogSummaryData getSummary() {
        return summary;
    }

    public GCLogLocationInfo getGCLogLocationInfo(int lineInLog) {
        return contentProvider.getGCLogSelectionInfo(lineInLog);
    }

    public boolean hasData() {
        // A log with no records still counts as having data if its header has a JVM start time.
        return !data.isEmpty() || getHeader().jvm_start_time != null;
    }

    public String getLogUID() {
        return uid;
    }

    /**
     * Joins the start timestamp, process id and host name and hashes the resulting string, so the
     * same three values always give the same id. A missing value appears as the text null.
     */
    private String calculateLogUID() {
        final String hostName = getHeader().machine_name;
        final Integer pid = getHeader().current_process_id;
        final Timestamp ts = getAbsoluteStartTimestamp();
        final StringBuilder sb = new StringBuilder();
        sb.append(ts == null ? "null" : ts.toString()).append(pid).append(hostName);
        return Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * Receives each line in order and keeps a running byte offset across the concatenated files.
     * It compares that offset with the files' sizes to decide which file a line belongs to.
     */
    private static class GCLogStreamHandlerImpl implements GCLogStreamHandler {
        private final List<GCLogFile> gcLogFiles;
        private final List<Integer> fileIdxToFirstFileLine;
        private final GCLogLineOffsetMap lineOffsetMap;
        /**
         * Byte offset of the next line within the concatenation of all files.
         */
        private final AtomicLong fileOffset = new AtomicLong();
        private int maxLineLength = 0;
        /**
         * Line number of the longest line measured in bytes, or -1 if no line was processed.
         */
        private int widestLineNumber = -1;
        private int currentFileIdx;
        /**
         * currentFileMinOffset and currentFileMaxOffset mark where the current file starts and
         * ends in the concatenated stream; the end is exclusive.
         */
        private long currentFileMinOffset;
        private long currentFileMaxOffset;

        public GCLogStreamHandlerImpl(List<GCLogFile> gcLogFiles, GCLogLineOffsetMap lineOffsetMap) throws IOException {
            this.gcLogFiles = gcLogFiles;
            this.lineOffsetMap = lineOffsetMap;
            this.currentFileIdx = 0;
            this.currentFileMinOffset = 0;
            this.currentFileMaxOffset = Files.size(gcLogFiles.get(currentFileIdx).getPath());
            this.fileIdxToFirstFileLine = new ArrayList<>();
            this.fileIdxToFirstFileLine.add(1);
        }

        @Override
        public void init() {
        }

        @Override
        public boolean processLine(int lineNumber, String line) throws Exception {
            // Once past the last file, further lines are ignored.
            if (currentFileIdx >= gcLogFiles.size()) {
                return true;
            }

            // Measured in the default charset, the same one loadFrom parses with, so the length
            // counts bytes in the encoding the parse decodes.
            final int lineLength = line.getBytes(Charset.defaultCharset()).length;

            // The strict comparison keeps the first of several equally long lines.
            if (maxLineLength < lineLength) {
                maxLineLength = lineLength;
                widestLineNumber = lineNumber;
            }

            // one extra byte is counted for the line terminator
            final long offset = fileOffset.getAndAdd(lineLength + 1);

            // A line starting at or past the current file's end belongs to the next file. For
            // example, with a 100-byte first file and 49-byte lines, the first two lines start at
            // 0 and 50; the third starts at 100 and opens file 1 at offset 0.
            if (offset >= currentFileMaxOffset) {
                fileIdxToFirstFileLine.add(lineNumber);
                // leave the previous file.
                currentFileIdx++;
                if (currentFileIdx >= gcLogFiles.size()) {
                    return true;
                }
                currentFileMinOffset = currentFileMaxOffset;
                currentFileMaxOffset += Files.size(gcLogFiles.get(currentFileIdx).getPath());
            }

            // Stores the file index together with the offset from that file's start, so a line can
            // be read back from the right file.
            lineOffsetMap.push(encode(currentFileIdx, offset - currentFileMinOffset));

            return true;
        }
    }

    /**
     * Keeps the offset map aligned with line numbers when the parser throws on a line.
     */
    private static class ParserExceptionHandlerImpl implements ParserExceptionHandler {
        private final GCLogStreamHandlerImpl streamHandler;

        private ParserExceptionHandlerImpl(GCLogStreamHandlerImpl streamHandler) {
            this.streamHandler = streamHandler;
        }

        @Override
        public boolean handleException(ParserException ex) {
            Logger.getLogger(GCLog.class.getName()).log(Level.WARNING, ex.getMessage());
            try {
                // The failing line is counted like any other line; an error from that step is
                // logged, not rethrown.
                streamHandler.processLine(ex.getLineNumber(), ex.getLine());
            } catch (Exception ioex) {
                Logger.getLogger(GCLog.class.getName()).log(Level.SEVERE, null, ioex);
            }

            return true;
        }

    }
}
