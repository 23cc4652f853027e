/*
 * Runs one text search over a GC log in the background and reports the matching line number to a
 * callback on the Swing event thread. The public factory builds a SwingWorker that races two
 * searches on a shared thread pool: one rereads the log through its input stream, and the other
 * walks the lines through the log's line accessor. Both searches share an interrupt flag and a
 * progress tracker. The first result returned wins, and the flag is then raised so the loser
 * stops. The worker's completion hook then ends the progress display and delivers the line, or -1
 * when nothing matched.
 */
package gcla.util.search;

import gcla.model.GCLog;
import gcla.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Performs GC log instance asynchronous search for a specified search string parameters
 * using two concurrent algorithms:
 * <ul>
 * <li>using underlying file - forward search reads from the start line to the end of the file
 * and then from the top up to the start line; backward search reads the file from the top
 * and remembers the last match;
 * <li>using {@link GCLog} content provider - scanning line by line from the start line
 * in the search direction, wrapping around at the first and last lines.
 * </ul>
 * The result of the first algorithm to complete is used and the other ones are signalled to stop.
 * <p>
 * Supported options:
 * <ul>
 * <li> search direction - forward or backward
 * <li> case sensitivity - case sensitive or case insensitive search
 * <li> search string - text search string
 * </ul>
 */
public final class GCLogTextSearchTask {
    /**
     * Static and shared by every task: each search submits both algorithms here, and the cached
     * pool creates threads on demand and reuses idle ones, so concurrent searches do not queue
     * behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final SearchWorker worker;

    private GCLogTextSearchTask(GCLog gcLog, String searchString, int startLine,
            SearchDirection direction, boolean isCaseSensitive,
            SearchProgressListener progressListener,
            SearchTaskContinuation continuation) {
        worker = new SearchWorker(gcLog, searchString, startLine, direction, isCaseSensitive, progressListener, continuation);
        if (progressListener != null) {
            // The maximum is set before execute(), so no setProgress call from the background
            // threads can arrive ahead of it; the maximum is the line count, while reported
            // progress counts lines examined by whichever algorithm is ahead.
            progressListener.startProgress(gcLog.getLinesCount());
        }
        // Starts the worker at once, so constructing a task through submit launches the search;
        // there is no separate start call.
        worker.execute();
    }

    /**
     * Submits new search task based on the supplied search parameters and returns
     * {@link GCLogTextSearchTask} handle of the task.
     *
     * @param gcLog               {@link GCLog} instance search task is for
     * @param text                search string
     * @param startLine           initial search line
     * @param direction           forward or backward {@link SearchDirection}
     * @param isCaseSensitive     case sensitive/insensitive search switch
     * @param progressListener    {@link SearchProgressListener} instance for listening the search progress
     * @param continuation        {@link SearchTaskContinuation} instance for notifying about search completion
     * @return                    {@link GCLogTextSearchTask} instance handle
     */
    public static GCLogTextSearchTask submit(GCLog gcLog, String text,
            int startLine, SearchDirection direction, boolean isCaseSensitive,
            SearchProgressListener progressListener, SearchTaskContinuation continuation) {
        return new GCLogTextSearchTask(gcLog, text, startLine, direction, isCaseSensitive, progressListener, continuation);
    }

    /**
     * Cancels the search task if it did not complete yet
     */
    public void cancel() {
        // Only raises the worker's flags; both algorithms poll the shared interrupt flag between
        // lines and return early, after which done() still runs and stops progress but skips the
        // continuation.
        worker.cancel();
    }

    /**
     * Search operation direction
     */
    public static enum SearchDirection {
        /** Forward search */
        FORWARD,
        /** Backward search */
        BACKWARD
    }

    /**
     * Thread-safe search progress informer
     */
    private static final class ProgressTracker {
        private final SearchProgressListener listener;
        /**
         * Highest value reported so far, shared by both algorithms, which each count their own
         * lines separately.
         */
        private final AtomicInteger progress = new AtomicInteger(0);

        public ProgressTracker(SearchProgressListener listener) {
            this.listener = listener;
        }

        public void setProgress(int value) {
            // The compare-and-set loop keeps reported progress monotonic: if the file scan has
            // reached 32769 and the line scan then reports 16385, the smaller value is dropped,
            // and a lost race retries against the new value. With no listener the loop never runs.
            while (listener != null) {
                final int current = progress.get();
                if (current >= value) {
                    break;
                }
                if (progress.compareAndSet(current, value)) {
                    listener.setProgress(value);
                    break;
                }
            }
        }
    }

    /**
     * Background {@link GCLog } instance search executor
     */
    private static final class SearchWorker extends SwingWorker<Integer, String> {
        private final GCLog gcLog;
        private final int startLine;
        private final String searchString;
        private final SearchDirection direction;
        private final boolean isCaseSensitive;
        /**
         * cancelled marks a user cancel and suppresses the continuation; interrupt is handed to
         * both algorithms and is also raised after a normal win, so the two flags are kept apart.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicBoolean interrupt = new AtomicBoolean(false);
        private final SearchProgressListener progressListener;
        private final SearchTaskContinuation continuation;

        private SearchWorker(GCLog gcLog, String searchString,
                int startLine, SearchDirection direction, boolean isCaseSensitive,
                SearchProgressListener progressListener, SearchTaskContinuation continuation) {
            this.gcLog = gcLog;
            this.startLine = startLine;
            this.searchString = searchString;
            this.direction = direction;
            this.isCaseSensitive = isCaseSensitive;
            this.progressListener = progressListener;
            this.continuation = continuation;
        }

        public void cancel() {
            cancelled.set(true);
            interrupt.set(true);
        }

        @Override
        protected Integer doInBackground() throws Exception {
            final ProgressTracker tracker = new ProgressTracker(progressListener);
            // Upper-cased once here for case-insensitive search, so the per-line matcher receives
            // the same prepared needle and length on every line.
            String searchStr = isCaseSensitive ? searchString : searchString.toUpperCase();
            SearchAlgorithm algorithm1 = new SearchInFile(gcLog,
                    searchStr, startLine, direction, isCaseSensitive, interrupt, tracker);
            SearchAlgorithm algorithm2 = new SearchUsingContentProvider(gcLog, searchStr,
                    startLine, direction, isCaseSensitive, interrupt, tracker);
            // invokeAny blocks until one algorithm returns normally and then cancels the other; if
            // one throws, it waits for the other, and if both throw it throws ExecutionException,
            // which done() logs, and no continuation is called.
            Integer line = executor.invokeAny(Arrays.asList(algorithm1, algorithm2));
            // Raised so the losing algorithm stops at its next per-line check even if the thread
            // interruption from invokeAny was not observed.
            interrupt.set(true);
            return line;
        }

        @Override
        protected void done() {
            // Runs on the event thread after doInBackground, whether it returned, threw or was cut
            // short by cancel(), so the progress display is always stopped.
            if (progressListener != null) {
                progressListener.stopProgress();
            }
            if (continuation != null && !cancelled.get()) {
                try {
                    // get() does not wait here because the background work has finished; the value
                    // is the winning line, or -1 for no match.
                    continuation.lineFound(get());
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(GCLogTextSearchTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private static abstract class SearchAlgorithm implements Callable<Integer> {

        protected final SearchDirection direction;
        protected final AtomicBoolean interrupted;
        protected final int startLine;
        protected final GCLog gcLog;
        protected final boolean isCaseSensitive;
        protected final String searchString;
        protected final int searchStringLength;
        protected final ProgressTracker tracker;
        /**
         * Per-algorithm line counter, not shared between threads, so it needs no synchronisation;
         * only the tracker sees both counters.
         */
        protected int progress;

        protected SearchAlgorithm(GCLog gcLog, String searchString,
                int startLine, SearchDirection direction,
                boolean isCaseSensitive, AtomicBoolean interrupt, ProgressTracker tracker) {
            super();
            this.gcLog = gcLog;
            this.searchString = searchString;
            this.direction = direction;
            this.startLine = startLine;
            this.isCaseSensitive = isCaseSensitive;
            this.interrupted = interrupt;
            this.tracker = tracker;
            this.progress = 0;
            this.searchStringLength = searchString.length();
        }

        @Override
        public Integer call() throws Exception {
            long start_time = System.currentTimeMillis();
            int result = start();
            long end_time = System.currentTimeMillis();
            // Thread.interrupted() clears the thread's interrupt status and copies it into the
            // shared flag, so a cancellation of this algorithm by invokeAny also stops its
            // sibling.
            if (Thread.interrupted()) {
                interrupted.set(true);
            }
            Logger.getLogger(SearchAlgorithm.class.getName()).fine(
                    String.format("%s: Search completed in %d ms. [interrupted: %b]",
                            getClass().getSimpleName(), end_time - start_time,
                            interrupted.get()));
            return result;
        }

        protected abstract int start() throws Exception;
    }

    private static final class SearchUsingContentProvider extends SearchAlgorithm {
        public SearchUsingContentProvider(GCLog gcLog, String searchString,
                int startLine, SearchDirection direction, boolean isCaseSensitive,
                AtomicBoolean interrupt, ProgressTracker tracker) {
            super(gcLog, searchString, startLine, direction, isCaseSensitive, interrupt, tracker);
        }

        /**
         * Searches using {@link GCLog} content provider.
         */
        @Override
        protected int start() throws Exception {
            CharSequence lineContent;
            final int linesCount = gcLog.getLinesCount();
            final int lineIncrement = direction == SearchDirection.FORWARD ? 1 : -1;
            // Lines here are 1-based and wrap around: with 5 lines and startLine 4 forward, the
            // visit order is 5, 1, 2, 3, stopping on reaching 4 again, so the start line itself is
            // never checked; backward from 2 visits 1, 5, 4, 3, and forward from 5 starts at 1.
            int line = startLine + lineIncrement;
            if (line > linesCount) {
                line = 1;
            }
            while (!interrupted.get() && line != startLine) {
                // Reports every 16384 lines: the post-increment tests the old value, so the
                // listener sees 1, 16385, 32769 and so on.
                if ((progress++ & 0x3fff) == 0) {
                    tracker.setProgress(progress);
                }
                if ((lineContent = gcLog.getLine(line)) == null) {
                    // an interrupted read or a log that can no longer be read ends this scan
                    if (Thread.interrupted()) {
                        interrupted.set(true);
                    }
                    throw new IOException("Unable to read line " + line);
                }
                if (isCaseSensitive) {
                    if (lineContent.toString().contains(searchString)) {
                        return line;
                    }
                } else {
                    // findIgnoreCase receives the needle upper-cased in doInBackground together
                    // with its precomputed length.
                    if (Utilities.findIgnoreCase(lineContent.toString(), searchString, searchStringLength)) {
                        return line;
                    }
                }
                line += lineIncrement;
                // Wraps below 1 to the last line and above the last line to 1, which makes the
                // scan circular.
                if (line < 1) {
                    line = linesCount;
                }
                if (line > linesCount) {
                    line = 1;
                }
                if (Thread.interrupted()) {
                    interrupted.set(true);
                }
            }
            // Reached only when interrupted or after a full circle with no match; -1 is what
            // done() passes on as no match.
            return -1;
        }
    }

    private static final class SearchInFile extends SearchAlgorithm {
        public SearchInFile(GCLog gcLog, String searchString, int startLine, SearchDirection direction, boolean isCaseSensitive, AtomicBoolean interrupt, ProgressTracker tracker) {
            super(gcLog, searchString, startLine, direction, isCaseSensitive, interrupt, tracker);
        }

        /**
         * Search using underlying file.
         * Line breaks are removed before algorithm is applied to a line.
         */
        @Override
        protected int start() throws Exception {
            int line;
            if (direction == SearchDirection.FORWARD) {
                // Forward search makes two passes over the stream: first the lines after startLine
                // to the end of the file, then from the top with startLine as the end, so the
                // second pass breaks when its counter reaches startLine. From the last line the
                // first pass has no lines to read.
                line = startLine < gcLog.getLinesCount() ? scanForward(startLine, 0) : -1;
                // The second pass is skipped when the first found a match or the race is already
                // lost.
                if (line == -1 && !interrupted.get()) {
                    line = scanForward(0, startLine);
                }
            } else {
                // Backward search is a single top-down pass; scanBackward handles the wrap itself.
                line = scanBackward(startLine);
            }
            return line;
        }

        private int scanForward(int startLine, int endLine) throws IOException {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(gcLog.newInputStream(),
                    Charset.defaultCharset()))) {
                // BufferedReader.skip may skip fewer characters than requested, so it loops until
                // the remaining count reaches zero.
                long skip = gcLog.getLineOffset(startLine + 1);
                while (skip > 0) {
                    skip -= br.skip(skip);
                }
                int line = 0;
                String s;
                while (!interrupted.get() && (s = br.readLine()) != null) {
                    line++;
                    // An endLine of 0 never matches because line is incremented first, so the
                    // first pass reads to the end of the file; in the second pass reading stops on
                    // reaching startLine.
                    if (line == endLine) {
                        break;
                    }
                    if (isCaseSensitive) {
                        if (s.contains(searchString)) {
                            // The result is the base plus the count of lines read: with startLine
                            // 10, a match on the third line read returns 13; in the second pass
                            // the base is 0.
                            return startLine + line;
                        }
                    } else {
                        if (Utilities.findIgnoreCase(s, searchString, searchStringLength)) {
                            return startLine + line;
                        }
                    }
                    if ((progress++ & 0x3fff) == 0) {
                        tracker.setProgress(progress);
                    }
                    if (Thread.interrupted()) {
                        interrupted.set(true);
                    }
                }
                return -1;
            }
        }

        private int scanBackward(int startLine) throws IOException {
            // Keeps the last match seen; because reading always runs top-down, the last match
            // before startLine is the nearest one above it.
            int matchedLine = -1;
            int currentLine = 0;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(gcLog.newInputStream(),
                    Charset.defaultCharset()))) {
                String s;
                while (!interrupted.get() && (s = br.readLine()) != null) {
                    // On reaching startLine the line itself is not tested; an earlier match is
                    // returned at once, otherwise reading continues and the last match below the
                    // start is returned, which gives the backward wrap. For example, with start 50
                    // and matches at 10 and 80 the result is 10; with only a match at 80 the
                    // result is 80.
                    if (++currentLine == startLine) {
                        if (matchedLine != -1) {
                            return matchedLine;
                        }
                    } else {
                        if (isCaseSensitive) {
                            if (s.contains(searchString)) {
                                matchedLine = currentLine;
                            }
                        } else {
                            if (Utilities.findIgnoreCase(s, searchString, searchStringLength)) {
                                matchedLine = currentLine;
                            }
                        }
                        if ((progress++ & 0x3fff) == 0) {
                            tracker.setProgress(progress);
                        }
                        if (Thread.interrupted()) {
                            interrupted.set(true);
                        }
                    }
                }
                return matchedLine;
            }
        }
    }
}
