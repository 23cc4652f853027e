/*
 * Shows one graph as a large chart with a range slider below it, and keeps the chart axes in step
 * with shared application models in both directions. Changes to the shared visible time range and
 * to the per-graph value range move the chart axes. Zooming or panning the chart writes the axes
 * back into those models, and a flag stops the time range write from echoing back into the chart.
 * Listeners are attached only while the panel is in a displayed hierarchy, through addNotify and
 * removeNotify, so a hidden panel neither reacts to the shared models nor stays registered with
 * them.
 */
package gcla.ui;

import gcla.actions.Saveable;
import gcla.graphs.GraphDefinition;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.model.VisibleValueRangeModel;
import gcla.util.jfreechart.ChartPanelEx;
import gcla.util.jfreechart.GCLAChart;
import gcla.util.jfreechart.JFreeChartSupport;

import gclog.model.api.TimeRange;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeries;
import org.openide.util.lookup.ProxyLookup;

/**
 * Main panel with a graph.
 *
 */
public final class GraphPanel extends ContentPanel {

    /**
     * Receives changes from the main chart's domain and range axes and publishes them to the
     * shared time and value range models.
     */
    private final GraphListener graphListener = new GraphListener();

    private final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
    private final TimeSelectionListener timeSelectionListener = new TimeSelectionListener();

    private final VisibleValueRangeModel visibleValueRangeModel = GCLAContext.lookup(VisibleValueRangeModel.class);
    private final ValueRangeSelectionListener visibleValueRangeListener = new ValueRangeSelectionListener();

    /**
     * Final, so it must be set in the constructor, but it is only registered later from addNotify.
     */
    private final SelectionListener selectionListener;

    private ChartPanelEx chartPanel;
    private RangeSlider rangeSlider;

    /**
     * Set while this panel itself updates the visible time range, so the
     * resulting change event is ignored.
     */
    private boolean visibleRangeChangedBySelf = false;
    /**
     * Both charts are built over the same TimeSeries array in create, so the slider chart plots
     * the same data as the main chart.
     */
    private final GCLAChart mainChart;
    private final GCLAChart sliderChart;

    /**
     * Builds one TimeSeries array from the definition and hands it to both charts. The main chart
     * fills the centre and the slider chart is drawn inside the range slider.
     */
    public static GraphPanel create(GraphDefinition graphDefinition) {
        TimeSeries[] series = JFreeChartSupport.initTimeSeries(graphDefinition);
        GCLAChart mainChart = JFreeChartSupport.createXYGraph(graphDefinition, series, false, true);
        GCLAChart sliderChart = JFreeChartSupport.createXYGraph(graphDefinition, series, true, false);

        return new GraphPanel(mainChart, sliderChart);
    }

    private GraphPanel(GCLAChart mainChart, GCLAChart sliderChart) {
        // The panel's lookup proxies the main chart's lookup.
        super(new ProxyLookup(mainChart.getLookup()));
        this.mainChart = mainChart;
        this.sliderChart = sliderChart;

        setLayout(new BorderLayout());

        addCharts();

        selectionListener = new SelectionListener(mainChart);
    }

    private void addCharts() {
        chartPanel = new ChartPanelEx(mainChart, true, true);
        // The slider is bound to the same visible time range model that TimeSelectionListener
        // reads from.
        rangeSlider = new RangeSlider(sliderChart, (BoundedRangeModel) visibleTimeRangeModel);

        // apply the current visible time range to the chart
        timeSelectionListener.stateChanged(null);

        add(chartPanel, BorderLayout.CENTER);
        add(rangeSlider, BorderLayout.SOUTH);

        // Registers a Saveable in the panel's content, and its save delegates to the chart panel's
        // Save As.
        ic.add(new Saveable() {
            public void save() throws IOException {
                chartPanel.doSaveAs();
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        installListeners();
    }

    @Override
    public void removeNotify() {
        uninstallListeners();
        super.removeNotify();
    }

    private void installListeners() {
        // Rebinds the slider to the shared model, replacing the detached model set in
        // uninstallListeners.
        rangeSlider.setModel((BoundedRangeModel) visibleTimeRangeModel);
        visibleTimeRangeModel.addChangeListener(timeSelectionListener);
        visibleValueRangeModel.addChangeListener(visibleValueRangeListener);
        GCLAElementSelectionModel.getInstance().addChangeListener(selectionListener);
        XYPlot plot = mainChart.getChart().getXYPlot();

        plot.getDomainAxis().addChangeListener(graphListener);
        plot.getRangeAxis().addChangeListener(graphListener);

        // Applies any stored value range now, because a range stored while the panel was hidden
        // produced no event here.
        visibleValueRangeListener.stateChanged(null);
    }

    private void uninstallListeners() {
        // Gives the slider a private default model, so it no longer reads or writes the shared
        // visible time range while the panel is hidden.
        rangeSlider.setModel(new DefaultBoundedRangeModel());

        visibleTimeRangeModel.removeChangeListener(timeSelectionListener);
        visibleValueRangeModel.removeChangeListener(visibleValueRangeListener);
        GCLAElementSelectionModel.getInstance().removeChangeListener(selectionListener);

        XYPlot plot = mainChart.getChart().getXYPlot();
        plot.getDomainAxis().removeChangeListener(graphListener);
        plot.getRangeAxis().removeChangeListener(graphListener);
    }

    private class ValueRangeSelectionListener implements ChangeListener {

        /**
         * Looks up the value range stored under this graph's ID. Null means nothing is stored, and
         * the range axis keeps its current range.
         */
        public void stateChanged(ChangeEvent e) {
            Range range = visibleValueRangeModel.getVisibleValueRange(mainChart.getGraphDefinition().getID());

            if (range != null) {
                mainChart.getChart().getXYPlot().getRangeAxis().setRange(range);
            }
        }
    }

    private class TimeSelectionListener implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            // Skips events caused by GraphListener writing the axis range back, which would
            // otherwise set the same range on the axis and fire another axis change.
            if (visibleRangeChangedBySelf) {
                return;
            }

            TimeRange selection = visibleTimeRangeModel.getSelection();

            // Only selections longer than 10 ms are applied. For example, a 5 ms selection leaves
            // the domain axis unchanged, but the panel still revalidates and repaints.
            if (selection.length(TimeUnit.MILLISECONDS) > 10) {
                // The domain axis works in nanoseconds, so the selection is converted to a
                // nanosecond range.
                Range range = JFreeChartSupport.toJFCRange(selection, TimeUnit.NANOSECONDS);

                JFreeChart chart = chartPanel.getChart();

                if (chart != null) {
                    chart.getXYPlot().getDomainAxis().setRange(range);
                }
            }

            GraphPanel.this.revalidate();
            GraphPanel.this.repaint();
        }
    }

    private class GraphListener implements AxisChangeListener {

        public void axisChanged(AxisChangeEvent ace) {
            JFreeChart chart = chartPanel.getChart();

            if (chart != null) {
                Range xrange = chart.getXYPlot().getDomainAxis().getRange();
                TimeRange timeRange = JFreeChartSupport.fromJFCRange(xrange, TimeUnit.NANOSECONDS);

                // The flag is reset in finally, so an exception from setSelection cannot leave
                // later selection events ignored.
                try {
                    visibleRangeChangedBySelf = true;
                    visibleTimeRangeModel.setSelection(timeRange);
                } finally {
                    visibleRangeChangedBySelf = false;
                }

                Range yrange = chart.getXYPlot().getRangeAxis().getRange();
                // The value range is stored per graph ID, so each graph keeps its own vertical
                // zoom.
                visibleValueRangeModel.setVisibleValueRange(mainChart.getGraphDefinition().getID(), yrange);
            }
        }
    }

    private static class SelectionListener implements ChangeListener {

        private final GCLAChart mainChart;

        public SelectionListener(GCLAChart mainChart) {
            this.mainChart = mainChart;
        }

        public void stateChanged(ChangeEvent e) {
            // Redraws the main chart whenever the element selection changes.
            mainChart.getChart().fireChartChanged();
        }
    }
}
