/*
 * A horizontal slider, three times its usual height, whose model value and extent serve as the
 * lower and upper ends of a selected range; it can also render a chart's plot as a background
 * image. Through setValue or setExtent the extent never drops below 10, and the lower end cannot
 * move past the upper one. updateUI installs a RangeSliderUI each time it runs.
 */
package gcla.ui;

import gcla.util.jfreechart.GCLAChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public final class RangeSlider extends JSlider {

    private RangeSliderUI range_slider_ui;
    private final GCLAChart chart;

    public RangeSlider(GCLAChart chart, BoundedRangeModel model) {
        super(SwingConstants.HORIZONTAL);
        setModel(model);
        this.chart = chart;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension def = super.getPreferredSize();
        return new Dimension(def.width, def.height * 3);
    }

    @Override
    public void updateUI() {
        range_slider_ui = new RangeSliderUI(this);
        setUI(range_slider_ui);
        updateLabelUIs();
    }

    // Set the lower value of the range property
    @Override
    public void setValue(int value) {
        int oldValue = getValue();
        if (oldValue == value) {
            return;
        }

        int oldExtent = getExtent();
        // For example, with value 50, extent 30 and minimum 0, setValue(70) gives value 70 and
        // extent max(10, 10) = 10, so the upper end stays at 80; setValue(-5) is raised to 0, and
        // the extent grows to 80.
        int newValue = Math.min(Math.max(getMinimum(), value), oldValue + oldExtent);
        int newExtent = Math.max(10, oldExtent + oldValue - newValue);
        getModel().setRangeProperties(newValue, newExtent, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    // Set the upper value of the range property
    public void setUpperValue(int value) {
        int lowerValue = getValue();
        // The extent is kept between 0 and the distance to the maximum; for example, with lower 20
        // and maximum 100, setUpperValue(150) gives an extent of 80.
        int newExtent = Math.min(Math.max(0, value - lowerValue), getMaximum() - lowerValue);
        if (getExtent() != newExtent) {
            super.setExtent(newExtent);
        }
    }

    @Override
    public void setExtent(int extent) {
        super.setExtent(Math.max(10, extent));
    }

    public int getUpperValue() {
        return getValue() + getExtent();
    }

    public BufferedImage createBackgroundImage(int width,int height){
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, width, height);
        // The plot fills the full height inside a rectangle inset 8 pixels on the left and right,
        // and is drawn with no rendering info, anchor or parent state; a gray line is then drawn
        // across the top edge.
        chart.getChart().getPlot().draw(g2, new Rectangle2D.Double(8, 0,width-16,height), null,null, null);
        g2.setColor(Color.gray);
        g2.drawLine(0, 0, width, 0);
        g2.dispose();
        return image;
    }
}
