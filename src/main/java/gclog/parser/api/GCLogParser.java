/*
 * Reads a garbage-collection log from a stream on a single worker thread, splits it into lines and
 * sends each line through format detection, timestamp handling and the line parsers registered for
 * its prefix. Record handlers are stored in the shared ParserState, which line parsers fill and
 * which the returned GCLogInfo reads. Stream handlers see each raw line after it is parsed, and
 * exception handlers decide whether a failing line stops the run. With tail reading, the read task
 * reschedules itself one second after reaching the end of input, and the calling thread waits on
 * each new run until the task stops rescheduling.
 */
package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.GCLogHeader;
import gclog.parser.spi.GCLogLineFormat;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.ParseReplaySupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GCLogParser {

    private static final Logger log;

    private final List<GCLogStreamHandler> streamHandlers = new ArrayList<GCLogStreamHandler>();
    private final List<ParserExceptionHandler> exceptionHandlers = new ArrayList<ParserExceptionHandler>();
    private final ParserState state = new ParserState();
    /**
     * Shared by all parser instances: the line format detected from the first recognizable line,
     * cleared when a read task first starts.
     */
    static GCLogLineFormat lineFormat;

    static {
        // Installed while the class initializes, so ParseReplaySupport can reach line state and
        // reparse lines before any parser is created.
        ParseReplaySupport.GCLogParserAccessor.setInstance(new Accessor());
        log = Logger.getLogger(GCLogParser.class.getName());
        // At SEVERE, the INFO messages for accepted lines in parseLine are not logged unless the
        // level is changed.
        log.setLevel(Level.SEVERE);
    }

    private GCLogParser() {
    }

    public static GCLogParser create() {
        GCLogParser parser = new GCLogParser();
        ParseReplaySupport.init(parser);
        return parser;
    }

    /**
     * Record handlers live in the ParserState and receive each record submitted there; returns
     * this so calls can be chained.
     */
    public GCLogParser addDataHandler(GCLogRecordHandler handler) {
        state.addHandler(handler);
        return this;
    }

    public void addStreamHandler(GCLogStreamHandler h) {
        streamHandlers.add(h);
    }

    public void addParserExceptionHandler(ParserExceptionHandler h) {
        exceptionHandlers.add(h);
    }

    /**
     * Blocks until parsing ends: without tail reading that is the end of the stream, a handler
     * asking to stop or an interrupt; with tail reading only a stop request, an interrupt or a
     * failure ends it.
     */
    public GCLogInfo parse(InputStream stream, Charset charset, final boolean doTailRead) throws IOException {
        final Reader reader = new InputStreamReader(stream, charset);
        // Holds the next scheduled run of the read task, or null once no run follows; the task
        // sets it before it returns, so the waiting loop sees it after get().
        final AtomicReference<Future<Void>> taskRef = new AtomicReference<Future<Void>>();
        // One thread, so reruns of the task run one at a time on the same fields.
        final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
        Callable<Void> readTask = new Callable<Void>() {

            private static final int BSIZE = 16 * 1024;
            private final StringBuilder currentLine = new StringBuilder();
            private final char[] buffer = new char[BSIZE];
            // Positions counted in characters since this run began: buffer holds characters from
            // charsBufferedFrom up to charsBufferedTo, and charsRead is the next one to hand out.
            private long charsBufferedFrom;
            private long charsBufferedTo;
            private long charsRead;
            private boolean eof;
            // Counts lines across all runs, so a tail read keeps numbering where the previous run
            // stopped.
            private int lineNumber;
            private boolean started;

            @Override
            public Void call() throws Exception {
                boolean interrupted = false;
                boolean endOfInput = false;
                // Reset for each run; currentLine and lineNumber are not, so a partial line and
                // the numbering carry over to the next run.
                eof = false;
                charsBufferedFrom = 0;
                charsBufferedTo = 0;
                charsRead = 0;
                try {
                    // a tail read runs this task again for the new input: the parsers go on with what they learned
                    if (!started) {
                        started = true;
                        GCLogLineParserProvider.init();
                        for (GCLogStreamHandler streamHandler : streamHandlers) {
                            streamHandler.init();
                        }
                        lineFormat = null;
                    }
                    for (;;) {
                        // nextChar sets eof and then returns one last '\n'; this check ends the
                        // run right after that line is handled.
                        if (eof) {
                            endOfInput = true;
                            return null;
                        }
                        char c = nextChar();
                        if (c == '\n') {
                            // in a tail read the last line may still be written: it waits for the next read
                            if (eof && (currentLine.length() == 0 || doTailRead)) {
                                continue;
                            }
                            ++lineNumber;
                            String line = currentLine.toString();
                            try {
                                parseLine(lineNumber, line);
                                Iterator<GCLogStreamHandler> it = streamHandlers.iterator();
                                while (it.hasNext()) {
                                    GCLogStreamHandler rawLineHandler = it.next();
                                    // A stream handler that returns false is dropped and sees no
                                    // further lines.
                                    if (!rawLineHandler.processLine(lineNumber, line)) {
                                        it.remove();
                                    }
                                }
                            } catch (Exception ex) {
                                // Other exceptions are wrapped with the state, so the message
                                // names the current line.
                                ParserException pex =
                                        ex instanceof ParserException
                                        ? (ParserException) ex
                                        : new ParserException(state, ex);
                                // Handlers are asked in order; the first one returning false stops
                                // the run and the later ones are not asked.
                                for (ParserExceptionHandler exceptionHandler : exceptionHandlers) {
                                    if (!exceptionHandler.handleException(pex)) {
                                        /* a handler asked to stop parsing */
                                        return null;
                                    }
                                }
                            } finally {
                                // Runs even when a handler stops parsing, so the failing text does
                                // not carry into the next line.
                                currentLine.setLength(0);
                            }
                        } else {
                            currentLine.append(c);
                        }
                    }
                } catch (InterruptedIOException ex) {
                    interrupted = true;
                } finally {
                    // Only a run that reached end of input reschedules; a stop request, an
                    // interrupt or an error ends tail reading too.
                    if (doTailRead && endOfInput) {
                        taskRef.set(exec.schedule(this, 1, TimeUnit.SECONDS));
                    } else {
                        taskRef.set(null);
                        exec.shutdown();
                    }
                }
                if (interrupted) {
                    throw new InterruptedIOException();
                }
                return null;
            }

            // Refills the buffer once every buffered character has been handed out; e.g. after a
            // read of 16384 characters charsBufferedTo is 16384, so the next call reads again with
            // charsBufferedFrom 16384 and the buffer index starts back at 0.
            private char nextChar() throws IOException {
                if (charsRead >= charsBufferedTo) {
                    charsBufferedFrom = charsBufferedTo;
                    int read = reader.read(buffer, 0, BSIZE);
                    if (read == -1) {
                        eof = true;
                        // End of input is reported as a newline, so the pending line is finished
                        // by the caller's newline branch.
                        return '\n';
                    }
                    charsBufferedTo += read;
                }
                return buffer[(int) (charsRead++ - charsBufferedFrom)];
            }
        };

        Future<Void> task = exec.submit(readTask);
        try {
            // Waits on each run in turn; after get() returns, taskRef holds the next run or null.
            while (task != null) {
                try {
                    task.get();
                    task = taskRef.get();
                } catch (InterruptedException ex) {
                    // The caller's interrupt cancels the current run and stops waiting; parse then
                    // returns normally.
                    task.cancel(true);
                    break;
                } catch (ExecutionException ex) {
                    // The read task's InterruptedIOException is passed on as is; any other failure
                    // is wrapped as an IOException.
                    Throwable cause = ex.getCause();
                    if (cause instanceof InterruptedIOException) {
                        throw (InterruptedIOException) cause;
                    } else {
                        throw new IOException(cause);
                    }
                }
            }
        } finally {
            // Waits for the worker to finish before ParseReplaySupport is closed.
            exec.shutdown();
            try {
                exec.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                Logger.getLogger(GCLogParser.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                ParseReplaySupport.close();
            }
        }
        // The returned info reads the live parser state, so each call reflects every line parsed
        // up to that moment.
        return new GCLogInfo() {

            @Override
            public GCLogHeader getHeader() {
                return state.getHeader();
            }

            @Override
            public TimeRange getTimeRange() {
                return state.getTimeRange();
            }
        };
    }

    /**
     * Parses one line into the shared state: it records the line, derives the log timestamp and
     * hands the prefix and data to each registered line parser; replay calls it directly too.
     */
    private void parseLine(int lineNumber, String l) throws ParserException {
        GCLogHeader header = state.getHeader();
        // Recorded before parsing, so exceptions and replay see this line, and the previous line's
        // timestamp is cleared.
        state.setCurrentLine(lineNumber, l);
        try {
            RawLine line = parseString(l);
            // Empty lines and lines the format does not match are skipped, as is every line until
            // a format is detected.
            if (line == null) {
                return;
            }
            Timestamp currentRelativeTime = line.rel_time == null ? null : Timestamp.parse(line.rel_time, TimeUnit.SECONDS);

            // The first line carrying an absolute time fixes the JVM start as absolute minus
            // relative time, e.g. an absolute time 12.5 s after some instant with relative time
            // 2.5 s puts the start 10 s after that instant; without a relative time the absolute
            // time itself is taken.
            if (header.jvm_start_time == null && line.abs_time != null) {
                Timestamp abs = Timestamp.parseAbsoluteTime(line.abs_time);
                header.jvm_start_time = currentRelativeTime == null
                        ? abs
                        : abs.shift(-currentRelativeTime.getAs(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            }

            if (currentRelativeTime != null) {
                state.setCurrentLogTimestamp(currentRelativeTime);
            } else if (header.jvm_start_time != null && line.abs_time != null) {
                Timestamp abs = Timestamp.parseAbsoluteTime(line.abs_time);
                Timestamp rel = abs.shift(-header.jvm_start_time.getAs(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                state.setCurrentLogTimestamp(rel);
            }

            // Every parser registered for the prefix sees the line; with none registered the line
            // is ignored.
            Set<GCLogLineParser> parsers = GCLogLineParserProvider.getParser(line.prefix);
            if (parsers != null) {
                for (GCLogLineParser parser : parsers) {
                    if (parser.parseLine(state, line.prefix, line.data)) {
                        log.log(Level.INFO, "Accepted: {0}", line.data);
                    }
                }
            }
        } catch (ParserException | ParseException | NumberFormatException ex) {
            // Wrapping with the state attaches the current line number and text to the message.
            throw new ParserException(state, ex);
        }
    }

    /**
     * Detects the format from the first line either format accepts, trying the unified format
     * before the legacy one; until then every line returns null, and afterwards the detected
     * format is used for all later lines.
     */
    public static RawLine parseString(String line) {
        if (line.isEmpty()) {
            return null;
        }
        if (lineFormat == null) {
            if ((lineFormat = UnifiedGCLogLineFormat.guess(line)) == null) {
                if ((lineFormat = LegacyGCLogLineFormat.guess(line)) == null) {
                    return null;
                }
            }
        }
        return lineFormat.parse(line);
    }

    /**
     * One log line split into optional absolute and relative time texts, the prefix that selects
     * the line parsers and the remaining data; each time is null when the line has none.
     */
    public static class RawLine {

        public final CharSequence abs_time;
        public final CharSequence rel_time;
        public final String prefix;
        public final String data;
        /**
         * In the legacy format it starts at 1 and grows by one for each time stamp found before
         * the prefix.
         */
        public final int first_data_field_idx;

        public RawLine(CharSequence abs_time, CharSequence rel_time, String prefix, String data, int first_data_field) {
            this.abs_time = abs_time;
            this.rel_time = rel_time;
            this.prefix = prefix;
            this.data = data;
            this.first_data_field_idx = first_data_field;
        }
    }

    /**
     * Gives ParseReplaySupport access to the package-private line state and to parseLine, so it
     * can report and reparse lines.
     */
    private static class Accessor extends ParseReplaySupport.GCLogParserAccessor {

        @Override
        public int getLineNumber(ParserState parserState) {
            return parserState.getCurrentLineNumber();
        }

        @Override
        public String getLine(ParserState parserState) {
            return parserState.getCurrentLine();
        }

        @Override
        public void reparse(GCLogParser parser, int lineNumber, String text) throws ParserException {
            parser.parseLine(lineNumber, text);
        }
    }
}
