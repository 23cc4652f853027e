/*
 * Draws each visible series as a connected line with a dot per data point, and overlays the
 * selected element, its phases and the visible marks. drawAllSeries calls drawSingleSeries once
 * per series and draws the selected series last. drawSingleSeries builds the line in chunks of at
 * most PATH_LIMIT points and records dot positions in the shared entityInfoList, which
 * createAndDrawEntities turns into filled shapes and clickable entities. drawAnnotations is called
 * once per layer: the background layer gets the selection line, phase bands and marklines, and the
 * foreground layer gets the selection dot. elementShapeProvider is re-initialised by drawAllSeries
 * before any item shape is requested in a pass.
 */
package gcla.util.jfreechart;

import gcla.api.GCLAConfig;
import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphTooltipProvider;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.PhasesInfoProvider;
import gcla.ui.Markline;
import gcla.util.Utilities;

import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.renderer.RendererUtils;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ObjectUtils;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;

/**
 * Special renderer used to display charts. Simple 'dots' renderer, what makes
 * it special is that it supports selection drawing mechanism.
 */
public final class GCLAChartRenderer extends XYLineAndShapeRenderer {

    /**
     * SLIDER draws thin lines with no dots and skips all annotations; PREVIEW draws dots and
     * annotations but marklines without label flags; only MAIN draws mark label flags.
     */
    public static enum GCLAChartRendererMode {

        MAIN, PREVIEW, SLIDER;
    }

    /**
     * Selection point shape.
     */
    private static final Shape selectionShape = new Ellipse2D.Double(-3, -3, 6, 6);
    /**
     * Default data point shape.
     */
    private static final Shape defaultItemShape = new Ellipse2D.Double(-2, -2, 4, 4);
    /**
     * Selection line stroke.
     */
    private static final Stroke dashedStroke = new BasicStroke(0.3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
            0, new float[]{9}, 0);
    /**
     * JFreeChart graph definition.
     */
    private final GraphDefinition graphDefinition;
    /**
     * Renderer mode.
     */
    private final GCLAChartRenderer.GCLAChartRendererMode mode;
    /**
     * Marks category visibility model.
     */
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    /**
     * Marks model.
     */
    private final MarksModel marksModel;
    /**
     * Provides shapes for the chart elements.
     */
    private final ChartElementShapeProviderImpl elementShapeProvider;
    /**
     * Picked by phase position modulo the array length, so phase 0 and phase 7 share a colour.
     */
    private static final Color[] phaseColors = new Color[]{
        Color.decode("#FFC0CB"),
        Color.decode("#ADFF2F"),
        Color.decode("#E6E6FA"),
        Color.decode("#00FFFF"),
        Color.decode("#FFA07A"),
        Color.decode("#FFD700"),
        Color.decode("#FFA500")};
    /**
     * Selectively disable events notifications.
     */
    private boolean notificationsEnabled = true;
    /**
     * Maximum number of points in a single general path used to draw the
     * connecting chart line; longer series are drawn as several paths.
     */
    private static final int PATH_LIMIT = 2500;

    /**
     * The marks model is dereferenced straight after lookup, so a MarksModel must be available
     * from GCLAContext when the renderer is built.
     */
    GCLAChartRenderer(GraphDefinition gd, GCLAChartRendererMode mode) {
        this.graphDefinition = gd;
        this.mode = mode;
        this.marksModel = GCLAContext.lookup(MarksModel.class);
        this.elementShapeProvider = new ChartElementShapeProviderImpl(gd);
        this.logMarklinesVisibilityModel = marksModel.getCategoriesModel();
        setDrawSeriesLineAsPath(true);
    }

    /**
     * Selectively notify all listeners that this renderer has changed.
     *
     * @param event the event.
     */
    @Override
    public void notifyListeners(RendererChangeEvent event) {
        // Lets setSeriesPaint apply several inherited setters without each one firing a change
        // event.
        if (notificationsEnabled) {
            super.notifyListeners(event);
        }
    }

    @Override
    public void setSeriesPaint(int idx, Paint paint) {
        // The previous flag is restored rather than set to true, so a call made while
        // notifications are already off keeps them off; the change itself fires no
        // RendererChangeEvent.
        boolean wasNotificationsEnabled = notificationsEnabled;
        notificationsEnabled = false;
        try {
            super.setSeriesPaint(idx, paint);
            setSeriesLinesVisible(idx, true);
            // The slider gets a 1.0 stroke and no dots; every other mode gets a 1.2 stroke with
            // dots shown.
            if (mode == GCLAChartRenderer.GCLAChartRendererMode.SLIDER) {
                setSeriesStroke(idx, new BasicStroke(1.0f));
                setSeriesShapesVisible(idx, false);
            } else {
                setSeriesStroke(idx, new BasicStroke(1.2f));
                setSeriesShapesVisible(idx, true);
            }
        } finally {
            notificationsEnabled = wasNotificationsEnabled;
        }
    }

    /**
     * Draw special JFreeChart renderer selection marker..
     *
     * @param g2 graphics context to draw to.
     * @param x x coordinate of local origin.
     * @param y y coordinate of local origin.
     */
    private void drawSelectionPoint(Graphics2D g2, double x, double y) {
        // The marker is filled only when its 6-pixel bounds intersect the current clip, so
        // repaints of other regions skip it.
        Rectangle cb = g2.getClipBounds();
        Shape shape = ShapeUtils.createTranslatedShape(selectionShape, x, y);
        if (cb.intersects(shape.getBounds())) {
            g2.setPaint(Color.black);
            g2.fill(shape);
        }
    }

    /**
     * The domain axis is treated as nanoseconds, so every timestamp is converted to nanoseconds
     * before being mapped to a screen X coordinate.
     */
    private double timestampToXCoord(Timestamp timestamp, Rectangle2D dataArea, ValueAxis domainAxis) {
        double ns = timestamp.getAs(TimeUnit.NANOSECONDS);
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        return domainAxis.valueToJava2D(ns, dataArea, edge);
    }

    /**
     * Paints each phase at least one pixel wide as a translucent band spanning the clip height and
     * registers a ChartEntity over it whose tooltip lists every phase, with the band's own phase
     * highlighted and bulleted.
     */
    private void drawPhases(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, PhasesInfoProvider infoProvider, PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        int cidx = 0;
        GCLogRecord.PhaseInfoList phases = infoProvider.getPhases();
        EntityCollection entityCollection = info.getOwner().getEntityCollection();
        String units = " " + Utilities.getTimeUnitSuffix(phases.getTimeUnits());

        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>").append(phases.getDescription()).append("</b><hr>");
        sb.append("<table cellpadding='0' border='0'>");
        // Marks where the shared header ends, so each phase's tooltip can be rebuilt from the same
        // prefix by truncating back to this length.
        int init_len = sb.length();

        NumberFormat nf = Utilities.getNumberFormat();
        // Durations always show three decimals, so a duration of 1.5 is formatted as 1.500
        // followed by the unit suffix.
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);

        for (GCLogRecord.PhaseInfo curr_phase : phases) {
            double phase_start_x = timestampToXCoord(curr_phase.start, dataArea, domainAxis);
            double phase_end_x = timestampToXCoord(curr_phase.end, dataArea, domainAxis);
            // Phases narrower than one pixel get no band and no entity, but cidx still advances
            // below, so each phase keeps the colour of its position in the list.
            if (phase_end_x - phase_start_x >= 1) {
                sb.setLength(init_len);
                for (GCLogRecord.PhaseInfo p : phases) {
                    // Each row shows a phase's duration in the phase list's own time units, which
                    // match the suffix computed above.
                    double duration = Timestamp.delta(p.end, p.start, phases.getTimeUnits());
                    // Any phase equal to the one being painted gets the highlight colour and
                    // bullet markers in its row.
                    boolean curr = p.equals(curr_phase);
                    String hls = curr ? "<font color='#774422'>" : "";
                    String hle = curr ? "</font>" : "";
                    String marker = curr ? "&#8226;" : "";

                    sb.append("<tr>");

                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("<td align='left'>");
                    sb.append(hls).append(p.name).append(hle);
                    sb.append("</td>");

                    sb.append("<td align='right' style='padding: 0px 0px 0px 10px'>");
                    sb.append(hls).append(nf.format(duration)).append(units).append(hle);
                    sb.append("</td>");

                    sb.append("<td>").append(marker).append("</td>");

                    sb.append("</tr>");
                }
                sb.append("</table></html>");
                String tooltip = sb.toString();

                // Translation, composite and paint are set on a copy so g2 keeps its state for
                // later drawing.
                Graphics2D tmp = (Graphics2D) g2.create();
                tmp.translate(phase_start_x, cb.y);
                // Alpha 0.3 over existing pixels keeps the data under the band visible.
                tmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                tmp.setPaint(phaseColors[cidx % phaseColors.length]);
                Rectangle2D.Double fill = new Rectangle2D.Double(0, 0, phase_end_x - phase_start_x, cb.height);
                tmp.fill(fill);
                tmp.dispose();

                // The band was filled at the translated origin, so the hit shape is shifted by the
                // same offset to line up with it on screen.
                Shape entityShape = ShapeUtils.createTranslatedShape(fill, phase_start_x, cb.y);
                ChartEntity entity = new ChartEntity(entityShape, tooltip);
                entityCollection.add(entity);
            }
            cidx++;
        }
    }

    /**
     * Draw selection line. Selection line is a vertical line drawn at the
     * timestamp of the selected element.
     *
     * @param g2 graphics context to draw to.
     * @param dataArea amount of screen real-estate available to the renderer.
     * @param domainAxis graph X axis.
     * @param elem selected record.
     */
    private void drawSelectionLine(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, GCLAElement elem, PlotRenderingInfo info) {
        // Draws a red dashed vertical line across the clip height at the selected element's
        // timestamp.
        Rectangle cb = g2.getClipBounds();
        Graphics2D tmp = (Graphics2D) g2.create();
        double x = timestampToXCoord(elem.getTimestamp(), dataArea, domainAxis);
        tmp.translate(x, cb.y);
        tmp.setPaint(Color.red);
        tmp.setStroke(dashedStroke);
        tmp.drawLine(0, 0, 0, cb.height);
        tmp.dispose();

        // Phase bands are added only when the config property is on and the selected element can
        // report phases.
        if (GCLAConfig.isActive(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES) && elem instanceof PhasesInfoProvider) {
            drawPhases(g2, dataArea, domainAxis, (PhasesInfoProvider) elem, info);
        }
    }

    /**
     * Assumes series and item indexes in the dataset match positions in the graph definition's
     * data lists.
     */
    private Shape getShape(int series, int item) {
        GCLogRecord record = graphDefinition.getGraphData().get(series).getData().get(item);
        return elementShapeProvider.getItemShape(record);
    }

    /**
     * Series are drawn from the highest index down, so lower-indexed series end up on top, and the
     * selected series is drawn last of all; with three series and series 1 selected, the order is
     * 2, 0, 1.
     */
    void drawAllSeries(Graphics2D g2, Rectangle2D dataArea, GCLAPlot plot,
            XYDataset dataset,
            ValueAxis xAxis, ValueAxis yAxis,
            PlotRenderingInfo info) {
        int seriesCount = dataset.getSeriesCount();
        int selectedSeries = -1;
        GCLAElement selectedElement = GCLAElementSelectionModel.getInstance().getSelectedElement();
        if (selectedElement instanceof JFreeChartRecordElement) {
            JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
            // Reference comparison, so a selection belonging to another graph leaves the drawing
            // order unchanged.
            if (elem.graphDefinition == graphDefinition) {
                selectedSeries = elem.seriesIndex;
            }
        }
        // Re-reads the shape configuration once per pass, so toggling type-specific shapes takes
        // effect on the next repaint.
        elementShapeProvider.initialise();
        for (int series = seriesCount - 1; series >= 0; series--) {
            if (series != selectedSeries) {
                drawSingleSeries(g2, dataArea, plot, dataset, xAxis, yAxis, series, info);
            }
        }
        if (selectedSeries != -1) {
            drawSingleSeries(g2, dataArea, plot, dataset, xAxis, yAxis, selectedSeries, info);
        }
    }
    // Temporary list of data points (pre-allocated for performance reasons)
    private final ArrayList<ItemEntityInfo> entityInfoList = new ArrayList<>(PATH_LIMIT);

    /**
     * Draws one series as a GeneralPath, merging consecutive points that fall on the same integer
     * pixel column into one vertical span and recording dot positions for createAndDrawEntities.
     */
    private void drawSingleSeries(Graphics2D g2, Rectangle2D dataArea,
            GCLAPlot plot, XYDataset dataset,
            ValueAxis xAxis, ValueAxis yAxis, int series, PlotRenderingInfo info) {
        if (!isSeriesVisible(series)) {
            return;
        }

        if (DatasetUtils.isEmptyOrNull(dataset)) {
            return;
        }

        // Counts down the points added to the current path and triggers a flush when it reaches
        // zero.
        int pathCapacity = PATH_LIMIT;
        double prev_x = -1;
        double prev_y = -1;
        double prev_min_y = Float.MAX_VALUE;
        double prev_max_y = Float.MIN_VALUE;
        boolean multiple_points_on_same_x = false;
        boolean connectPoint = false;
        entityInfoList.clear();

        // Optimisation: here we find the subrange of data in the dataset which
        // corresponds to the currently visible range and then iterate over the
        // restricted range only.
        int[] itemBounds = RendererUtils.findLiveItems(dataset, series,
                xAxis.getLowerBound(), xAxis.getUpperBound());
        // One extra item on each side of the visible range keeps the line segments that enter and
        // leave the plot edges; visible items 10..20 are iterated as 9..21, clamped to 0 and to
        // the last index.
        int firstItem = Math.max(itemBounds[0] - 1, 0);
        int lastItem = Math.min(itemBounds[1] + 1, dataset.getItemCount(series) - 1);

        // Initialise the path (used to draw the line on the graph) itself.         
        GeneralPath seriesPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, PATH_LIMIT);
        RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
        RectangleEdge yAxisEdge = plot.getRangeAxisEdge();
        EntityCollection entities = null;

        // The loop's first point takes the moveTo branch, which records no dot, so the first item
        // is recorded here when it lies inside the data area.
        if (info != null) {
            double x_val = dataset.getXValue(series, firstItem);
            double y_val = dataset.getYValue(series, firstItem);
            double x = xAxis.valueToJava2D(x_val, dataArea, xAxisEdge);
            double y = yAxis.valueToJava2D(y_val, dataArea, yAxisEdge);
            if (dataArea.contains(x, y)) {
                entityInfoList.add(new ItemEntityInfo(firstItem, x, y));
            }
            entities = info.getOwner().getEntityCollection();
        }

        // The stroke and paint of item 0 are used for the whole series.
        g2.setStroke(getItemStroke(series, 0));
        g2.setPaint(getItemPaint(series, 0));

        for (int item = firstItem; item <= lastItem; item++) {
            double x_val = dataset.getXValue(series, item);
            double y_val = dataset.getYValue(series, item);
            double x = xAxis.valueToJava2D(x_val, dataArea, xAxisEdge);
            double y = yAxis.valueToJava2D(y_val, dataArea, yAxisEdge);

            // A NaN coordinate breaks the line: the next valid point starts a new subpath with
            // moveTo instead of connecting.
            if (Double.isNaN(x) || Double.isNaN(y)) {
                connectPoint = false;
                continue;
            }
            if (connectPoint) {
                // Points are bucketed by truncated X, so x = 10.2 and x = 10.8 share pixel column
                // 10.
                if ((int) prev_x != (int) x) {
                    // Okay, we are moving onto the new pixel event and we know it!
                    if (multiple_points_on_same_x) {
                        // Several points collapsed into the previous column, so their full
                        // vertical extent is drawn before moving back to the last point's Y; Ys of
                        // 50, 80 and 40 on one column give a segment from 40 to 80, and the line
                        // continues from 40.
                        seriesPath.moveTo(prev_x, prev_min_y);
                        seriesPath.lineTo(prev_x, prev_max_y);
                        seriesPath.moveTo(prev_x, prev_y);
                    }
                    seriesPath.lineTo(x, y);
                    if (info != null && dataArea.contains(x, y)) {
                        entityInfoList.add(new ItemEntityInfo(item, x, y));
                    }
                    prev_x = x;
                    prev_y = y;
                    prev_min_y = y;
                    prev_max_y = y;
                    multiple_points_on_same_x = false;
                } else {
                    // Okay, we are still drawing on the same pixel.
                    // Add a new data point only if it is far enough from the previous
                    // one. This way we reduce the number of trivial data points.
                    if (Math.abs(prev_y - y) > selectionShape.getBounds().height) {
                        // Unlike the new-column branch this does not check info, but the recorded
                        // entries are discarded when no entity collection exists, because
                        // createAndDrawEntities returns early.
                        if (dataArea.contains(x, y)) {
                            entityInfoList.add(new ItemEntityInfo(item, x, y));
                        }
                    }
                    prev_y = y;
                    prev_max_y = Math.max(prev_max_y, y);
                    prev_min_y = Math.min(prev_min_y, y);
                    multiple_points_on_same_x = true;
                }
            } else {
                seriesPath.moveTo(x, y);
            }
            connectPoint = true;

            // Each generalPath contains a maximum number of data points, if that
            // number is exceeded, we add the current path to the renderer and start
            // a fresh one.              
            if (--pathCapacity == 0) {
                // Flushes every PATH_LIMIT non-NaN points: 6000 points are drawn as paths of 2500,
                // 2500 and 1000, each with its own dots and entities.
                pathCapacity = PATH_LIMIT;
                g2.draw(seriesPath);
                createAndDrawEntities(dataset, series, g2, entities);
                seriesPath.reset();
                entityInfoList.clear();
                // The fresh path starts at the current point, so the next chunk joins the previous
                // one without a gap.
                seriesPath.moveTo(x, y);
            }
        }

        // Closes a vertical span still pending on the last column, since no later column change
        // will flush it.
        if (multiple_points_on_same_x) {
            seriesPath.moveTo(prev_x, prev_min_y);
            seriesPath.lineTo(prev_x, prev_max_y);
        }
        // Draws the remainder and empties the shared list so the next series starts with no stale
        // dot positions.
        g2.draw(seriesPath);
        createAndDrawEntities(dataset, series, g2, entities);
        seriesPath.reset();
        entityInfoList.clear();
    }

    /**
     * For each recorded position, fills the item's shape in the series colour and registers an
     * XYItemEntityEx with that same shape, so the clickable area matches the drawn dot.
     */
    private void createAndDrawEntities(XYDataset dataset, int series,
            Graphics2D graphics, EntityCollection entities) {
        if (entities == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) graphics.create(); // separate context so the caller's graphics state is untouched
        try {
            // Fill colour is the series colour of item 0, matching the line drawn by
            // drawSingleSeries.
            g2.setStroke(DEFAULT_OUTLINE_STROKE);
            g2.setPaint(getItemPaint(series, 0));

            for (ItemEntityInfo info : entityInfoList) {
                int item = info.item;
                Shape shape = getShape(series, item);
                shape = ShapeUtils.createTranslatedShape(shape, info.x, info.y);
                g2.fill(shape);
                entities.add(new XYItemEntityEx(shape, dataset, series, item));
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Calls base logic and draws various graphical annotations such as
     * selection marker and log marklines.
     *
     * @param g2 graphics context to draw to.
     * @param dataArea amount of screen real-estate available to the renderer.
     * @param domainAxis graph X axis.
     * @param rangeAxis graph Y axis.
     * @param layer layer to draw to.
     * @param info rendering info.
     */
    @Override
    public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis,
            ValueAxis rangeAxis, Layer layer, PlotRenderingInfo info) {
        // Slider mode and graphs without data draw no annotations at all, including those the
        // superclass would draw.
        if (mode == GCLAChartRenderer.GCLAChartRendererMode.SLIDER || !graphDefinition.hasData()) {
            return;
        }
        if (info == null) {
            return;
        }
        GCLAElement selectedElement = GCLAElementSelectionModel.getInstance().getSelectedElement();
        EntityCollection entities = info.getOwner().getEntityCollection();
        // Marks are excluded here because a selected mark is outlined by drawMarklines through its
        // isSelected flag.
        if (selectedElement != null && !(selectedElement instanceof Mark)) {
            switch (layer) {
                // The selection line goes on the background layer behind the data, and the
                // selection dot on the foreground layer above it.
                case BACKGROUND:
                    drawSelectionLine(g2, dataArea, domainAxis, selectedElement, info);
                    break;
                case FOREGROUND:
                    if (selectedElement instanceof JFreeChartRecordElement) {
                        JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
                        // The dot is drawn only when the selected item belongs to this graph and
                        // its series is visible; Y comes from the dataset value at the element's
                        // series and item, and X comes from its timestamp.
                        if (elem.graphDefinition == graphDefinition && isSeriesVisible(elem.seriesIndex)) {
                            double val = getPlot().getDataset().getYValue(elem.seriesIndex, elem.itemIndex);
                            double selection_x = timestampToXCoord(selectedElement.getTimestamp(), dataArea, domainAxis);
                            double selection_y = rangeAxis.valueToJava2D(val, dataArea, getPlot().getRangeAxisEdge());
                            drawSelectionPoint(g2, selection_x, selection_y);
                        }
                    }
                    break;
            }
        }
        // Marklines are drawn on the background layer on every pass, whether or not anything is
        // selected.
        if (layer == Layer.BACKGROUND) {
            drawMarklines(g2, dataArea, domainAxis, marksModel.getMarks(), entities);
        }

        // Inherited annotations for this layer are drawn after the renderer's own.
        super.drawAnnotations(g2, dataArea, domainAxis, rangeAxis, layer, info);
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Draw GC log marklines. These lines are drawn vertically at the
     * timestamps of the visible marks.
     *
     * @param g2 graphics context to draw to.
     * @param dataArea amount of screen real-estate available to the renderer.
     * @param domainAxis graph X axis.
     */
    private void drawMarklines(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, Iterable<? extends Mark> marks, EntityCollection entities) {
        // Starts at -1 so the first mark's column never matches it unless its X truncates to -1.
        double prev_x = -1;
        double prev_y = -1;

        // Every translation made for a mark is undone before the next one, so each mark starts
        // from this copy's origin.
        Graphics2D g = (Graphics2D) g2.create();
        Rectangle cb = g.getClipBounds();
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        FontMetrics fm = g.getFontMetrics();
        List<Rectangle> flagBoundsList = new ArrayList<>();
        Set<String> visibleCategories = logMarklinesVisibilityModel.getVisibleCategories();
        try {
            for (Mark mark : marks) {
                if (!visibleCategories.contains(mark.getCategory())) {
                    continue;
                }
                double ns = mark.getTimestamp().getAs(TimeUnit.NANOSECONDS);
                double x = domainAxis.valueToJava2D(ns, dataArea, edge);
                int y_shift = 0;
                // a trick to ensure that only one markline is drawn per X axis pixel
                if ((int) prev_x == (int) x || x < dataArea.getMinX()) {
                    continue;
                }
                Shape s;
                prev_x = x;
                g.translate(x, cb.y);

                // In MAIN mode a mark whose label is visible gets a labelled flag on a pole; every
                // other mark gets a plain one-pixel line.
                if (mode == GCLAChartRenderer.GCLAChartRendererMode.MAIN && Markline.isLabelVisible(mark)) {
                    String text = mark.getLabel();
                    g.setFont(Markline.AttributesProvider.getLabelFont(mark));
                    fm = g.getFontMetrics();
                    Rectangle r = fm.getStringBounds(text, g).getBounds();
                    // we shift flag to ensure that flags do not overlap
                    y_shift = 0;
                    // Stacks flags downward: the candidate bounds at y_shift are tested against
                    // flags already placed, and on overlap y_shift grows by the label height plus
                    // 3 before retrying; with a 14-pixel label the tried offsets are 0, 17, 34.
                    while (true) {
                        boolean hit = false;
                        Rectangle2D flagBounds = new Rectangle2D.Double(
                                x, y_shift, r.width + 12, r.height + 2);
                        for (Rectangle fb : flagBoundsList) {
                            if (fb.intersects(flagBounds)) {
                                y_shift = y_shift + r.height + 3;
                                hit = true;
                                break;
                            }
                        }
                        if (hit) {
                            continue;
                        }
                        // A one-pixel pole the height of the clip plus a pennant r.width + 12 wide
                        // and r.height + 2 tall, notched on its right edge at mid-height, in
                        // coordinates relative to the mark's X and the clip top.
                        s = new Polygon(new int[]{0, 0, 1, 1, r.width + 12, r.width + 7, r.width + 12, 0},
                                new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height / 2 + 1, 0, 0},
                                8);
                        // Shifts the whole flag, pole included, down to its stacked slot.
                        g.translate(0, y_shift);
                        flagBoundsList.add(flagBounds.getBounds());
                        break;
                    }
                    g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                    g.fill(s);
                    g.setPaint(Markline.AttributesProvider.getLabelColor(mark));
                    // Text starts 4 pixels right of the pole, with its baseline 2 pixels above the
                    // flag's bottom edge.
                    g.drawString(text, 4, r.height - 2);
                    if (mark.isSelected()) {
                        g.setPaint(Color.black);
                        g.draw(s);
                    }
                    // Hit shape matching the drawn flag but with the pole widened to start 3
                    // pixels left, making it easier to click.
                    s = new Polygon(new int[]{-3, -3, 6, 6, r.width + 12, r.width + 7, r.width + 12, -3},
                            new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height / 2 + 1, 0, 0},
                            8);
                } else {
                    g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                    s = new Rectangle2D.Double(0, 0, 1, cb.height);
                    g.fill(s);
                    if (mark.isSelected()) {
                        g.setPaint(Color.black);
                        g.draw(s);
                    }
                    // Hit region 6 pixels wide centred on the one-pixel line, for the same reason.
                    s = new Rectangle2D.Double(-3, 0, 6, cb.height);
                }

                // Reverses both the mark translation and the flag shift, returning the copy to its
                // original origin.
                g.translate(-x, -cb.y - y_shift);

                // Builds the entity shape in screen coordinates, matching the position where the
                // mark was drawn.
                AffineTransform tr = AffineTransform.getTranslateInstance(x, cb.y + y_shift);
                Shape shape = tr.createTransformedShape(s);
                entities.add(new Markline(shape, mark));
            }
        } finally {
            g.dispose();
        }
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public Shape getLegendShape(int series) {
        // Legend items use the 6-pixel selection circle for every series.
        return selectionShape;
    }

    /**
     * Entities are created only by createAndDrawEntities; this inherited hook is final and throws
     * InternalError if reached.
     */
    @Override
    protected final void addEntity(EntityCollection entities, Shape hotspot,
            XYDataset dataset, int series, int item, double entityX, double entityY) {
        throw new InternalError("Should not be called");
    }

    String getXLabel() {
        return graphDefinition.getXLabel();
    }

    String getYLabel() {
        return graphDefinition.getYLabel();
    }

    /**
     * Two renderers are equal only when the inherited settings match and they share an equal graph
     * definition and mode; hashCode combines the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GCLAChartRenderer)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        final GCLAChartRenderer that = (GCLAChartRenderer) obj;
        return ObjectUtils.equal(this.graphDefinition, that.graphDefinition)
                && ObjectUtils.equal(this.mode, that.mode);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 19 * hash + Objects.hashCode(this.graphDefinition);
        hash = 19 * hash + Objects.hashCode(this.mode);
        return hash;
    }

    /**
     * The tooltip is not fixed when the entity is created; getToolTipText asks the graph's tooltip
     * provider each time it is called.
     */
    private class XYItemEntityEx extends XYItemEntity {

        public XYItemEntityEx(Shape area, XYDataset dataset, int series, int item) {
            super(area, dataset, series, item, null, null);
        }

        @Override
        public String getToolTipText() {
            GraphTooltipProvider tooltipProvider = graphDefinition.getTooltipProvider();
            if (tooltipProvider == null) {
                return null;
            }
            // Assumes the plot's range axis is a NumberAxis so its current tick size can be read.
            final NumberAxis rangeAxis = (NumberAxis) getPlot().getRangeAxis();
            final double size = rangeAxis.getTickUnit().getSize();
            // Small hack which gives us the number of digits to show
            int valueFractionDigits = -(int) Math.floor(Math.log10(size));
            return tooltipProvider.getTooltip(graphDefinition, getSeriesIndex(), getItem(),
                    valueFractionDigits);
        }
    }

    /**
     * One recorded dot: the dataset item index and its screen coordinates.
     */
    private static class ItemEntityInfo {

        private final int item;
        private final double x;
        private final double y;

        ItemEntityInfo(int idx, double x, double y) {
            this.item = idx;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Provides the data point shapes for the renderer, keeping the
     * shape-related logic out of the renderer itself.
     */
    private static class ChartElementShapeProviderImpl implements ChartElementShapeProvider<GCLogRecord> {

        /**
         * NTO records use the same 6-pixel circle as the selection marker, old records a 6-pixel
         * square, and everything else the 4-pixel default dot.
         */
        private final Shape ntoShape = new Ellipse2D.Double(-3, -3, 6, 6);
        private final Shape oldShape = new Rectangle2D.Double(-3, -3, 6, 6);
        private final boolean applicable;
        private boolean active = false;

        /**
         * Type-specific shapes apply only if at least one series' first record is a GCRecord;
         * later records are not checked.
         */
        public ChartElementShapeProviderImpl(GraphDefinition gd) {
            boolean hasGCRecords = false;
            for (DataSeries ds : gd.getGraphData()) {
                GCLARecordList<GCLogRecord> records = ds.getData();
                if (!records.isEmpty() && records.get(0) instanceof GCRecord) {
                    hasGCRecords = true;
                }
            }
            this.applicable = hasGCRecords;
        }

        @Override
        public Shape getItemShape(GCLogRecord record) {
            // When both flags are set the NTO shape wins over the old shape.
            if (active && record instanceof GCRecord) {
                GCRecord gcInfo = (GCRecord) record;
                if (gcInfo.isNto()) {
                    return ntoShape;
                } else if (gcInfo.isOld()) {
                    return oldShape;
                }
            }
            return defaultItemShape;
        }

        private void initialise() {
            // Type-specific shapes are used only when the data qualifies and the config property
            // is currently on.
            active = applicable && GCLAConfig.isActive(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES);
        }
    }
}
