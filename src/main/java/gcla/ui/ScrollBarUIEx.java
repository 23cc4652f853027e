/*
 * Gives Swing scroll bars a flat look. setup installs a new instance of this UI on both bars of a
 * pane and sets their thickness to 10 px. The arrow buttons are replaced by zero-size buttons, so
 * the track runs the whole length of the bar. The track is filled with one colour, and the thumb
 * is drawn inset and rounded, darker while it is being dragged.
 */
package gcla.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bars without arrow buttons: a light track and a rounded grey thumb.
 */
public final class ScrollBarUIEx extends BasicScrollBarUI {
    private static final Color TRACK = new Color(0xf4, 0xf4, 0xf4);
    private static final Color THUMB = new Color(0xb8, 0xb8, 0xb8);

    /**
     * Gives both scroll bars of the pane this look; with noBorder the pane
     * itself has no border either.
     */
    public static void setup(JScrollPane pane, boolean noBorder) {
        // Each bar gets its own UI instance because BasicScrollBarUI keeps per-bar state, such as
        // the scrollbar field and isDragging, which paintThumb reads.
        for (JScrollBar bar : new JScrollBar[]{pane.getVerticalScrollBar(), pane.getHorizontalScrollBar()}) {
            bar.setUI(new ScrollBarUIEx());
            // Only the thickness is fixed at 10 px; the 0 along the bar's length leaves that size
            // to the scroll pane's layout.
            bar.setPreferredSize(bar.getOrientation() == JScrollBar.VERTICAL
                    ? new Dimension(10, 0) : new Dimension(0, 10));
        }
        if (noBorder) {
            pane.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return createEmptyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createEmptyButton();
    }

    private static JButton createEmptyButton() {
        final JButton button = new JButton();
        // Preferred, minimum and maximum are all zero, so the layout gives the arrow buttons no
        // room whatever size limit it consults.
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        return button;
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        g.setColor(TRACK);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // A disabled bar, or one whose thumb has no area, shows just the track.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }
        g.setColor(isDragging ? THUMB.darker() : THUMB);
        // Insets the thumb by 2 px on every side with 6 px corner arcs; a 10 px thick bar
        // therefore gets a thumb 6 px thick.
        g.fillRoundRect(thumbBounds.x + 2, thumbBounds.y + 2,
                thumbBounds.width - 4, thumbBounds.height - 4, 6, 6);
    }
}
