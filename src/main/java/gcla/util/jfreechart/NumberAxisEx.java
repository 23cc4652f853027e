/*
 * Builds the time axis for a chart whose values are nanoseconds, and draws its label with a
 * trailing arrow while recording where that label landed. The constructor reads the shared context
 * once: the visible time range seeds the axis range, and the display time model chooses between
 * timestamp-formatted vertical tick labels and a tick unit source that sizes and labels ticks in
 * the display unit. drawLabel replaces the inherited label drawing and stores the drawn label's
 * area, which getLabelBounds returns afterwards. setRange drops ranges of zero or negative length,
 * so in that case the axis keeps its previous range.
 */
package gcla.util.jfreechart;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;

import gclog.model.api.Timestamp;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.FieldPosition;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.AxisLabelLocation;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.NumberTickUnitSource;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.chart.util.Args;
import org.jfree.data.Range;

final class NumberAxisEx extends NumberAxis  {

    // Area occupied by the label, in device space
    private Shape labelArea = new Rectangle();

    public NumberAxisEx() {
        // A missing VisibleTimeRangeModel leaves the inherited default range; otherwise the
        // selection is converted to a Range in nanoseconds, the same unit the tick formatters
        // below expect.
        TimeRangeSelectionModel.VisibleTimeRangeModel model = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        if (model != null) {
            setRange(JFreeChartSupport.toJFCRange(model.getSelection(), TimeUnit.NANOSECONDS));
        }

        // A DisplayTimeModel must be registered, because dtm is dereferenced at once; it is also
        // captured by the formatter below and consulted on every tick label it formats.
        final DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);

        DisplayTimeModel.Units units = dtm.getUnits();
        // ABSOLUTE and AUTO both print each tick as a timestamp; only the axis label differs, with
        // AUTO naming elapsed time in its unit and ABSOLUTE naming the time zone.
        if (units == DisplayTimeModel.Units.ABSOLUTE || units == DisplayTimeModel.Units.AUTO) {
            if (DisplayTimeModel.Units.AUTO == units) {
                setLabel("Elapsed Time (" + units.getDescription() + ")");                                
            } else {
                setLabel(dtm.getTZone().getDescription());                
            }

            // Timestamp tick labels are drawn vertically, while the numeric branch below keeps its
            // labels horizontal.
            setVerticalTickLabels(true);
            setNumberFormatOverride(new NumberFormatEx() {
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    // Each axis value is read as nanoseconds and printed in the SIMPLE format;
                    // tick spacing still comes from the inherited standard tick units, which here
                    // are chosen directly in nanoseconds.
                    gclog.model.api.Timestamp ts = Timestamp.of(number, TimeUnit.NANOSECONDS);
                    return toAppendTo.append(dtm.convertToString(ts, DisplayTimeModel.TimeFormat.SIMPLE));
                }
            });
        } else {
            // For the remaining units the tick unit source picks sizes in the display unit and
            // labels ticks as plain numbers in that unit.
            setLabel("Elapsed Time (" + units.getDescription() + ")");
            setVerticalTickLabels(false);

            // Try to adapt the tick units that are displayed ...
            setStandardTickUnits(new TickUnitSourceImpl(units));            
        }

        // RectangleInsets takes top, left, bottom and right, so this gives 8 pixels above the
        // label, none below it and 3 on each side.
        setLabelInsets(new RectangleInsets(8, 3, 0, 3));
    }

    /**
     * Returns the area stored by the most recent drawLabel call, in device coordinates; before the
     * first paint it is an empty Rectangle at the origin.
     */
    Shape getLabelBounds() {
        return labelArea;
    }

    /**
     * Modified from version in org.jfree.chart.axis.Axis so measures and paints the
     * label with a trailing "drop" arrow ...
     */
    protected AxisState drawLabel(String label, Graphics2D g2, 
            Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, 
            AxisState state) {

        // it is unlikely that 'state' will be null, but check anyway...
        Args.nullNotPermitted(state, "state");

        // Nothing is drawn for a null or empty label, and both the cursor and labelArea keep their
        // previous values.
        if ((label == null) || label.equals("")) {
            return state;
        }

        // The arrow is appended before measuring, so the reserved space, the cursor advance and
        // labelArea all include it.
        label = label + " \u25be";
        
        Font font = getLabelFont();
        RectangleInsets insets = getLabelInsets();
        g2.setFont(font);
        g2.setPaint(getLabelPaint());
        FontMetrics fm = g2.getFontMetrics();
        // These bounds are unrotated; each branch rotates them by the angle it will draw at, so
        // that the width and height used for spacing match what appears on screen.
        Rectangle2D labelBounds = TextUtils.getTextBounds(label, g2, fm);
        
        AxisLabelLocation labelLocation = getLabelLocation();
        // TOP and BOTTOM are horizontal axes: x comes from the label location along the plot area,
        // and y is centred half the rotated height away from the cursor, beyond the inset nearest
        // the axis.
        if (edge == RectangleEdge.TOP) {
            AffineTransform t = AffineTransform.getRotateInstance(getLabelAngle(), 
                    labelBounds.getCenterX(), labelBounds.getCenterY());
            Shape rotatedLabelBounds = t.createTransformedShape(labelBounds);
            labelBounds = rotatedLabelBounds.getBounds2D();
            double labelx = labelLocationX(labelLocation, plotArea);
            double labely = state.getCursor() - insets.getBottom() 
                    - labelBounds.getHeight() / 2.0;
            TextAnchor anchor = labelAnchorH(labelLocation);
            TextUtils.drawRotatedString(label, g2, (float) labelx, (float) labely, 
                    anchor, getLabelAngle(), TextAnchor.CENTER);
            // The cursor moves by the full inset plus height, which leaves room for anything drawn
            // further out on this edge.
            state.cursorUp(insets.getTop() + labelBounds.getHeight() 
                    + insets.getBottom());
            // The stored area is computed from the same arguments as the drawn string, so it
            // follows the rotated text itself rather than the axis-aligned box used for spacing.
            labelArea = TextUtils.calculateRotatedStringBounds(label, g2, 
                    (float) labelx, (float) labely, anchor, getLabelAngle(), TextAnchor.CENTER);
        } else if (edge == RectangleEdge.BOTTOM) {
            AffineTransform t = AffineTransform.getRotateInstance(getLabelAngle(), 
                    labelBounds.getCenterX(), labelBounds.getCenterY());
            Shape rotatedLabelBounds = t.createTransformedShape(labelBounds);
            labelBounds = rotatedLabelBounds.getBounds2D();
            double labelx = labelLocationX(labelLocation, plotArea);
            double labely = state.getCursor() + insets.getTop() 
                    + labelBounds.getHeight() / 2.0;
            TextAnchor anchor = labelAnchorH(labelLocation);
            TextUtils.drawRotatedString(label, g2, (float) labelx, (float) labely, 
                    anchor, getLabelAngle(), TextAnchor.CENTER);
            state.cursorDown(insets.getTop() + labelBounds.getHeight() 
                    + insets.getBottom());
            labelArea = TextUtils.calculateRotatedStringBounds(label, g2, 
                    (float) labelx, (float) labely, anchor, getLabelAngle(), TextAnchor.CENTER);
        } else if (edge == RectangleEdge.LEFT) {
            // Vertical edges add a quarter turn, subtracted on the left and added on the right; x
            // is then taken from the cursor and y from the label location.
            AffineTransform t = AffineTransform.getRotateInstance(
                    getLabelAngle() - Math.PI / 2.0, labelBounds.getCenterX(), 
                    labelBounds.getCenterY());
            Shape rotatedLabelBounds = t.createTransformedShape(labelBounds);
            labelBounds = rotatedLabelBounds.getBounds2D();
            double labelx = state.getCursor() - insets.getRight() 
                    - labelBounds.getWidth() / 2.0;
            double labely = labelLocationY(labelLocation, plotArea);
            TextAnchor anchor = labelAnchorV(labelLocation);
            TextUtils.drawRotatedString(label, g2, (float) labelx, (float) labely, 
                    anchor, getLabelAngle() - Math.PI / 2.0, anchor);
            state.cursorLeft(insets.getLeft() + labelBounds.getWidth() 
                    + insets.getRight());
            labelArea = TextUtils.calculateRotatedStringBounds(label, g2, 
                    (float) labelx, (float) labely, anchor, getLabelAngle() - Math.PI / 2.0, anchor);
        } else if (edge == RectangleEdge.RIGHT) {
            AffineTransform t = AffineTransform.getRotateInstance(getLabelAngle()
                    + Math.PI / 2.0, labelBounds.getCenterX(), 
                    labelBounds.getCenterY());
            Shape rotatedLabelBounds = t.createTransformedShape(labelBounds);
            labelBounds = rotatedLabelBounds.getBounds2D();
            double labelx = state.getCursor() + insets.getLeft() 
                    + labelBounds.getWidth() / 2.0;
            double labely = labelLocationY(labelLocation, plotArea);
            TextAnchor anchor = labelAnchorV(labelLocation);
            TextUtils.drawRotatedString(label, g2, (float) labelx, (float) labely, 
                    anchor, getLabelAngle() + Math.PI / 2.0, anchor);
            state.cursorRight(insets.getLeft() + labelBounds.getWidth() 
                    + insets.getRight());
            labelArea = TextUtils.calculateRotatedStringBounds(label, g2, 
                    (float) labelx, (float) labely, anchor, getLabelAngle() + Math.PI / 2.0, anchor);
        }

        // Measure the area used ...
        final AffineTransform transform = g2.getTransform();
        // Until this point labelArea is in the graphics object's user space; applying the current
        // transform converts it to device space, so a scaled or translated Graphics2D still yields
        // the on-screen area.
        labelArea = (transform == null) ? labelArea : transform.createTransformedShape(labelArea);

        return state;
    }

    /**
     * Example: a selection whose start equals its end has length 0, so the call is ignored and the
     * axis keeps its last range; this also applies to the call in the constructor.
     */
    public void setRange(Range range) {
        // JFreeChart will throw an exception if this is zero or less; so just guard.
        if (range.getLength() > 0) {
            super.setRange(range);
        }
    }

    /** Converts the values of tick labels to be in the desired units... */
    private static class TickUnitSourceImpl implements TickUnitSource {
        /**
         * Supplies the standard 1, 2, 5 sequence of sizes; here it is only ever given values in
         * display units, never nanoseconds.
         */
        private final NumberTickUnitSource numberTickUnitSource = new NumberTickUnitSource();
        /**
         * The display unit as a TimeUnit, used for every conversion to and from nanoseconds.
         */
        private final TimeUnit units;

        public TickUnitSourceImpl(DisplayTimeModel.Units units) {
            this.units = units.toTimeUnit();
        }

        @Override
        public TickUnit getLargerTickUnit(TickUnit tu) {
            // Example with milliseconds: a 2,000,000 ns unit becomes 2 ms, the next larger
            // standard size of 5 ms is taken, and 5,000,000 ns is returned to the axis. Sizes
            // below 1 ns are raised to 1 before conversion.
            final double ns = tu.getSize();
            final double in_units = Timestamp.from_ns(Math.max(1, ns), units);            

            final TickUnit u = numberTickUnitSource.getLargerTickUnit(new NumberTickUnit(in_units));
            final double in_nanos = Timestamp.to_ns(u.getSize(), units);            
            // The formatter captures u, so each label is formatted against the tick size in
            // display units even though the value arrives in nanoseconds; two trailing spaces are
            // appended to every label.
            return new NumberTickUnit(in_nanos, new NumberFormatEx() {
                    @Override
                    public StringBuffer format(double ns, StringBuffer toAppendTo, FieldPosition pos) {
                        final double size = u.getSize();                        
                        final double val = Timestamp.from_ns(ns, units);
                        return toAppendTo.append(formatNumberForUnitSize(val, size)).append("  ");
                    }
                }, u.getMinorTickCount());
        }

        @Override
        public TickUnit getCeilingTickUnit(TickUnit tu) {
            return getCeilingTickUnit(tu.getSize());
        }

        @Override
        public TickUnit getCeilingTickUnit(double ns) {
            // Same conversion as above, but this asks for the smallest standard size not below the
            // request; for example, 2.5 ms yields 5 ms.
            final double in_units = Timestamp.from_ns(Math.max(1, ns), units);

            final TickUnit u = numberTickUnitSource.getCeilingTickUnit(in_units);
            final double in_nanos = Timestamp.to_ns(u.getSize(), units);            
            return new NumberTickUnit(in_nanos, new NumberFormatEx() {
                    @Override
                    public StringBuffer format(double ns, StringBuffer toAppendTo, FieldPosition pos) {
                        final double size = u.getSize();                        
                        final double val = Timestamp.from_ns(ns, units);
                        return toAppendTo.append(formatNumberForUnitSize(val, size)).append("  ");
                    }
                }, u.getMinorTickCount());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requiring the subclass stops a plain NumberAxis with equal settings from comparing
        // equal; the inherited hashCode stays consistent, because this only narrows equality.
        return (obj instanceof NumberAxisEx) && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
