/*
 * Checks that PlotSeriesVisibilitySupport remembers hidden series by graph key. After the third
 * series is hidden in a model for key 7, a new model for key 7 built from a fresh chart starts
 * with that series hidden. The static helpers chartWithTwoDatasets and visible are also used by
 * the chart panel tests in this package.
 */
package gcla.util.jfreechart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.model.PlotSeriesVisibilityModel;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;

/**
 * Series hidden in a graph stay hidden, and only they, when the graph is shown again.
 */
class PlotSeriesVisibilitySupportTest {

    /** A plot whose first dataset holds series a and b, its second series c. */
    static JFreeChart chartWithTwoDatasets() {
        // The plot starts with no dataset and no renderer; both are set per index in the loop.
        XYPlot plot = new XYPlot(null, new NumberAxis(), new NumberAxis(), null);
        String[][] keys = {{"a", "b"}, {"c"}};
        for (int d = 0; d < keys.length; d++) {
            TimeSeriesCollection dataset = new TimeSeriesCollection();
            for (String key : keys[d]) {
                TimeSeries series = new TimeSeries(key);
                // One point per series is enough, since these tests look only at series
                // visibility.
                series.add(new FixedMillisecond(1), 1);
                dataset.addSeries(series);
            }
            plot.setDataset(d, dataset);
            // Each dataset index gets its own renderer.
            plot.setRenderer(d, new XYLineAndShapeRenderer());
        }
        return new JFreeChart(plot);
    }

    /**
     * Turns the model's series infos, in the model's order, into their visible flags; for the
     * two-dataset chart the assertions read that order as a, b, c.
     */
    static List<Boolean> visible(PlotSeriesVisibilityModel model) {
        List<Boolean> visible = new ArrayList<>();
        for (PlotSeriesVisibilityModel.SeriesInfo info : model.getSeriesInfoData()) {
            visible.add(info.isVisible());
        }
        return visible;
    }

    @Test
    void seriesHiddenInTheSecondDatasetIsTheOneHiddenWhenTheGraphIsShownAgain() {
        // The support keeps state between calls; reset stops earlier tests from affecting this
        // one.
        PlotSeriesVisibilitySupport.reset();
        PlotSeriesVisibilityModel model = PlotSeriesVisibilitySupport.createChartSeriesVisibilityModel(7, chartWithTwoDatasets());
        // Index 2 is series c, the only series of dataset 1.
        model.getSeriesInfoData().get(2).setVisible(false);
        assertEquals(List.of(true, true, false), visible(model));
        // A new chart object under the same key 7, so the hidden state has to come from the key,
        // not from the chart instance.
        PlotSeriesVisibilityModel again = PlotSeriesVisibilitySupport.createChartSeriesVisibilityModel(7, chartWithTwoDatasets());
        assertEquals(List.of(true, true, false), visible(again));
    }
}
