/*
 * Static helpers for building JFreeChart charts from graph definitions and for converting between
 * the log's time ranges and chart ranges. initTimeSeries turns each data series into a TimeSeries
 * on a shared thread pool, caches each result in its data series through a soft reference, and
 * waits until all are done. createXYGraph then wraps those series in a GCLAPlot with a
 * GCLAChartRenderer and sets the axis formatting according to the chart's role. A star-shape
 * builder and a font-size adjuster for chart panels are also provided.
 */
package gcla.util.jfreechart;

import gcla.graphs.DataSeries;
import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDefinition;

import gclog.model.api.TimeRange;
import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.lang.ref.SoftReference;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public final class JFreeChartSupport {

    private JFreeChartSupport() {
    }
    /**
     * A cached pool shared by all initTimeSeries calls; a thread is started or reused for each
     * series that has no cached result.
     */
    private static final ExecutorService RP = Executors.newCachedThreadPool();

    /**
     * Each end is converted to the given unit as a double, so fractions of a unit are kept.
     */
    public static Range toJFCRange(TimeRange timeRange, TimeUnit timeUnit) {
        final double start = timeRange.getStart().getAs(timeUnit);
        final double end = timeRange.getEnd().getAs(timeUnit);
        return new Range(start, end);
    }

    public static TimeRange fromJFCRange(Range range, TimeUnit timeUnit) {
        // The number of nanoseconds in one unit, for example 1,000,000 for milliseconds, so bounds
        // of 1.5 and 2.0 ms become 1,500,000 and 2,000,000 ns. The cast to long drops any fraction
        // of a nanosecond.
        final long nanosPerUnit = TimeUnit.NANOSECONDS.convert(1, timeUnit);
        final long start = (long) (range.getLowerBound() * nanosPerUnit);
        final long end = (long) (range.getUpperBound() * nanosPerUnit);
        return new TimeRange(start, end, TimeUnit.NANOSECONDS);
    }

    public static GCLAChart createXYGraph(GraphDefinition gd, boolean forSlider, boolean hasLegend) {
        TimeSeries[] timeSeries = initTimeSeries(gd);
        // Blocks until every series of the graph is ready, because initTimeSeries waits for its
        // workers.
        return createXYGraph(gd, timeSeries, forSlider, hasLegend);
    }

    /**
     * The order of timeSeries must match gd.getGraphData(), because each series takes its colour
     * from the data series at the same index.
     */
    public static GCLAChart createXYGraph(GraphDefinition gd, TimeSeries[] timeSeries, boolean forSlider, boolean hasLegend) {
        GCLAPlot plot = new GCLAPlot(forSlider, hasLegend);
        JFreeChart chart = new JFreeChart(gd.getCategoryName() + ": " + gd.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, hasLegend);
        // The slider flag takes precedence: forSlider gives SLIDER; otherwise a legend gives MAIN
        // and no legend gives PREVIEW.
        GCLAChartRenderer.GCLAChartRendererMode mode;
        if (forSlider) {
            mode = GCLAChartRenderer.GCLAChartRendererMode.SLIDER;
        } else {
            if (hasLegend) {
                mode = GCLAChartRenderer.GCLAChartRendererMode.MAIN;
            } else {
                mode = GCLAChartRenderer.GCLAChartRendererMode.PREVIEW;
            }
        }
        ChartFactory.getChartTheme().apply(chart);
        GCLAChartRenderer renderer = new GCLAChartRenderer(gd, mode);
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        List<DataSeries> graphData = gd.getGraphData();
        for (int idx = 0; idx < timeSeries.length; idx++) {
            TimeSeries ts = timeSeries[idx];
            dataset.addSeries(ts);
            // Empty series are painted light grey instead of their configured colour.
            renderer.setSeriesPaint(idx, ts.isEmpty() ? new Color(230, 230, 230) : graphData.get(idx).getColor());
        }
        // init builds the legend from the dataset and renderer, so it runs only after every series
        // has been added and coloured.
        plot.init(dataset, renderer);
        final GCLogRecordLabelConverter labelConverter = gd.getLabelConverter();
        // Fetched after init because init installs a new NumberAxis as the range axis.
        final NumberAxis rangeAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
        if (labelConverter != null) {
            // With a label converter, a tick falls on every whole value, and each label is the
            // converter's text for that value.
            rangeAxis.setTickUnit(new NumberTickUnit(1, new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    return toAppendTo.append(labelConverter.convert(number));
                }
            }));
        } else {
            rangeAxis.setNumberFormatOverride(new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    // Reads the tick size at format time, so the labels follow whatever unit the
                    // axis picks for the current zoom.
                    double size = rangeAxis.getTickUnit().getSize();
                    return toAppendTo.append(formatNumberForUnitSize(number, size));
                }
            });
        }
        boolean isMainChart = !forSlider && hasLegend;
        if (isMainChart) {
            // Only the main chart gets a NumberAxisEx domain axis, which replaces the axis set up
            // in init.
            chart.getXYPlot().setDomainAxis(new NumberAxisEx());
        }
        return new GCLAChart(gd, chart, isMainChart);
    }

    /**
     * Points alternate between radius r_out and radius r_in, spaced π/rays apart and starting at
     * angle, which gives 2 × rays vertices centred on the origin. For example, with rays 5 and
     * angle 0 the step is 36 degrees: outer points fall at 0, 72, 144 degrees and so on, and inner
     * points at 36, 108 degrees and so on.
     */
    public static Shape createStarShape(double r_in, double r_out, int rays, double angle) {
        Path2D path = new Path2D.Double();
        double step = Math.PI / rays;
        path.moveTo(Math.cos(angle) * r_out, Math.sin(angle) * r_out);

        for (int i = 1; i < rays + 1; i++) {
            angle += step;
            path.lineTo(Math.cos(angle) * r_in, Math.sin(angle) * r_in);
            angle += step;
            path.lineTo(Math.cos(angle) * r_out, Math.sin(angle) * r_out);
        }
        path.closePath();
        return path;
    }

    /**
     * Returns false without changing anything unless c is a ChartPanel. Legend items and axis
     * labels get fontSize, and tick labels get two points less, so 14 gives 12-point ticks.
     */
    public static boolean adjustFontSize(Component c, float fontSize) {
        if (c instanceof ChartPanel) {
            ChartPanel cp = (ChartPanel) c;
            @SuppressWarnings("unchecked")
            final JFreeChart chart = cp.getChart();
            for (Object subtitle : chart.getSubtitles()) {
                if (subtitle instanceof LegendTitle) {
                    LegendTitle t = (LegendTitle) subtitle;
                    t.setItemFont(t.getItemFont().deriveFont(fontSize));
                }
            }
            XYPlot plot = cp.getChart().getXYPlot();
            @SuppressWarnings("unchecked")
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickLabelFont(domainAxis.getTickLabelFont().deriveFont(fontSize - 2));
            domainAxis.setLabelFont(domainAxis.getLabelFont().deriveFont(fontSize));
            @SuppressWarnings("unchecked")
            ValueAxis rangeAxis = plot.getRangeAxis();
            rangeAxis.setTickLabelFont(rangeAxis.getTickLabelFont().deriveFont(fontSize - 2));
            rangeAxis.setLabelFont(rangeAxis.getLabelFont().deriveFont(fontSize));
            return true;
        }
        return false;
    }

    public static TimeSeries[] initTimeSeries(GraphDefinition gd) {
        final List<DataSeries> graphData = gd.getGraphData();
        final TimeSeries[] result = new TimeSeries[graphData.size()];
        // One count per series. Cached series and finished workers each count down once, so await
        // returns only after every slot has been handled.
        final CountDownLatch latch = new CountDownLatch(graphData.size());
        for (int idx = 0; idx < graphData.size(); idx++) {
            final int ser_idx = idx;
            final DataSeries ser = graphData.get(idx);
            @SuppressWarnings("unchecked")
            SoftReference ref = ser.getUserObjectRef();
            Object val = ref == null ? null : ref.get();
            // A TimeSeriesImpl still held by the soft reference is reused; if it was never built
            // or has been collected, a worker rebuilds it.
            if (val instanceof TimeSeriesImpl) {
                result[ser_idx] = (TimeSeriesImpl) val;
                latch.countDown();
            } else {
                RP.submit(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            GCLARecordList<GCLogRecord> data = ser.getData();
                            TimeSeriesImpl series = new TimeSeriesImpl(ser.getLabel(), data.size());
                            GCLogDataConverter converter = ser.getConverter();
                            GCLARecordList.GCLARecordsIterator<GCLogRecord> it = data.iterator();
                            while (it.hasNext()) {
                                GCLogRecord record = it.next();
                                // An aggregated value takes precedence over the converter's value;
                                // records for which both are null are left out of the series.
                                Double value = it.getAggregatedValue();
                                if (value == null) {
                                    value = converter.getValue(record);
                                }
                                if (value != null) {
                                    series.add(record, value);
                                }
                            }
                            @SuppressWarnings("unchecked")
                            SoftReference ref = new SoftReference(series);
                            // The new series is held softly, so a later call can reuse it unless
                            // memory pressure has cleared it.
                            ser.setUserObjectRef(ref);
                            result[ser_idx] = series;
                        } finally {
                            // Counting down in finally keeps the wait from hanging when a worker
                            // throws; that slot of the result array then stays null.
                            latch.countDown();
                        }
                    }
                });
            }
        }
        try {
            latch.await();
        } catch (InterruptedException ex) {
            // On interruption the error is logged, the interrupt is kept for the caller and the
            // array is returned as it stands, possibly with some slots still null.
            Logger.getLogger(JFreeChartSupport.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * A TimeSeries filled by appending directly to its internal list instead of going through
     * TimeSeries.add. The update, addOrUpdate and aged-item removal methods throw, so these paths
     * cannot change it afterwards.
     */
    private static class TimeSeriesImpl extends TimeSeries {

        @SuppressWarnings("unchecked")
        public TimeSeriesImpl(String name, int size) {
            super(name);
            super.setDescription(name);
            // Set directly so the series reports FixedMillisecond as its period class without
            // going through add.
            timePeriodClass = FixedMillisecond.class;
            ((ArrayList) data).ensureCapacity(size);
        }

        private void add(GCLogRecord record, Double value) {
            // The FixedMillisecond holds a nanosecond count rather than milliseconds, so the x
            // values are nanosecond offsets, matching the nanosecond axis bounds set in
            // GCLAPlot.init.
            long ns = (long) record.getEventTimestamp(TimeUnit.NANOSECONDS); // Use nanosecond offsets
            data.add(new TimeSeriesDataItem(new FixedMillisecond(ns), value));
        }

        @Override
        public void update(int index, Number value) {
            throw new IllegalStateException();
        }

        @Override
        public TimeSeriesDataItem addOrUpdate(TimeSeriesDataItem item) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(boolean notify) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(long latest, boolean notify) {
            throw new IllegalStateException();
        }
    }
}
