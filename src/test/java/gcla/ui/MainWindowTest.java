package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.Main;
import gcla.actions.ViewGCLogAction;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;
import gcla.model.GCLogRecordProvider;
import gcla.model.TimeRangeSelectionModel;

import gclog.model.api.TimeRange;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop window as Main starts it with a log, and the log and table views joined to the
 * element and time range selection.
 */
class MainWindowTest {
    private static boolean summaryShown;

    @BeforeAll
    static void startWithLog() throws Exception {
        Main.main(new String[]{Paths.get(MainWindowTest.class.getResource("/samples/gc-unified.log").toURI()).toString()});
        for (int i = 0; i < 600 && !summaryShown; i++) {
            Thread.sleep(100);
            summaryShown = onEdt(() -> find(MainFrame.get(), GCLogSummaryView.class) != null
                    && find(MainFrame.get(), TableSelectionPanel.class).tree.getRowCount() > 0);
        }
    }

    @Test
    void mainOpensTheLogWithItsSummaryAndTrees() throws Exception {
        assertTrue(summaryShown);
        onEdt(() -> {
            assertEquals("gc-unified.log", MainFrame.get().getTitle());
            assertTrue(find(MainFrame.get(), GraphSelectionPanel.class).tree.getRowCount() > 0);
            return null;
        });
    }

    @Test
    void logRowSelectionSelectsTheElementAndTimeSpan() throws Exception {
        onEdt(() -> {
            ViewGCLogAction.getAction().actionPerformed(null);
            GCLogView view = find(MainFrame.get(), GCLogView.class);
            // lines 45-47: the GC at 3.713s and its two safepoints
            view.table.setRowSelectionInterval(44, 46);
            assertEquals(47, GCLAElementSelectionModel.getInstance().getSelectedElement().getLogLineNumber());
            TimeRange range = GCLAContext.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class).getSelection();
            assertEquals(3713, range.getStart().getInUnits(TimeUnit.MILLISECONDS));
            assertEquals(3715, range.getEnd().getInUnits(TimeUnit.MILLISECONDS));
            return null;
        });
    }

    @Test
    void elementSelectedElsewhereSelectsItsLogRow() throws Exception {
        GCLAElementSelectionModel model = GCLAElementSelectionModel.getInstance();
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        GCLAElement gc = new GCLogRecordElement(gcLog.getRecordAtLine(58));
        // Shift+Enter: the log view opens on the selected element's line
        onEdt(() -> {
            model.setSelectedElement(gc);
            ViewGCLogAction.getAction().actionPerformed(null);
            return null;
        });
        onEdt(() -> {
            GCLogView view = find(MainFrame.get(), GCLogView.class);
            assertEquals(57, view.table.getSelectedRow());
            Rectangle visible = view.table.getVisibleRect();
            Rectangle cell = view.table.getCellRect(57, 0, false);
            assertTrue(visible.y <= cell.y && cell.y + cell.height <= visible.y + visible.height);
            assertSame(gc, model.getSelectedElement());
            // a point chosen in a chart while the log is shown
            GCLAElement old = new GCLogRecordElement(gcLog.getRecordAtLine(74));
            model.setSelectedElement(old);
            assertEquals(73, view.table.getSelectedRow());
            assertSame(old, model.getSelectedElement());
            return null;
        });
    }

    @Test
    void tableRowSelectionSelectsTheRecord() throws Exception {
        onEdt(() -> {
            find(MainFrame.get(), TableSelectionPanel.class).tree.setSelectionRow(0);
            return null;
        });
        onEdt(() -> {
            TableView view = find(MainFrame.get(), TableView.class);
            assertTrue(view.table.getRowCount() > 1);
            view.table.clearSelection();
            view.table.setRowSelectionInterval(1, 1);
            GCLAElement selected = GCLAElementSelectionModel.getInstance().getSelectedElement();
            assertSame(view.getRecordAtRow(1), ((GCLogRecordProvider) selected).getGCLogRecord());
            assertEquals(view.getTimestampForRow(1),
                    GCLAContext.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class).getSelection().getStart());
            return null;
        });
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private interface EdtCall<T> {
        T call() throws Exception;
    }

    private static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return result.get();
    }
}
