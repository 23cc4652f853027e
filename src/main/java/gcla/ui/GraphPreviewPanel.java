/*
 * Shows a small, unlabelled chart of one graph and paints the application's selected time range
 * over it. The overlay is two red vertical lines with a faint fill between them. It is drawn in
 * paint after the chart itself, by mapping the selection timestamps onto the chart's domain axis.
 * A chart progress listener and a listener on the selection models trigger repaints, so the
 * overlay follows both chart redraws and selection changes. Listeners on the shared models are
 * held only while the panel is displayed.
 */
package gcla.ui;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.model.api.PlotDataProvider;
import gcla.util.jfreechart.ChartPanelEx;
import gcla.util.jfreechart.GCLAChart;
import gcla.util.jfreechart.JFreeChartSupport;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

/**
 * Small preview panel with a graph that marks the selected time range.
 *
 */
public final class GraphPreviewPanel extends JPanel implements Lookup.Provider {

    private final Lookup lookup;
    private final ChartPanelEx chartPanel;

    private final TimeRangeSelectionModel.SelectedTimeRangeModel timeRangeSelectionModel;
    private final TimeRangeSelectionListener timeRangeSelectionListener;

    public GraphPreviewPanel(GraphDefinition gd) {
        super();
        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(100, 100));
        this.setPreferredSize(new Dimension(100, 100));

        // With no definition given, it falls back to the graph definition in the context, then to
        // the first graph of the plot data provider.
        if (gd == null) {
            gd = GCLAContext.lookup(GraphDefinition.class);

            if (gd == null) {
                PlotDataProvider pdp = GCLAContext.lookup(PlotDataProvider.class);
                gd = pdp.getGraphDefinition(0);
            }
        }

        GCLAChart chart = JFreeChartSupport.createXYGraph(gd, false, false);
        chart.setTitle(null);
        chart.setRangeAxisLabel(null);
        chart.setDomainAxisLabel(null);

        // Repaints the panel once the chart finishes drawing, so the selection overlay is drawn
        // again on top of the new chart image.
        chart.getChart().addProgressListener(new ChartProgressListener() {

            public void chartProgress(ChartProgressEvent event) {
                if (ChartProgressEvent.DRAWING_FINISHED == event.getType()) {
                    GraphPreviewPanel.this.repaint();
                }
            }
        });

        chartPanel = new ChartPanelEx(chart, false, false);

        // Combines the chart's lookup and the chart panel's lookup for getLookup.
        lookup = new ProxyLookup(chart.getLookup(), chartPanel.getLookup());

        timeRangeSelectionModel = GCLAContext.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class);
        timeRangeSelectionListener = new TimeRangeSelectionListener();
        this.add(chartPanel);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timeRangeSelectionModel.addChangeListener(timeRangeSelectionListener);
        // The same listener also reacts to element selection changes.
        GCLAElementSelectionModel.getInstance().addChangeListener(timeRangeSelectionListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        timeRangeSelectionModel.removeChangeListener(timeRangeSelectionListener);
        GCLAElementSelectionModel.getInstance().removeChangeListener(timeRangeSelectionListener);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        TimeRange selectedTimeRange = timeRangeSelectionModel.getSelection();

        // With no selection, only the chart is painted and no overlay is drawn.
        if (selectedTimeRange == null) {
            return;
        }

        if (this.chartPanel == null) {
            return;
        }

        // Works on a copy of the graphics, so the transform, clip and composite set below do not
        // affect other painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();

        Rectangle2D screenDataArea = chartPanel.getScreenDataArea();

        // The data area is in chart panel coordinates, so drawing is shifted by the chart panel's
        // position within this panel. The clip then stops lines for times outside the visible axis
        // range from being drawn.
        AffineTransform translate = AffineTransform.getTranslateInstance(chartPanel.getX(), chartPanel.getY());
        g2.transform(translate);
        g2.setClip(screenDataArea);

        JFreeChart chart = chartPanel.getChart();

        if (chart != null) {
            ValueAxis axis = chart.getXYPlot().getDomainAxis();

            double s = axis.getLowerBound();
            double e = axis.getUpperBound();

            double gx = screenDataArea.getX();
            double gw = screenDataArea.getWidth();

            Timestamp start = selectedTimeRange.getStart();
            Timestamp end = selectedTimeRange.getEnd();

            // Maps nanoseconds to pixels linearly as x = gw * (t - s) / (e - s) + gx. For example,
            // with an axis of 0..1000 ns and a data area at x 10 with width 200, a start of 250 ns
            // gives 200 * 250 / 1000 + 10 = 60. A missing timestamp puts its line at x 0.
            double x1 = start == null ? 0 : gw * (start.getAs(TimeUnit.NANOSECONDS) - s) / (e - s) + gx;
            double x2 = end == null ? 0 : gw * (end.getAs(TimeUnit.NANOSECONDS) - s) / (e - s) + gx;

            g2.setColor(Color.red);
            // The boundary lines are drawn at 50% opacity, then the span between them is filled at
            // 5% so the chart underneath stays readable.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.draw(new Line2D.Double(x1, screenDataArea.getY(), x1, screenDataArea.getY() + screenDataArea.getHeight()));
            g2.draw(new Line2D.Double(x2, screenDataArea.getY(), x2, screenDataArea.getY() + screenDataArea.getHeight()));

            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f));
            g2.fill(new Rectangle2D.Double(x1, screenDataArea.getY(), x2 - x1, screenDataArea.getHeight()));
        }

        g2.dispose();
    }

    public Lookup getLookup() {
        return lookup;
    }

    private final class TimeRangeSelectionListener implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            // Fires a chart change, which redraws the chart and, through the progress listener,
            // the overlay; it also repaints directly.
            GraphPreviewPanel.this.chartPanel.getChart().fireChartChanged();
            GraphPreviewPanel.this.repaint();
        }
    }
}
