/*
 * Starts the program once with the unified sample log and drives the shared window from each test
 * through Edt. All tests use the same MainFrame and the same selection models, so a selection left
 * by one test is still in place for the next. For that reason, tests that need the log view first
 * run ViewGCLogAction. The checks cover log and table row selection feeding the element and time
 * range selection, selection flowing back into the log view, and a graph chosen in the tree, its
 * plotted values, re-adding it to the window, and its favourite star.
 */
package gcla.ui;

import static gcla.ui.Edt.await;
import static gcla.ui.Edt.find;
import static gcla.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.Main;
import gcla.api.GCLAConfig;
import gcla.actions.ItemSelectionActions;
import gcla.actions.ViewGCLogAction;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;
import gcla.model.GCLogRecordProvider;
import gcla.model.GraphsSelectorModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.util.jfreechart.ChartPanelEx;

import gclog.model.api.TimeRange;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop window as Main starts it with a log: the log and table views joined to the element
 * and time range selection, and a graph chosen in the graph tree.
 */
class MainWindowTest {

    @BeforeAll
    static void startWithLog() throws Exception {
        // no favourite graphs, the graph tree in "All" mode
        Files.deleteIfExists(GCLAConfig.getConfigDir().resolve("gcla.properties"));
        Main.main(new String[]{Paths.get(MainWindowTest.class.getResource("/samples/gc-unified.log").toURI()).toString()});
        // The ternary turns false into null, so await keeps polling until the summary view exists
        // and the table tree has rows.
        await(() -> find(MainFrame.get(), GCLogSummaryView.class) != null
                && find(MainFrame.get(), TableSelectionPanel.class).tree.getRowCount() > 0 ? true : null);
    }

    @Test
    void mainOpensTheLogWithItsSummaryAndTrees() throws Exception {
        onEdt(() -> {
            // The window title is the file name of the opened log.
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
    void nextButtonBuiltWhileTheSelectionHasANextItemIsEnabled() throws Exception {
        onEdt(() -> {
            ViewGCLogAction.getAction().actionPerformed(null);
            find(MainFrame.get(), GCLogView.class).table.setRowSelectionInterval(57, 57);
            assertTrue(ItemSelectionActions.NEXT.isEnabled());
            // Both the action and the toolbar button built from it must report enabled.
            assertTrue(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.NEXT).isEnabled());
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
        // The second onEdt call runs after anything the first one queued with invokeLater, so the
        // view has had time to react before these checks.
        onEdt(() -> {
            GCLogView view = find(MainFrame.get(), GCLogView.class);
            assertEquals(57, view.table.getSelectedRow());
            Rectangle visible = view.table.getVisibleRect();
            Rectangle cell = view.table.getCellRect(57, 0, false);
            // The selected row's cell lies inside the visible part of the table vertically, so the
            // table scrolled the row into view.
            assertTrue(visible.y <= cell.y && cell.y + cell.height <= visible.y + visible.height);
            // The same instance stays selected; it is not replaced by an element built from the
            // table row.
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
            // Selecting the first row of the table tree brings up a TableView, which the next
            // onEdt call looks for.
            find(MainFrame.get(), TableSelectionPanel.class).tree.setSelectionRow(0);
            return null;
        });
        onEdt(() -> {
            TableView view = find(MainFrame.get(), TableView.class);
            // At least two rows are needed because row 1 is used below.
            assertTrue(view.table.getRowCount() > 1);
            // Clearing first means setting row 1 changes the selection even if row 1 was already
            // selected.
            view.table.clearSelection();
            view.table.setRowSelectionInterval(1, 1);
            GCLAElement selected = GCLAElementSelectionModel.getInstance().getSelectedElement();
            assertSame(view.getRecordAtRow(1), ((GCLogRecordProvider) selected).getGCLogRecord());
            assertEquals(view.getTimestampForRow(1),
                    GCLAContext.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class).getSelection().getStart());
            return null;
        });
    }

    @Test
    void chosenGraphShowsTheLogsValuesAndItsStarMakesItAFavorite() throws Exception {
        // A path of length 3 is root, category and graph. The loop returns true once it has
        // selected GC > GC Duration, and null while the tree lacks that row, so await keeps
        // trying.
        await(() -> {
            JTree tree = find(MainFrame.get(), GraphSelectionPanel.class).tree;
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                if (path.getPathCount() == 3 && "GC".equals(path.getPathComponent(1).toString())
                        && "GC Duration".equals(path.getLastPathComponent().toString())) {
                    tree.setSelectionPath(path);
                    return true;
                }
            }
            return null;
        });
        ChartPanelEx chartPanel = await(() -> {
            GraphPanel graph = find(MainFrame.get(), GraphPanel.class);
            ChartPanelEx chart = graph == null ? null : find(graph, ChartPanelEx.class);
            // The chart title is the category and the graph name joined by ": ".
            return chart != null && "GC: GC Duration".equals(chart.getChart().getTitle().getText()) ? chart : null;
        });
        // the New GCs at 3.712s, 15.380s, 45.200s and the Old GC at 30.900s
        XYDataset data = chartPanel.getChart().getXYPlot().getDataset();
        assertEquals(2, data.getSeriesCount());
        assertEquals("New GC Duration", data.getSeriesKey(0));
        assertEquals(3, data.getItemCount(0));
        assertEquals(0.212, data.getYValue(0, 0), 1e-9);
        assertEquals(0.180, data.getYValue(0, 1), 1e-9);
        assertEquals(0.200, data.getYValue(0, 2), 1e-9);
        assertEquals("Old GC Duration", data.getSeriesKey(1));
        assertEquals(1, data.getItemCount(1));
        assertEquals(0.800, data.getYValue(1, 0), 1e-9);
        // The Old GC at 30.900 s is plotted at x = 30.900e9, so x values are in nanoseconds, and
        // the tolerance of 1e6 is one millisecond.
        assertEquals(30.900e9, data.getXValue(1, 0), 1e6);

        // the graph taken out of the window and put back: its slider shows the visible time range again
        onEdt(() -> {
            GraphPanel graph = find(MainFrame.get(), GraphPanel.class);
            // Setting null and then the same panel takes the graph out of the window and puts it
            // back.
            MainFrame.get().setContentPanel(null);
            MainFrame.get().setContentPanel(graph);
            // The slider must share the very model instance held in GCLAContext, not a copy.
            assertSame(GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class), find(graph, RangeSlider.class).getModel());
            return null;
        });

        // the chart's star, then the Favorite Graphs view of the tree
        onEdt(() -> {
            // The first toggle button found inside the chart panel is the star.
            find(chartPanel, JToggleButton.class).doClick();
            GraphsSelectorModel.favoriteGraphs.actionPerformed(null);
            return null;
        });
        await(() -> {
            JTree tree = find(MainFrame.get(), GraphSelectionPanel.class).tree;
            // Only the starred graph is left in the Favorite Graphs view of the tree.
            return tree.getRowCount() == 1 && "GC Duration".equals(tree.getPathForRow(0).getLastPathComponent().toString()) ? true : null;
        });
    }
}
