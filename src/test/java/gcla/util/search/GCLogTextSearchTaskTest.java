/*
 * Submits forward searches from a given line. Each result arrives through a CompletableFuture as a
 * line number, or null when the search ends without one. One test starts at the last line and
 * expects matches to be found after wrapping to the top. The other deletes the log file after
 * loading and expects the search to end rather than hang.
 */
package gcla.util.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.model.GCLog;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.search.GCLogTextSearchTask.SearchDirection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searches as Find Next / Find Previous start them. In gc-unified.log "NewGC_pause1" is on lines
 * 46 and 59 and "GCHH" first on line 1.
 */
class GCLogTextSearchTaskTest {

    @TempDir
    Path dir;

    private static Path sample() throws Exception {
        return Paths.get(GCLogTextSearchTaskTest.class.getResource("/samples/gc-unified.log").toURI());
    }

    /** The line found, or null when the search ended without a result. */
    private static Integer search(GCLog gcLog, String text, int startLine) throws Exception {
        // Completed by whichever comes first: the continuation with a line, or the null posted
        // from stopProgress.
        CompletableFuture<Integer> found = new CompletableFuture<>();
        GCLogTextSearchTask.submit(gcLog, text, startLine, SearchDirection.FORWARD, true, new SearchProgressListener() {
            @Override
            public void startProgress(int max) {
            }

            @Override
            public void setProgress(int value) {
            }

            @Override
            public void stopProgress() { // called before the continuation
                // Deferred to the event queue so the continuation, which follows this call, can
                // complete the future with its line first; a later complete leaves that value in
                // place.
                SwingUtilities.invokeLater(() -> found.complete(null));
            }
        }, found::complete);
        // Waits at most 20 seconds; a search that never reports throws TimeoutException.
        return found.get(20, TimeUnit.SECONDS);
    }

    @Test
    void forwardFromTheLastLineWrapsToTheTop() throws Exception {
        GCLog gcLog = GCLog.loadFrom(List.of(GCLogFile.get(sample())), null);
        assertEquals(1, search(gcLog, "GCHH", gcLog.getLinesCount()));
        assertEquals(46, search(gcLog, "NewGC_pause1", gcLog.getLinesCount()));
    }

    @Test
    void aSearchInALogWhoseFileIsGoneEnds() throws Exception {
        // Copied into the temporary directory so the delete leaves the sample alone.
        Path log = Files.copy(sample(), dir.resolve("gc.log"));
        GCLog gcLog = GCLog.loadFrom(List.of(GCLogFile.get(log)), null);
        // Deleted after loading, so the search has to read a file that no longer exists.
        Files.delete(log);
        assertEquals(null, search(gcLog, "NewGC_pause1", 1));
    }
}
