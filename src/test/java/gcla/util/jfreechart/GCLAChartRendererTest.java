/*
 * Draws a four-point series with a GCLAChartRenderer into a 600 by 400 image and collects the item
 * indexes of the XY entities produced. The renderer needs a graph definition, so the test takes
 * the first one from the sample log whose first data list has at least four entries. Points 1 and
 * 2 have the same value and differ by one on the x axis, so they fall on one pixel. Only point 1
 * of that pair should get an entity, which gives items 0, 1 and 3.
 */
package gcla.util.jfreechart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.graphs.GraphDefinition;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.util.GCLogFilesSupport;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;
import org.openide.util.lookup.Lookups;

/**
 * Points drawn by the chart renderer get an entity (a tooltip and a click target) unless they
 * fall on the pixel of the point before and close to it.
 */
class GCLAChartRendererTest {

    @Test
    void pointOnThePixelOfThePointBeforeWithTheSameValueGetsNoEntity() throws Exception {
        GCLog gcLog = GCLog.loadFrom(Collections.singletonList(GCLogFilesSupport.GCLogFile.get(
                Paths.get(GCLAChartRendererTest.class.getResource("/samples/gc-unified.log").toURI()))), null);
        // The context must hold the log and its display time model before graph definitions are
        // built and drawn.
        GCLAContext.init(Lookups.fixed(gcLog, new DisplayTimeModel(gcLog)), false);
        PlotDataProvider graphs = new PlotDataProvider(gcLog);
        GraphDefinition gd = null;
        // Stops at the first index whose first data list has four or more entries.
        for (int i = 0; gd == null; i++) {
            GraphDefinition candidate = graphs.getGraphDefinition(i);
            gd = candidate.getGraphData().get(0).getData().size() >= 4 ? candidate : null;
        }
        // items 1 and 2 are one nanosecond apart, so on the same pixel, with the same value
        TimeSeries series = new TimeSeries("s");
        series.add(new FixedMillisecond(0), 10);
        series.add(new FixedMillisecond(500_000_000), 50);
        series.add(new FixedMillisecond(500_000_001), 50);
        series.add(new FixedMillisecond(900_000_000), 10);
        GCLAPlot plot = new GCLAPlot(false, false);
        plot.init(new TimeSeriesCollection(series), new GCLAChartRenderer(gd, GCLAChartRenderer.GCLAChartRendererMode.MAIN));
        // The range spans 1.1 billion x units over at most 600 pixels, at least about 1.8 million
        // per pixel. A step of one never reaches the next pixel, while points 0 and 1, 500 million
        // apart, lie about 270 pixels apart.
        plot.getDomainAxis().setRange(-100_000_000, 1_000_000_000);
        ChartRenderingInfo info = new ChartRenderingInfo();
        // draw fills info's entity collection as it paints; the image itself is thrown away.
        new JFreeChart(null, null, plot, false).draw(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics(),
                new Rectangle(600, 400), info);
        List<Integer> items = new ArrayList<>();
        for (Object entity : info.getEntityCollection().getEntities()) {
            // Other entity types in the collection are skipped; only XY item entities count.
            if (entity instanceof XYItemEntity) {
                items.add(((XYItemEntity) entity).getItem());
            }
        }
        // Sorted so the check does not depend on the order in which entities were added.
        Collections.sort(items);
        assertEquals(List.of(0, 1, 3), items);
    }
}
