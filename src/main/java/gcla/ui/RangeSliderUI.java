/*
 * Draws and drives a horizontal slider with two thumbs. The lower thumb uses the inherited
 * thumbRect and the slider value, and the upper thumb uses upperThumbRect and value plus extent.
 * calculateThumbLocation derives both rectangles and selectionRect, the band between the two thumb
 * centers. paint refreshes a cached background image, then shades the area outside the band and
 * draws the thumbs. RangeTrackListener chooses on press which thumb or thumbs to drag, clamps each
 * move and writes value and extent back. While a drag runs, ChangeHandler skips recalculation; a
 * double-click on the band toggles the visible time range.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;

import gclog.model.api.TimeRange;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

final class RangeSliderUI extends BasicSliderUI {

    /**
     * Drawn in thumb-local coordinates, inset by one pixel inside the 14x14 thumb, so the outline
     * stays within the clip that paintThumb(Rectangle, Graphics) sets to the thumb bounds.
     */
    private final Shape thumbShape = new Ellipse2D.Double(1d, 1d, 12d, 12d);
    private final Dimension thumbSize = new Dimension(14, 14);
    private final Rectangle upperThumbRect;
    private final Rectangle selectionRect;
    private final RangeSlider rangeSlider;

    /**
     * Decides which thumb wins a press where both overlap, and which thumb is painted on top.
     */
    private transient boolean upperThumbSelected;
    /**
     * Set in mousePressed and cleared on release; both flags are true when the band between the
     * thumbs is dragged.
     */
    private transient boolean lowerDragging;
    private transient boolean upperDragging;

    private BufferedImage img;
    /**
     * Holds the selection from before a band double-click so the next double-click can restore it;
     * any drag clears it.
     */
    private TimeRange lastTimeSelection;

    public RangeSliderUI(RangeSlider rangeSlider) {
        super(rangeSlider);
        // All geometry below uses x positions only, so only horizontal sliders are accepted.
        if (rangeSlider.getOrientation() != SwingConstants.HORIZONTAL) {
            throw new IllegalArgumentException("Unsupported slider orientation");
        }
        this.rangeSlider = rangeSlider;
        selectionRect = new Rectangle();
        upperThumbRect = new Rectangle(thumbSize.width, thumbSize.height);
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
        return new RangeTrackListener();
    }

    @Override
    protected ChangeListener createChangeListener(JSlider slider) {
        return new ChangeHandler();
    }

    @Override
    protected void calculateThumbLocation() {
        super.calculateThumbLocation();
        // Centers the upper thumb on the x of value + extent; for example, if that x is 100, the
        // 14-wide rect starts at 93.
        int x = xPositionForValue(rangeSlider.getValue() + rangeSlider.getExtent());
        upperThumbRect.x = x - upperThumbRect.width / 2;
        upperThumbRect.y = trackRect.y;
        int left = thumbRect.x + thumbRect.width / 2;
        int right = upperThumbRect.x + upperThumbRect.width / 2;
        // The band spans the full slider height between the two thumb centers and is the hit area
        // for band drags, the hand cursor and double-clicks.
        selectionRect.setBounds(left, 0, right - left, rangeSlider.getHeight());
    }

    @Override
    protected Dimension getThumbSize() {
        return thumbSize;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Rectangle bounds = c.getBounds();
        int w = bounds.width;
        int h = bounds.height;
        // The background image is rebuilt only when the component size changes.
        if (img == null || img.getWidth() != w || img.getHeight() != h) {
            img = rangeSlider.createBackgroundImage(w, h);
        }
        paintTrack(g);
        paintThumb(g);
    }

    @Override
    public void paintFocus(Graphics g) {
    }

    @Override
    public void paintTrack(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.drawImage(img, 0, 0, null);
        int x = trackRect.x;
        int y = trackRect.y + trackRect.height / 2;
        g2d.setColor(getShadowColor());
        g2d.drawLine(x, y, x + trackRect.width, y);
        int h = rangeSlider.getHeight();
        int w = rangeSlider.getWidth();
        g2d.setColor(Color.DARK_GRAY);
        // Shades with 20% translucent dark gray everything left of the lower thumb center and
        // right of the upper thumb center, leaving the selected band clear.
        g2d.setComposite(AlphaComposite.SrcOver.derive(0.2f));
        g2d.fillRect(0, 0, thumbRect.x + thumbRect.width / 2, h);
        g2d.fillRect(upperThumbRect.x + upperThumbRect.width / 2, 0, w, h);
        g2d.dispose();
    }

    @Override
    public void paintThumb(Graphics g) {
        // The selected thumb is painted last so it appears on top where the thumbs overlap.
        if (upperThumbSelected) {
            paintThumb(thumbRect, g);
            paintThumb(upperThumbRect, g);
        } else {
            paintThumb(upperThumbRect, g);
            paintThumb(thumbRect, g);
        }
    }

    private void paintThumb(Rectangle knobBounds, Graphics g) {
        // Skips thumbs outside the current repaint clip.
        if (!g.getClipBounds().intersects(knobBounds)) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setClip(knobBounds);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.translate(knobBounds.x, knobBounds.y);
        g2d.setColor(Color.GRAY);
        g2d.fill(thumbShape);
        g2d.setColor(Color.DARK_GRAY);
        g2d.draw(thumbShape);
        g2d.dispose();
    }

    private void setUpperThumbLocation(int x, int y) {
        // Repaints the union of the old and new bounds so the thumb's previous position is erased.
        Rectangle r = new Rectangle(upperThumbRect);
        upperThumbRect.setLocation(x, y);
        SwingUtilities.computeUnion(upperThumbRect.x, upperThumbRect.y, upperThumbRect.width,
                upperThumbRect.height, r);
        rangeSlider.repaint(r.x, r.y, r.width, r.height);
    }

    private class ChangeHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // During a drag the listener positions the thumbs itself; recalculating from model
            // values here would snap them away from the mouse.
            if (!lowerDragging && !upperDragging) {
                calculateThumbLocation();
                rangeSlider.repaint();
            }
        }
    }

    private final class RangeTrackListener extends TrackListener {

        /**
         * Same role as the inherited offset, for the upper thumb: the distance from the press
         * point to the thumb's left edge.
         */
        private transient int upper_offset;

        private RangeTrackListener() {
            super();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            boolean lowerHandleHit = thumbRect.contains(x, y);
            boolean upperHandleHit = upperThumbRect.contains(x, y);
            boolean selectionHit = false;
            // When the thumbs overlap, the thumb grabbed last keeps being grabbed; for example,
            // after dragging the upper thumb onto the lower one, a press there moves the upper
            // thumb again.
            if (lowerHandleHit && upperHandleHit) {
                lowerHandleHit = !upperThumbSelected;
                upperHandleHit = upperThumbSelected;
            } else if (lowerHandleHit || upperHandleHit) {
                upperThumbSelected = upperHandleHit;
            } else if (selectionRect.contains(x, y)) {
                selectionHit = true;
                upperThumbSelected = false;
            }
            lowerDragging = selectionHit || lowerHandleHit;
            upperDragging = selectionHit || upperHandleHit;
            if (lowerDragging) {
                offset = x - thumbRect.x;
            }
            if (upperDragging) {
                upper_offset = x - upperThumbRect.x;
            }
            currentMouseX = x;
            currentMouseY = y;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Clearing the flags first lets ChangeHandler recalculate the thumbs for change events
            // from here on.
            lowerDragging = upperDragging = false;
            rangeSlider.setValueIsAdjusting(false);
            // Band double-click toggle: with selection S and nothing stored, selects all and
            // stores S; the next double-click restores S and stores the all-range.
            if (e.getClickCount() == 2 && !e.isConsumed()) {
                if (selectionRect.contains(currentMouseX, currentMouseY)) {
                    final TimeRangeSelectionModel.VisibleTimeRangeModel model =
                            GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
                    if (model != null) {
                        TimeRange selection = model.getSelection();
                        if (lastTimeSelection != null) {
                            model.setSelection(lastTimeSelection);
                        } else {
                            model.selectAll();
                        }
                        lastTimeSelection = selection;
                    }
                    // Marks the click as handled so it is not processed again as a double-click.
                    e.consume();
                }
            }
            super.mouseReleased(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            currentMouseX = e.getX();
            currentMouseY = e.getY();
            if (!lowerDragging && !upperDragging) {
                return;
            }
            rangeSlider.setValueIsAdjusting(true);
            // A drag changes the range, so a stored selection would be stale.
            lastTimeSelection = null;
            if (lowerDragging) {
                moveLowerThumb();
            }
            if (upperDragging) {
                moveUpperThumb();
            }
            rangeSlider.repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            if (upperThumbRect.contains(x, y) || thumbRect.contains(x, y)) {
                rangeSlider.setCursor(Cursor.getDefaultCursor());
            } else if (selectionRect.contains(x, y)) {
                rangeSlider.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                rangeSlider.setCursor(Cursor.getDefaultCursor());
            }
            currentMouseX = x;
            currentMouseY = y;
        }

        @Override
        public boolean shouldScroll(int direction) {
            // Clicks on the track outside the thumbs do not page-scroll the value.
            return false;
        }

        private void moveLowerThumb() {
            int halfThumbWidth = thumbRect.width / 2;
            int thumbLeft = currentMouseX - offset;
            int trackLeft = trackRect.x;
            // This limit is the upper thumb's center, not the track end. The lower center may not
            // pass it; in a band drag the limit moves left by the band width.
            int trackRight = xPositionForValue(rangeSlider.getValue() + rangeSlider.getExtent());
            int shift = upperDragging ? selectionRect.width : 0;
            thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth - shift);
            // The lower center may not go left of the track start; for example, with track x 10
            // and half-width 7, the left edge stops at 3.
            thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
            setThumbLocation(thumbLeft, thumbRect.y);
            // The new value is read at the thumb center, not at its left edge.
            rangeSlider.setValue(valueForXPosition(thumbLeft + halfThumbWidth));
        }

        private void moveUpperThumb() {
            int halfThumbWidth = thumbRect.width / 2;
            int thumbLeft = currentMouseX - upper_offset;
            int trackLeft = xPositionForValue(rangeSlider.getValue());
            int trackRight = trackRect.x + (trackRect.width - 1);
            int shift = lowerDragging ? selectionRect.width : 0;
            // Mirrors moveLowerThumb: the upper center stays at or right of the lower center (plus
            // the band width in a band drag) and at or left of the track's last pixel.
            thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth + shift);
            thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);
            setUpperThumbLocation(thumbLeft, thumbRect.y);
            // Extent is the value under the upper thumb center minus the lower value, so the upper
            // thumb marks value + extent.
            rangeSlider.setExtent(valueForXPosition(thumbLeft + halfThumbWidth) - rangeSlider.getValue());
        }
    }
}
