package gcla.ui;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfree.chart.entity.ChartEntity;

/**
 * Represents a clickable mark on the timeline.
 * Consists of a line and label.
 */
public final class Markline extends ChartEntity {

    // a global map from mark to visibility state of the corresponding label
    // to reflect current visibility state of the label for a given mark
    private static final WeakHashMap<Mark, Boolean> labelsVisibilityMap =
        new WeakHashMap<Mark, java.lang.Boolean>();

    // mark for which this representation is created
    // it is used for appearance identification both of line and label
    private final Mark mark;

    /**
     * Initializes the representation with an area
     * occupied by the line on the timeline and a mark it corresponds to.
     * By default, the label is visible for user marks
     * and hidden for the other marks.
     * @param area area occupied by the line on the timeline
     * @param mark a mark it corresponds to.
     */
    public Markline(Shape area, Mark mark) {
        super(area);
        this.mark = mark;
    }

    /**{@inheritDoc} */
    @Override
    public String getToolTipText(){
        DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        return "<html>Category: " + mark.getCategory() + "<br>"+
               "Label: " + mark.getLabel() + "<br>" +
               "Time: " + dtm.convertToString(mark.getTimestamp(),DisplayTimeModel.TimeFormat.SIMPLE) +
               "<br><br><font color='gray'><i>"+
               KeyEvent.getKeyModifiersText(KeyEvent.SHIFT_MASK) +
               "-Click to show/hide markline label</i><br>"+
               "<i>" + KeyEvent.getKeyModifiersText(KeyEvent.SHIFT_MASK + KeyEvent.ALT_MASK) +
               "-Click to show/hide labels of selected markline category</i></font>";

    }

    /**
     * Returns a mark corresponding to this representation.
     * @return a mark corresponding to this representation.
     */
    public Mark getMark(){
        return mark;
    }

    /**
     * Checks if mark is selected.
     * @return <code>true</code> if mark is selected, <code>false</code> otherwise
     */
    public boolean isSelected(){
        return mark.isSelected();
    }
    /**
     * Checks if label for given mark is visible
     * @param mark
     * @return <code>true</code> if label is visible, <code>false</code> otherwise
     */
    public static boolean isLabelVisible(Mark mark) {
        Boolean visible = labelsVisibilityMap.get(mark);
        return visible == null ? mark.isUserMark() : visible.booleanValue();
    }

    /**
     * Checks if label of this markline is visible.
     * @return <code>true</code> if label is visible, <code>false</code> otherwise
     */
    public boolean isLabelVisible() {
        return isLabelVisible(mark);
    }


    /**
     * Sets visibility of the label for this markline.
     * @param visible visibility state of the label. <code>true</code> to make label visible.
     */
    public void setLabelVisible(boolean visible){
        labelsVisibilityMap.put(mark, visible);
    }

    /**
     * Changes current visibility state of the label visibility to the alternate.
     */
    public void changeLabelVisiblity(){
        boolean visible = isLabelVisible();
        labelsVisibilityMap.put(mark, !visible);
    }


    /**
     * Supplies attributes (fonts, colors, strokes)
     * for rendering markline and its label.
     */
    public final static class AttributesProvider {

        // color for all user markls (hardcoded)
        private static final Color userCategoryColor = Color.decode("#f81b1b");

        // font for label
        private static final java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
        
        private static final Map<String,Color> preferredColors = new HashMap<String,Color>();
        private static Iterator<Color> colors = null;

        private AttributesProvider() {
        }
        /**
         * Returns line color for a category 
         * @param category
         * @return category's color
         */
        public static Color getLineColor(String category){
            Color color = preferredColors.get(category);
            if (color == null) {
                color = Mark.USER_CATEGORY.equals(category)?userCategoryColor:colors.next();
                preferredColors.put(category, color);
            }
            return color;
        }
        public static void reset(){
            colors = ColorPalette.iterator();
        }
        public static void setPreferredCategoryColor(String category, Color color){
            preferredColors.put(category, color);
        }

        public static void updatePreferredColors(ConcurrentHashMap<String, Color> newColors){
            AtomicBoolean modified = new AtomicBoolean();
            for (Map.Entry<String,Color> entry : newColors.entrySet()){
                Color newColor = preferredColors.get(entry.getKey());
                if (newColor != null)
                    preferredColors.put(entry.getKey(), entry.getValue());
                modified.compareAndSet(false, newColor!=null);
            }
            if (modified.get()){
                MarksModel.fireModelChange();
            }
        }
        
        /**
         * Returns line color for a given mark.
         * @param mark
         * @return mark's color
         */
        public static Color getLineColor(Mark mark) {
            return getLineColor(mark.getCategory());
        }

        /**
         * Returns label color for a category or for all marks of the category.
         * @param category
         * @return black or white, whichever contrasts with the category's line color
         */
        public static Color getLabelColor(String category) {
            // labels are rendered on the same background as the lines
            Color color = getLineColor(category);

            int y = (299 * color.getRed() + 587 * color.getGreen() +
                     114 * color.getBlue()) / 1000;
            return y >= 128 ? Color.black : Color.white;
        }

        /**
         * Returns label color for a given mark.
         * @param mark
         * @return label color of the mark's category
         */
        public static Color getLabelColor(Mark mark) {
            return getLabelColor(mark.getCategory());
        }

        /**
         * Returns font for label of the given mark. The same font is used for all marks.
         * @param mark
         * @return label font
         */
        public static java.awt.Font getLabelFont(Mark mark) {
            return font;
        }
    }


    /**{@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ( !(obj instanceof Markline)) {
            return false;
        }
        return this.mark.equals(((Markline)obj).mark) && super.equals(obj);
    }

    /**{@inheritDoc} */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.mark);
        return hash;
    }

}
