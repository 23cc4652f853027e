/*
 * Toggle button that opens a subclass-built popup menu just below itself and paints a small arrow
 * in its lower right corner. Each click builds a new popup, and a listener keeps the button
 * selected only while that popup is showing. The nested check box classes serve as popup entries:
 * they draw a hover highlight, reserve icon space or show a show/hide icon, and can draw a colored
 * dot.
 */
package gcla.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

abstract public class GCLAPopupButton extends JToggleButton {
    public GCLAPopupButton(Icon icon) {
        setIcon(icon);
        // The size is fixed at 54 by 44 pixels.
        setPreferredSize(new Dimension(54,44));
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh popup comes from the subclass on every click, so its items reflect the
                // current state.
                JPopupMenu popupMenu = createPopupMenu();
                // The toggle state follows the popup's visibility, so the button stays pressed
                // exactly while the menu is open.
                popupMenu.addPopupMenuListener(new PopupMenuListener() {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        setSelected(true);
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        setSelected(false);
                    }

                    @Override
                    public void popupMenuCanceled(PopupMenuEvent e) {
                        setSelected(false);
                    }
                });
                // The popup opens at the button's left edge, 2 pixels above its bottom, so the two
                // overlap slightly.
                popupMenu.show(GCLAPopupButton.this, 0, GCLAPopupButton.this.getSize().height-2);
            }
        });
        putClientProperty("autoscale", Boolean.TRUE);
    }

    abstract protected JPopupMenu createPopupMenu();

    /**
     * The constructor calls addActionListener, setPreferredSize and setIcon, and making them final
     * keeps subclass overrides from running before the subclass is initialized.
     */
    @Override
    final public void addActionListener(ActionListener l) {
        super.addActionListener(l);
    }

    @Override
    final public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
    }

    @Override
    final public void setIcon(Icon defaultIcon) {
        super.setIcon(defaultIcon);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics g2 = g.create();
        // The arrow sits 14 pixels from the right edge and 10 from the bottom; it is an
        // 8-pixel-wide, 5-pixel-tall triangle pointing down, drawn gray when the button is
        // disabled.
        g2.translate(getWidth()-14, getHeight()-10);
        g2.setColor(isEnabled() ? Color.black : Color.gray);
        g2.fillPolygon(new int[]{0,8,4}, new int[]{0,0,5}, 3);
        g2.dispose();
    }

    static protected class CustomJCheckBox extends JCheckBox {
        /**
         * A transparent 36 by 15 image reserves space at the left of each entry, where subclasses
         * draw their own icon and dot.
         */
        private static final Icon empty = new ImageIcon(new BufferedImage(36,15,BufferedImage.TYPE_INT_ARGB));
        private boolean isMouseOver;

        public CustomJCheckBox(String label, boolean isSelected) {
            super(label, isSelected);
        }

        /**
         * Hover is tracked from enter and exit events so that paintComponent can highlight the
         * entry under the mouse.
         */
        @Override
        protected void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);
            switch(e.getID()) {
                case MouseEvent.MOUSE_ENTERED:
                    isMouseOver = true;
                    break;
                case MouseEvent.MOUSE_EXITED:
                    isMouseOver = false;
                    break;
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D tmp = (Graphics2D)g.create();
            // The highlight fills the clip area, and it is drawn before the normal painting so the
            // label shows on top.
            Rectangle clip = g.getClip().getBounds();
            if (isMouseOver) {
                tmp.setColor(Color.lightGray);
                tmp.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
            tmp.dispose();
            super.paintComponent(g);
        }

        @Override
        public Insets getMargin() {
            return new Insets(0,0,0,10);
        }

        @Override
        public Icon getIcon() {
            return empty;
        }
    }

    static abstract protected class ShowAllPopupMenuItem {
        
    }

    static abstract protected class PopupMenuItem extends CustomJCheckBox {
        /**
         * Both icons are loaded once, when the class is first used, from resources on the class
         * path.
         */
        private static final Icon show = new ImageIcon(PopupMenuItem.class.getResource("/gcla/resources/show.png"));
        private static final Icon hide = new ImageIcon(PopupMenuItem.class.getResource("/gcla/resources/hide.png"));
        private final Paint paint;

        protected PopupMenuItem(String label, boolean isSelected, Paint paint) {
            super(label, isSelected);
            this.paint = paint;
            initListeners();
        }

        @Override
        final public Icon getIcon() {
            return isSelected() ? show : hide;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D tmp = (Graphics2D)g.create();
            Rectangle clip = g.getClip().getBounds();
            if (paint != null) {
                tmp.setPaint(paint);
                // The 10-pixel dot is drawn after normal painting at x 24, vertically centered in
                // the clip, so it lands inside the reserved icon area; with a null paint, no dot
                // is drawn.
                tmp.fillOval(24, (clip.height-10)/2, 10, 10);
            }
            tmp.dispose();
        }

        private void initListeners() {
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Swing flips the check box's selected state before it fires the action, so
                    // performItemAction sees the new state.
                    performItemAction();
                }

            });
        }

        abstract protected void performItemAction();
    }
}
