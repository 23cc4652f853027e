/*
 * Loads the sample logs through GCLog.loadFrom, as the program does, and checks what each load
 * yields. counts maps the simple name of each record class to its number of records and skips
 * classes with none. Comparing the joined names with EVERY_RECORD_CLASS therefore checks that each
 * format produces exactly that set of classes. The other tests cover header fields, the tooltip
 * for a field, repeat loads in one JVM, a last line with no newline, a missing file, and progress
 * and cancelling through a ProgressModel.
 */
package gcla.model;

import gcla.util.GCLogFilesSupport.GCLogFile;
import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.record.GCLogHeader;
import gclog.model.spi.GCLogRecord;
import gclog.util.ProgressModel;
import gclog.util.Utilities;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Loading sample logs through GCLog.loadFrom as the program does: both line formats, loads one
 * after another, the text of a last line without a newline, a failed load and a canceled one.
 */
class GCLogTest {

    /**
     * The names are in the sorted order that the TreeMap in counts gives. %s takes the one class
     * that differs between the unified and legacy formats, placed between
     * HeapManagementPStatsRecord and HeuristicsRecord in that order.
     */
    private static final String EVERY_RECORD_CLASS = "CheckpointRecord CodeCacheFlushingRecord CompstatsRecord GCRecord "
            + "HeapCommitRecord HeapManagementPStatsRecord %s HeuristicsRecord HugePageStatRecord MarkRecord NumastatRecord "
            + "ObjcreatRecord PrecompstatsRecord ProfstatsRecord SafepointRecord SysinfoRecord VmaCountersRecord";

    private static Path sample(String name) throws Exception {
        return Paths.get(GCLogTest.class.getResource("/samples/" + name).toURI());
    }

    private static GCLog load(String name) throws Exception {
        return GCLog.loadFrom(List.of(GCLogFile.get(sample(name))), null);
    }

    private static Map<String, Integer> counts(GCLog log) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Class<? extends GCLogRecord> k : Utilities.allGCLARecordClasses()) {
            // Every argument after the class is null.
            int n = log.getData(k, null, null, null, null).size();
            // Classes with no records are left out, so the keys name only the classes found in the
            // log.
            if (n > 0) {
                counts.put(k.getSimpleName(), n);
            }
        }
        return counts;
    }

    @Test
    void bothLineFormatsYieldEveryRecordClassAndTheHeader() throws Exception {
        GCLog unified = load("gc-unified.log");
        // String.join over the TreeMap keys gives the names in sorted order, separated by single
        // spaces, which is the layout of EVERY_RECORD_CLASS.
        assertEquals(String.format(EVERY_RECORD_CLASS, "HeapManagementVStatsRecord"), String.join(" ", counts(unified).keySet()));
        GCLogHeader header = unified.getHeader();
        assertEquals("build-host-07", header.machine_name);
        assertEquals(41872, header.current_process_id);
        assertEquals("Linux", header.os_name);
        assertEquals(240, header.code_cache_size_limit_mb);
        assertEquals(4096, header.new_gen_virtual_use_limit);
        assertEquals(1699956000000L, unified.getAbsoluteStartTimestamp().getAs(TimeUnit.MILLISECONDS));

        GCLog legacy = load("gc-legacy.log");
        assertEquals(String.format(EVERY_RECORD_CLASS, "HeapManagementVStatsMultiSpaceRecord"), String.join(" ", counts(legacy).keySet()));
        assertEquals(51230, legacy.getHeader().current_process_id);
        assertEquals("-Xmx2g -verbose:gc", legacy.getHeader().jvm_arguments);
    }

    @Test
    void logViewTooltipDescribesTheFieldFromItsBundle() throws Exception {
        // The returned GCLog is discarded; only the load itself has to happen before the lookup.
        load("gc-unified.log");
        String line = "[2023-11-14T10:00:08.000+0000][8.000s] [HEAPCOMMIT 4096 512 12.5 0 0.0 0 0.0 0.0 8.000 ]";
        // The character index is where "12.5" starts, so the description is for the field that
        // holds that value.
        assertEquals("Commit time: 12.5 ms.", GCLogLineInfoProvider.getFieldDescriptionStringAtChar(line, line.indexOf("12.5")));
    }

    @Test
    void aLogParsedAgainInTheSameJvmGivesTheSameCounts() throws Exception {
        // The counts from the first load are the baseline that the third load must match after the
        // rotated log has been read.
        Map<String, Integer> first = counts(load("gc-unified.log"));
        // gc.log.1 has no header lines of its own, so its data lines must not use the previous log's
        assertEquals(Map.of("MarkRecord", 1), counts(load("rotated/gc.log.1")));
        assertEquals(first, counts(load("gc-unified.log")));
    }

    @Test
    void theLastLineWithoutANewlineReadsAsWritten(@TempDir Path dir) throws Exception {
        List<String> lines = Files.readAllLines(sample("gc-unified.log"));
        // Joining with "\n" leaves no newline after the last line.
        Path log = Files.writeString(dir.resolve("gc.log"), String.join("\n", lines));
        GCLog gcLog = GCLog.loadFrom(List.of(GCLogFile.get(log)), null);
        // getLine takes 1-based numbers, so the last line is at getLinesCount.
        assertEquals(lines.get(lines.size() - 1), gcLog.getLine(gcLog.getLinesCount()).toString());
    }

    @Test
    void aFailedLoadDoesNotStopTheNextOne() throws Exception {
        // The file name is resolved next to the legacy sample, where no such file exists.
        List<GCLogFile> missing = List.of(GCLogFile.get(sample("gc-legacy.log").resolveSibling("missing.log")));
        assertThrows(IOException.class, () -> GCLog.loadFrom(missing, null));
        // A later load of a real file still yields data after the IOException.
        assertTrue(load("gc-legacy.log").hasData());
    }

    @Test
    void progressModelFollowsTheLoadAndACancelStopsIt() throws Exception {
        List<GCLogFile> files = List.of(GCLogFile.get(sample("gc-legacy.log")));
        ProgressModel progress = new ProgressModel();
        assertNotNull(GCLog.loadFrom(files, progress));
        // After a complete load, the model reports a progress of 1.0.
        assertEquals(1.0, progress.getProgress());

        ProgressModel canceled = new ProgressModel();
        // Cancelled before the load starts, so loadFrom returns null instead of a GCLog.
        canceled.cancel();
        assertNull(GCLog.loadFrom(files, canceled));
        // A fresh load without a progress model is not affected by the cancelled one.
        assertNotNull(GCLog.loadFrom(files, null));
    }
}
