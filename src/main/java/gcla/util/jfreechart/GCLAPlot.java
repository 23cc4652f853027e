/*
 * An XY plot for GC log charts whose setup depends on two flags: whether it backs a range slider
 * and whether it shows a legend. init must be called once after construction, with the dataset and
 * renderer, to install the axes, colours and legend snapshot. createXYGraph in JFreeChartSupport
 * does this. When the renderer is a GCLAChartRenderer, render hands the whole dataset to its
 * drawAllSeries instead of using JFreeChart's per-item loop; any other renderer gets the standard
 * XYPlot drawing. Setting the TRACE_RENDERING system property to true prints timing and entity
 * counts for each render pass.
 */
package gcla.util.jfreechart;

import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public final class GCLAPlot extends XYPlot {

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the system
     * property equals "true" (case ignored), and later changes to the property have no effect.
     */
    private static final boolean TRACE_RENDERING = Boolean.getBoolean("TRACE_RENDERING");
    private final boolean forSlider;
    private final boolean hasLegend;

    public GCLAPlot(boolean forSlider, boolean hasLegend) {
        this.forSlider = forSlider;
        this.hasLegend = hasLegend;
    }

    /**
     * The dataset and renderer are set first because the legend items taken below are built from
     * them.
     */
    void init(TimeSeriesCollection dataset, GCLAChartRenderer renderer) {
        setBackgroundPaint(Color.white);
        setDataset(dataset);
        setRenderer(renderer);
        // May be null when no visible-range model is registered; the domain axis then keeps its
        // automatic range.
        TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        NumberAxis rangeAxis = new NumberAxis(renderer.getYLabel());
        ValueAxis domainAxis = new NumberAxis(renderer.getXLabel());
        // Zero margins keep the data flush with the plot edges, so the axis bounds match the
        // selected time range exactly.
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);
        // Set visible range to the selected range on startup
        if (visibleTimeRangeModel != null) {
            // The bounds are in nanoseconds because the series store nanosecond offsets as their x
            // values.
            domainAxis.setLowerBound(visibleTimeRangeModel.getMinimum(TimeUnit.NANOSECONDS));
            domainAxis.setUpperBound(visibleTimeRangeModel.getMaximum(TimeUnit.NANOSECONDS));
        }
        if (forSlider) {
            setRangeGridlinesVisible(false);
            setDomainGridlinesVisible(false);
            setInsets(RectangleInsets.ZERO_INSETS);
            setAxisOffset(RectangleInsets.ZERO_INSETS);
            setOutlineVisible(false);
            rangeAxis.setVisible(false);
            domainAxis.setVisible(false);
        } else {
            setRangeGridlinePaint(Color.gray);
            setDomainGridlinePaint(Color.gray);
            setNoDataMessage("No Data");
            setNoDataMessagePaint(Color.LIGHT_GRAY);
            setNoDataMessageFont(new Font("Arial", Font.PLAIN, 50));
        }
        if (hasLegend) {
            // Takes a snapshot of the items at this moment, so later changes to the series do not
            // update this fixed legend.
            setFixedLegendItems(getLegendItems());
        }
        setDomainAxis(domainAxis);
        setRangeAxis(rangeAxis);
    }

    @Override
    public boolean render(Graphics2D g2, Rectangle2D dataArea, int index, PlotRenderingInfo info, CrosshairState crosshairState) {
        long start_time = TRACE_RENDERING ? System.currentTimeMillis() : -1;
        if (TRACE_RENDERING) {
            System.out.println(start_time + ": STARTED RENDERING");
        }
        XYDataset dataset = getDataset(index);
        // Returning false tells XYPlot that nothing was drawn for this index, which lets it show
        // the no-data message.
        if (DatasetUtils.isEmptyOrNull(dataset)) {
            return false;
        }
        
        XYItemRenderer itemRenderer = getRenderer();
        if (!(itemRenderer instanceof GCLAChartRenderer)) {
            return super.render(g2, dataArea, index, info, crosshairState);
        }
        
        GCLAChartRenderer renderer = (GCLAChartRenderer) itemRenderer;
        ValueAxis xAxis = getDomainAxisForDataset(index);
        ValueAxis yAxis = getRangeAxisForDataset(index);
        renderer.drawAllSeries(g2, dataArea, this, dataset, xAxis, yAxis, info);
        
        if (TRACE_RENDERING) {
            long end_time = System.currentTimeMillis();
            System.out.println(end_time + ": RENDERING DONE in " + (end_time - start_time) + " ms.");
            if (info != null) {
                EntityCollection entityCollection = info.getOwner().getEntityCollection();
                System.out.println(entityCollection.getEntityCount() + " entities added");
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GCLAPlot)) {
            return false;
        }
        final GCLAPlot that = (GCLAPlot) obj;
        if (this.forSlider != that.forSlider || this.hasLegend != that.hasLegend) {
            return false;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Both flags are mixed in with the multiplier 47 on top of the XYPlot hash.
        hash = 47 * hash + (this.forSlider ? 1 : 0);
        hash = 47 * hash + (this.hasLegend ? 1 : 0);
        return hash;
    }

}
