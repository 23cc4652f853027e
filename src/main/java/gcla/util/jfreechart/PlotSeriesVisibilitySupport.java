/*
 * Keeps per-graph series visibility flags in a static map keyed by graph ID, so hidden series stay
 * hidden when a new chart is built for the same ID. A model is built from the chart's legend
 * items: it fetches or creates the graph's flag array and wraps each legend item with its
 * renderer, applying the stored flag immediately. Changing visibility updates both the renderer
 * and the flag array, and all access to the map is synchronized on the map itself. reset empties
 * the map, so later models start with every series visible.
 */
package gcla.util.jfreechart;

import gcla.model.PlotSeriesVisibilityModel;
import gcla.model.support.SimpleGCLAModel;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Implements a persistent {@link PlotSeriesVisibilityModel}.
 */
public final class PlotSeriesVisibilitySupport {

    // Kind of hacky - but seems to be the best way for now.
    private static final Map<Integer, boolean[]> map = new HashMap<Integer, boolean[]>();
    
    private PlotSeriesVisibilitySupport() {}

    public static PlotSeriesVisibilityModel createChartSeriesVisibilityModel(Integer graphID, JFreeChart chart) {
        return new PlotSeriesVisibilityModelImpl(graphID, chart);
    }

    public static void reset() {
        synchronized (map) {
            map.clear();
        }    
    }
    
    /** Handles the persistence of the visibility flags (hacky) */
    private static class PlotSeriesVisibilityModelImpl extends SimpleGCLAModel 
            implements PlotSeriesVisibilityModel {

        private final List<SeriesInfo> data;
        private final Integer graphID;
        private final JFreeChart chart;
        
        /**
         * graphID is assigned before initData because each SeriesInfoImpl constructor reads the
         * map entry for it.
         */
        private PlotSeriesVisibilityModelImpl(Integer graphID, JFreeChart chart) {
            this.graphID = graphID;
            this.data = initData(chart);
            this.chart = chart;
        }

        @Override
        public List<SeriesInfo> getSeriesInfoData() {
            return data;
        }

        /**
         * The chart must have an XYPlot. The flag array is indexed by legend position, so stored
         * flags only line up with series while the legend order matches the order at the time the
         * array was created.
         */
        private List<SeriesInfo> initData(JFreeChart chart) {
            LegendItemCollection legendItems = chart.getPlot().getLegendItems();
            List<SeriesInfo> info = new ArrayList<SeriesInfo>();

            // Get and setup the visibility status for the series ...
            boolean[] vdata; 
            synchronized (map) {
                vdata = map.get(graphID);

                // By default - all series are visible ...
                if (vdata == null) {
                    // A new array is sized to the current legend item count and filled with true.
                    vdata = new boolean[legendItems.getItemCount()];
                    Arrays.fill(vdata, true);
                    map.put(graphID, vdata);
                }
            }

            Iterator<LegendItem> it = legendItems.iterator();
            org.jfree.chart.plot.XYPlot plot = (XYPlot) chart.getPlot();
            int idx = 0;
            while (it.hasNext()) {
                LegendItem i = it.next();
                // The renderer is looked up by the item's dataset index, so each series is toggled
                // on the renderer that actually draws it.
                XYItemRenderer r = plot.getRenderer(i.getDatasetIndex());
                info.add(new SeriesInfoImpl(i, r, vdata[idx], idx++));
            }
            return info;
        }

        @Override
        public void showAll(boolean show) {
            boolean changed = false;
            for (SeriesInfo info : data) {
                // Per-series notification is suppressed here; one chart change and one model
                // change are fired at the end, and only if at least one series actually changed.
                changed |= ((SeriesInfoImpl) info).setVisible(show, false);                
            }
            if (changed) {
                // Causes repaint
                chart.fireChartChanged();

                fireChange();
            }
        }

        private final class SeriesInfoImpl implements SeriesInfo {

            private final LegendItem item;
            private final XYItemRenderer renderer;
            private final int legendIndex;

            /**
             * Applying the stored flag without notifying makes the renderer match the persisted
             * state before any listener is attached.
             */
            public SeriesInfoImpl(LegendItem i, XYItemRenderer r, boolean init, int legendIndex) {
                this.item = i;
                this.renderer = r;
                this.legendIndex = legendIndex;
                setVisible(init, false);
            }

            @Override
            public String getLabel() {
                return item.getLabel();
            }

            @Override
            public boolean isVisible() {
                return hasData() && renderer.isSeriesVisible(item.getSeriesIndex());
            }

            /**
             * Only series in a TimeSeriesCollection can count as having data; any other dataset is
             * treated as empty and is therefore never visible.
             */
            @Override
            public boolean hasData() {
                Dataset dataset = item.getDataset();
                if (dataset instanceof TimeSeriesCollection) {
                    TimeSeriesCollection c = (TimeSeriesCollection) dataset;
                    TimeSeries s = c.getSeries(item.getSeriesIndex());
                    return !s.isEmpty();
                }
                return false;
            }
            
            @Override
            public void setVisible(boolean visible) { setVisible(visible, true); }
            
            /**
             * Returns true when the renderer's flag was changed or the series has no data, and
             * returns false without firing when the renderer already shows the requested state. A
             * series without data is forced hidden with a very light label whatever was requested,
             * and its stored flag is left untouched.
             */
            private boolean setVisible(boolean visible, boolean notify) {
                if (hasData()) {
                    synchronized (map) {
                        boolean[] vdata = map.get(graphID);
                        vdata[legendIndex] = visible;
                    }

                    Boolean current = renderer.getSeriesVisible(item.getSeriesIndex());
                    // A null renderer flag counts as unset, so the first call always writes it.
                    if (current == null || current.booleanValue() != visible) {
                        renderer.setSeriesVisible(item.getSeriesIndex(), Boolean.valueOf(visible), notify);
                        item.setLabelPaint(visible ? Color.BLACK : new Color(150, 150, 150));                        
                    } else {
                        return false;
                    }
                } else {
                    renderer.setSeriesVisible(item.getSeriesIndex(), Boolean.valueOf(false), notify);                
                    item.setLabelPaint(new Color(230, 230, 230));                        
                }

                if (notify) {
                    fireChange();
                }
                
                return true;
            }

            @Override
            public Paint getPaint() {
                return renderer.getSeriesPaint(item.getSeriesIndex());            
            }
        }       
    }    
}
