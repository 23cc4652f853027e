/*
 * Builds ChartPanelEx around the two-dataset test chart, paired with the sample log's first graph
 * definition. One test checks the Marklines menu's first item, which should stay disabled after a
 * mark is selected while the panel is out of its frame and become enabled once the panel is added
 * back. The other sends a legend click straight to the panel's chart mouse listeners and reads the
 * visibility model. GCLAContext is built once over the static context so a test can publish
 * objects into it.
 */
package gcla.util.jfreechart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.marks.MarksModel;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.PlotSeriesVisibilityModel;
import gcla.model.api.PlotDataProvider;
import gcla.util.GCLogFilesSupport;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.LegendItemEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The chart panel of a graph: its markline menu follows the selected mark while the panel is
 * shown, and a click on a legend item shows or hides that item's series.
 */
class ChartPanelExTest {
    /**
     * The legend test puts the chart's visibility model in here.
     */
    private static final InstanceContent context = new InstanceContent();
    private static GCLog gcLog;

    @BeforeAll
    static void loadLog() throws Exception {
        gcLog = GCLog.loadFrom(Collections.singletonList(GCLogFilesSupport.GCLogFile.get(
                Paths.get(ChartPanelExTest.class.getResource("/samples/gc-unified.log").toURI()))), null);
        GCLAContext.init(new ProxyLookup(Lookups.fixed(gcLog, new DisplayTimeModel(gcLog)), new AbstractLookup(context)), false);
    }

    private static GCLAChart chart(JFreeChart chart) {
        // Pairs the given chart with graph definition 0 of the sample log.
        return new GCLAChart(new PlotDataProvider(gcLog).getGraphDefinition(0), chart, false);
    }

    @Test
    void removedPanelStopsFollowingTheSelectedMarkUntilShownAgain() throws Exception {
        JFrame frame = new JFrame();
        // One-element arrays carry the menu item and the panel out of the lambda.
        JMenuItem[] showLabel = new JMenuItem[1];
        ChartPanelEx[] panel = new ChartPanelEx[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ChartPanelEx(chart(PlotSeriesVisibilitySupportTest.chartWithTwoDatasets()), true, true);
            // Scans the popup's top-level components for the menu titled Marklines and keeps its
            // first item.
            for (Component c : panel[0].getPopupMenu().getComponents()) {
                if (c instanceof JMenu && "Marklines".equals(((JMenu) c).getText())) {
                    showLabel[0] = ((JMenu) c).getItem(0);
                }
            }
            frame.add(panel[0]);
            // pack makes the panel displayable and remove detaches it again, so the selection
            // below happens while it is out of the frame.
            frame.pack();
            frame.remove(panel[0]);
            // Selects the first mark of the MarksModel in the context.
            GCLAElementSelectionModel.getInstance().setSelectedElement(GCLAContext.lookup(MarksModel.class).getMarks().first());
        });
        try {
            assertEquals("Show Label of Selected Markline", showLabel[0].getText());
            // Still disabled, so the detached panel did not react to the selection.
            assertFalse(showLabel[0].isEnabled());
            SwingUtilities.invokeAndWait(() -> frame.add(panel[0]));
            // Checked right after the add with no polling, so adding the panel must bring the item
            // up to date at once.
            assertTrue(showLabel[0].isEnabled());
        } finally {
            // Clears the global selection and disposes the frame even when an assertion fails, so
            // neither leaks into other tests.
            SwingUtilities.invokeAndWait(() -> {
                GCLAElementSelectionModel.getInstance().clearSelection();
                frame.dispose();
            });
        }
    }

    @Test
    void legendClickTogglesTheClickedSeriesOfTheSecondDataset() throws Exception {
        JFreeChart jfc = PlotSeriesVisibilitySupportTest.chartWithTwoDatasets();
        GCLAChart chart = chart(jfc);
        PlotSeriesVisibilityModel model = chart.getLookup().lookup(PlotSeriesVisibilityModel.class);
        // Published in the shared context before the panel is built.
        context.set(List.of(model), null);
        SwingUtilities.invokeAndWait(() -> {
            ChartPanelEx panel = new ChartPanelEx(chart, true, true);
            // The entity names dataset 1 and series c, the second dataset's only series, which is
            // index 2 in the flat order a, b, c.
            LegendItemEntity entity = new LegendItemEntity(new Rectangle(1, 1));
            entity.setDataset(jfc.getXYPlot().getDataset(1));
            entity.setSeriesKey("c");
            // A single left click; the entity, not the position, tells the listeners what was
            // clicked.
            MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
            // Every registered chart mouse listener is called directly, with no hit testing
            // involved.
            for (EventListener l : panel.getListeners(ChartMouseListener.class)) {
                ((ChartMouseListener) l).chartMouseClicked(new ChartMouseEvent(jfc, click, entity));
            }
        });
        // Only series c is hidden and a and b keep their state, so the click must be mapped across
        // datasets to flat index 2.
        assertEquals(List.of(true, true, false), PlotSeriesVisibilitySupportTest.visible(model));
    }
}
