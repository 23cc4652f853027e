/*
 * Loads the unified sample log and builds a MarksModel for it. It then adds two marks that share
 * one timestamp but belong to adjacent log lines. getMarks must keep both, listing the later
 * line's mark first. Removing the first mark must leave only the second.
 */
package gcla.marks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.model.GCLog;
import gcla.util.GCLogFilesSupport.GCLogFile;

import gclog.model.api.Timestamp;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Marks on different log lines with the same time are all kept.
 */
class MarksModelTest {

    @Test
    void marksOnTwoLinesWithTheSameTimeAreBothKept() throws Exception {
        GCLog gcLog = GCLog.loadFrom(List.of(GCLogFile.get(Paths.get(MarksModelTest.class.getResource("/samples/gc-unified.log").toURI()))), null);
        MarksModel model = MarksModel.create(gcLog);
        // lines 54 and 55: the two NUMASTATS records at 10.004s
        Timestamp time = gcLog.getRecordAtLine(54).getLogTimestamp();
        assertEquals(time, gcLog.getRecordAtLine(55).getLogTimestamp());
        Mark first = new Mark(time, 54, "numa", "node 0", false);
        Mark second = new Mark(time, 55, "numa", "node 1", false);
        model.addMark(first);
        model.addMark(second);
        assertEquals(List.of(second, first), new ArrayList<>(model.getMarks()));
        model.removeMark(first);
        assertEquals(List.of(second), new ArrayList<>(model.getMarks()));
    }
}
