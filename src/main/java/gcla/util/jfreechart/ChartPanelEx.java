/*
 * Wraps a JFreeChart panel with the interactions of the GC log charts. Legend tooltips show
 * per-series statistics for the visible time range. Clicks select data items and marklines, toggle
 * series visibility from the legend, open a time-unit popup on the axis label, and edit user mark
 * labels in place. The panel also carries a favorite star and copy shortcuts. Listeners on the
 * shared marks, category, display-time, config and selection models are attached in addNotify and
 * detached in removeNotify, so they live only while the panel is displayable. Changes to marks,
 * categories and config properties make the wrapped chart fire a change so it repaints. A
 * display-time change replaces the domain axis instead.
 */
package gcla.util.jfreechart;

import gcla.actions.MarksActions;
import gcla.actions.ViewGCLogAction;
import gcla.api.GCLAConfig;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.DisplayTimeModel;
import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.PlotSeriesVisibilityModel;
import gcla.model.TimeRangeSelectionModel;
import gcla.model.spi.DataSeriesStatistics;
import gcla.ui.DisplayTimeUnitsSelector;
import gcla.ui.Markline;
import gcla.util.Utilities;

import gclog.model.api.TimeRange;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.openide.util.Lookup;

public final class ChartPanelEx extends ChartPanel implements Lookup.Provider {

    /**
     * Wrapper that supplies the JFreeChart, the graph definition used for favorites and file
     * names, and the info elements created for clicked data items.
     */
    private final GCLAChart chart;
    /**
     * One shared listener that only fires a chart change. It is registered on the marks model, the
     * categories model and two config properties in addNotify.
     */
    private final ChangeListenerImpl changeListener;
    /**
     * Taken from marksModel in the constructor; changes to it repaint the chart through
     * changeListener.
     */
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    private final MarksModel marksModel;
    /**
     * Always empty; getLookup returns this same instance.
     */
    private final Lookup lookup = Lookup.EMPTY;
    /**
     * When true, the popup menu gets the markline and config items, the domain axis stays visible
     * and shift-clicks on marklines toggle labels.
     */
    private final boolean isMainPanel;
    private final DisplayTimeModel displayTimeModel;
    /**
     * Installs a new NumberAxisEx as the domain axis each time the display-time model changes, and
     * once more on every addNotify.
     */
    private final ChangeListener displayTimeModelListener;
    /**
     * The minimum of two fraction digits is fixed here. formatNumber resets the maximum on every
     * call, so each format depends on the call just before it.
     */
    private final NumberFormat nf;
    private final LabelsVisibilitySupport labelsVisibilitySupport;
    /**
     * Location returned by getToolTipLocation for the last legend item, reused until the mouse
     * moves to another legend item.
     */
    private Point lastTooltipLocation;
    /**
     * Last legend tooltip rectangle in panel coordinates; getToolTipLocation checks the mouse
     * against it before recomputing.
     */
    private Rectangle lastTooltipBounds;
    /**
     * Legend item the cached location belongs to; null until the first legend hover, which forces
     * the first computation.
     */
    private LegendItemEntity lastLegendItemEntity;

    public ChartPanelEx(final GCLAChart chart, boolean mouseZoomable, boolean mainPanel) {
        // The second argument turns on off-screen buffering in ChartPanel.
        super(chart.getChart(), true);

        // Explicit 100x100 minimum and preferred sizes take precedence over any size the custom
        // layout installed for the star button reports.
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(100, 100));
        this.chart = chart;
        this.isMainPanel = mainPanel;
        // The marks model must be present in the context, because getCategoriesModel is called on
        // it without a null check.
        this.marksModel = GCLAContext.lookup(MarksModel.class);
        this.logMarklinesVisibilityModel = marksModel.getCategoriesModel();
        // Must be created before the popup menu is built below, since its submenu is added there.
        this.labelsVisibilitySupport = new LabelsVisibilitySupport(this);

        setMouseZoomable(mouseZoomable);
        addChartMouseListener(new ChartMouseListenerImpl());

        // Only the main panel gets the extra popup entries; other panels have their popup menu
        // removed entirely.
        if(isMainPanel) {
            JPopupMenu menu = getPopupMenu();
            menu.addSeparator();
            menu.add(labelsVisibilitySupport.getMenuPresenter());
            menu.addSeparator();
            menu.add(Utilities.createGCLAPropertyActivationMenuItem("Use GC Type-specific shapes", GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES));
            menu.add(Utilities.createGCLAPropertyActivationMenuItem("Draw Selected Event Phases", GCLAConfig.PROPERTY_DRAW_EVENT_PHASES));
            menu.add(Utilities.createGCLAPropertyActivationMenuItem("Show Item# in Tooltips", GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP));
        }
        else setPopupMenu(null);

        // Depends on the chart's own main-chart flag, not on the mainPanel argument, so the two
        // can differ.
        if(chart.isMainChart()) addFavoriteToggleButton();

        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS. Ctrl+C copies the
        // selected item's text, and Ctrl+Shift+C adds its log line. Both use WHEN_FOCUSED, which
        // is why chartMouseClicked requests focus.
        int keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask, false);
        KeyStroke shift_copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask|InputEvent.SHIFT_MASK, false);
        registerKeyboardAction(new CopyJFreeChartElement(false), "COPY", copy, JComponent.WHEN_FOCUSED);
        registerKeyboardAction(new CopyJFreeChartElement(true), "COPY", shift_copy, JComponent.WHEN_FOCUSED);

        changeListener = new ChangeListenerImpl(chart);
        displayTimeModel = GCLAContext.lookup(DisplayTimeModel.class);
        // A fresh axis is built rather than reconfigured. It is hidden on non-main panels so
        // stacked charts do not repeat the time axis.
        displayTimeModelListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                NumberAxisEx axis = new NumberAxisEx();
                axis.setVisible(isMainPanel);
                chart.getChart().getXYPlot().setDomainAxis(axis);
            }
        };

        // Grouping separators plus at least two decimals, e.g. 1234.5 prints as 1,234.50 in an
        // English locale.
        nf = Utilities.getNumberFormat();
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);
    }

    /**
     * Maps a mouse point into chart drawing coordinates by removing the insets and undoing
     * ChartPanel's scale. Example: x=210, left inset 10, scale 2 gives 100. Returns null before
     * the first render or when no entity collection exists.
     */
    ChartEntity getEntity(MouseEvent e) {
        ChartRenderingInfo info = getChartRenderingInfo();
        if (info == null) return null;
        EntityCollection entities = info.getEntityCollection();
        if (entities == null) return null;
        Insets insets = getInsets();
        return entities.getEntity((int) ((e.getX() - insets.left) / getScaleX()),
                                  (int) ((e.getY() - insets.top) / getScaleY()));
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        ChartEntity entity = getEntity(e);
        if(entity == null) return null;
        // Non-legend entities keep the tooltip JFreeChart generated for them.
        if(!(entity instanceof LegendItemEntity)) return entity.getToolTipText();

        LegendItemEntity lie = (LegendItemEntity)entity;
        // The visible-range model is assumed present here, unlike in restoreAutoDomainBounds.
        TimeRangeSelectionModel.VisibleTimeRangeModel vtrModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        TimeRange vtr = vtrModel.getSelection();
        String vtrString = vtr.toString();

        String tooltip = lie.getToolTipText();
        // The computed tooltip is cached in the entity, prefixed with the visible range's string.
        // While the range is unchanged, the prefix is stripped and the cached HTML is reused.
        // After the range changes the prefix no longer matches and statistics are recomputed.
        if(tooltip != null && tooltip.startsWith(vtrString)) { // Details are in tooltip
            tooltip = tooltip.substring(vtrString.length());
        }
        else {
            // Assumes every legend dataset is a TimeSeriesCollection; any other dataset type fails
            // this cast.
            TimeSeriesCollection tsc = (TimeSeriesCollection) lie.getDataset();
            TimeSeries series = tsc.getSeries(lie.getSeriesKey());

            DataSeriesStatistics s = Utilities.calculateStatistics(series, vtr);
            // With no statistics available (null), the tooltip shows only the bold series
            // description.
            if(s == null) tooltip = "<html><b>" + series.getDescription() + "</b>";
            else tooltip = "<html><b>" + series.getDescription() + "</b><hr>" + toHTMLTable(s);
            lie.setToolTipText(vtrString + tooltip);
        }

        return tooltip;
    }

    /**
     * Returns the first screen configuration whose bounds contain the point, so tooltip clamping
     * uses the monitor under the mouse. If none matches, it falls back to the panel's own
     * configuration.
     */
    private GraphicsConfiguration getDrawingGC(Point toFind) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = env.getScreenDevices();
        for(GraphicsDevice gd : gds) {
            GraphicsConfiguration[] gcs = gd.getConfigurations();
            for(GraphicsConfiguration gc : gcs) {
                Rectangle rect = gc.getBounds();
                if(rect.contains(toFind)) return gc;
            }
        }

        return getGraphicsConfiguration();
    }

    /**
     * Legend tooltips are placed just below the legend item rather than at the mouse, and kept on
     * the screen.
     */
    @Override
    public Point getToolTipLocation(MouseEvent e) {
        ChartEntity entity = getEntity(e);
        if(entity instanceof LegendItemEntity) {
            LegendItemEntity lie = (LegendItemEntity)entity;
            // Recomputes only when a different legend item is hovered or the mouse is inside the
            // previous tooltip area. Otherwise the cached location is returned, which keeps the
            // tooltip still while the mouse moves within one item.
            if(!lie.equals(lastLegendItemEntity) || lastTooltipBounds.contains(e.getPoint())) {
                lastLegendItemEntity = lie;
                JToolTip tip = createToolTip();
                // Sets the text so the preferred size below reflects the real HTML content.
                tip.setTipText(getToolTipText(e)); // initialize tooltip
                JPanel tmp = new JPanel(new BorderLayout());
                tmp.add(tip, BorderLayout.CENTER);
                tmp.removeAll();
                // The tip is briefly parented to a throwaway panel and removed again before its
                // preferred size is read.
                Dimension tipSize = tip.getPreferredSize();
                Rectangle itemBounds = entity.getArea().getBounds();
                // Converts the item bounds from chart to panel coordinates and adds a 5-pixel gap.
                // Example: y=40, height=12, scale 1 gives y=57.
                int y = (int)(getScaleY() * (itemBounds.y + itemBounds.height)) + 5;
                int x = (int)(getScaleX() * itemBounds.x) + 5;

                GraphicsConfiguration gc = getDrawingGC(e.getLocationOnScreen());
                Rectangle screenBounds = gc.getBounds();
                Point screenPoint = new Point(x, y);
                SwingUtilities.convertPointToScreen(screenPoint, this);
                Rectangle screenTipBounds = new Rectangle(screenPoint, tipSize);
                // If the tip would leave the screen, x moves to the item's right edge. y is raised
                // by the overflow below the screen bottom (tip bottom 1130 vs screen bottom 1080
                // raises it by 50). If the right edge would still be crossed, the tip is placed
                // left of the item.
                if(!screenBounds.contains(screenTipBounds)) {
                    x = (int)(getScaleX() * (itemBounds.x + itemBounds.width)) + 5;
                    screenPoint = new Point(x, y);
                    SwingUtilities.convertPointToScreen(screenPoint, this);
                    y -= Math.max(0, (screenTipBounds.height + screenTipBounds.y) - (screenBounds.height + screenBounds.y));
                    if(screenPoint.x + tipSize.width > screenBounds.x + screenBounds.width)
                        x = (int)(getScaleX() * itemBounds.x) - 5 - tipSize.width;
                }

                // Stored in panel coordinates, the same space as e.getPoint() in the check above.
                lastTooltipBounds = new Rectangle(x, y, tipSize.width, tipSize.height);
                lastTooltipLocation = new Point(x, y);
            }
            return lastTooltipLocation;
        }

        return super.getPopupLocation(e);
    }

    /**
     * Builds the statistics table for the legend tooltip. The item count comes first, then the six
     * statistics, then the outlier count and the regular-value bounds.
     */
    private String toHTMLTable(DataSeriesStatistics s) {
        StatsEntry[] data = {
            new StatsEntry("Min", s.min),
            new StatsEntry("Max", s.max),
            new StatsEntry("Q1", s.q1),
            new StatsEntry("Mean", s.mean),
            new StatsEntry("Median", s.median),
            new StatsEntry("Q3", s.q3)
        };
        // Rows are ordered by value, not by name. If the mean is 5 and the median 3, Median is
        // listed before Mean. Arrays.sort on objects is stable, so equal values keep the order
        // declared above.
        Arrays.sort(data, new Comparator<StatsEntry>() {
            @Override
            public int compare(StatsEntry o1, StatsEntry o2) {
                return Double.compare(o1.value, o2.value);
            }
        });

        StringBuilder sb = new StringBuilder();
        sb.append("<table cellpadding='0' border='0' align='center'>");
        sb.append("<tr><th style='padding: 10px 5px 10px 5px' colspan='2'>Selected TimeRange Statistics</th></tr>");
        sb.append("<tr><td style='padding:  0px 5px 10px 5px'>Items:</td><td style='padding: 0px 5px 10px 5px'>").append(s.numberOfElements).append("</td></tr>");

        for(StatsEntry e : data) {
            sb.append("<tr><td style='padding: 0px 5px 0px 5px'>");
            sb.append(e.name);
            sb.append(":</td><td style='padding: 0px 5px 0px 5px'>");
            sb.append(formatNumber(e.value)).append("</td></tr>");
        }

        sb.append("<tr><td style='padding: 10px 5px 0px 5px'>Outliers:</td><td style='padding: 10px 5px 0px 5px'>").append(s.numberOfOutliers).append("</td></tr>");
        sb.append("<tr><td style='padding: 0px 5px 0px 5px'>Min Regular Value:</td><td style='padding: 0px 5px 0px 5px'>").append(formatNumber(s.minRegularValue)).append("</td></tr>");
        sb.append("<tr><td style='padding: 0px 5px 10px 5px'>Max Regular Value:</td><td style='padding: 0px 5px 10px 5px'>").append(formatNumber(s.maxRegularValue)).append("</td></tr>");
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Values above 1 get at most two decimals. Values of 1 or less, including negatives, get up to
     * six. Example: 0.0001234 prints as 0.000123 and 1234.567 as 1,234.57.
     */
    private String formatNumber(double value) {
        nf.setMaximumFractionDigits(value > 1? 2: 6);
        return nf.format(value);
    }

    @Override
    public void addNotify() {
        // Listeners are attached only while the panel is in a displayable hierarchy, and
        // removeNotify detaches every one. This keeps the shared models from holding removed
        // panels.
        super.addNotify();
        marksModel.addChangeListener(changeListener);
        logMarklinesVisibilityModel.addChangeListener(changeListener);
        displayTimeModel.addChangeListener(displayTimeModelListener);
        // Called directly so a freshly attached panel gets an axis for the current display unit
        // without waiting for a change.
        displayTimeModelListener.stateChanged(null);
        GCLAConfig.addPropertyChangeListener(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES, changeListener);
        GCLAConfig.addPropertyChangeListener(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES, changeListener);
        GCLAElementSelectionModel.getInstance().addChangeListener(labelsVisibilitySupport.elemSelPcl);
        // Syncs the markline menu enablement with whatever is already selected.
        labelsVisibilitySupport.elemSelPcl.stateChanged(null);
    }

    @Override
    public void removeNotify() {
        // Detaches in the reverse order of addNotify, before the superclass tears the component
        // down.
        GCLAElementSelectionModel.getInstance().removeChangeListener(labelsVisibilitySupport.elemSelPcl);
        GCLAConfig.removePropertyChangeListener(GCLAConfig.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES, changeListener);
        GCLAConfig.removePropertyChangeListener(GCLAConfig.PROPERTY_DRAW_EVENT_PHASES, changeListener);
        logMarklinesVisibilityModel.removeChangeListener(changeListener);
        marksModel.removeChangeListener(changeListener);
        displayTimeModel.removeChangeListener(displayTimeModelListener);
        super.removeNotify();
    }

    /**
     * Adds a star toggle in the top-right corner that adds or removes this graph's ID from the
     * favorites model. The icon swaps with the state.
     */
    private void addFavoriteToggleButton() {
        ImageIcon activeIcon = new ImageIcon(ChartPanelEx.class.getResource("/gcla/resources/star-active.png"));
        ImageIcon inactiveIcon = new ImageIcon(ChartPanelEx.class.getResource("/gcla/resources/star-inactive.png"));

        final JToggleButton b = new JToggleButton();
        b.setOpaque(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);

        b.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(b.isSelected()) {
                    FavoriteGraphsModel.getModel().add(chart.getGraphDefinition().getID());
                    b.setIcon(activeIcon);
                }
                else {
                    FavoriteGraphsModel.getModel().remove(chart.getGraphDefinition().getID());
                    b.setIcon(inactiveIcon);
                }
            }
        });
        // Initial state comes from the favorites model, so a graph that is already a favorite
        // shows the active star.
        b.setSelected(FavoriteGraphsModel.getModel().contains(chart.getGraphDefinition().getID()));
        b.setIcon(b.isSelected()? activeIcon: inactiveIcon);
        b.setPreferredSize(new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight()));

        // Replaces the panel's layout with one that only positions the star: icon-sized, 10 pixels
        // from the right edge and 3 from the top.
        setLayout(new LayoutManager() {
            @Override public void addLayoutComponent(String name, Component comp) {}
            @Override public void removeLayoutComponent(Component comp) {}
            @Override public Dimension preferredLayoutSize(Container parent) {
                return new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight());
            }
            @Override public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(b.getIcon().getIconWidth(), b.getIcon().getIconHeight());
            }
            @Override public void layoutContainer(Container parent) {
                Rectangle bounds = getBounds();
                // Only the panel width is used. Example: width 500 and a 16-pixel icon put the
                // star at x=474.
                b.setBounds(bounds.width - b.getIcon().getIconWidth() - 10, 3,
                            b.getIcon().getIconWidth(), b.getIcon().getIconHeight());
            }
        });
        b.putClientProperty("autoscale", Boolean.TRUE);
        add(b);
    }

    /**
     * Resetting the domain does not autoscale the plot; it selects the full range in the shared
     * visible-range model. Nothing happens if that model is absent.
     */
    @Override
    public void restoreAutoDomainBounds() {
        TimeRangeSelectionModel.VisibleTimeRangeModel model = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        if(model != null) model.selectAll();
    }

    @Override
    public void doSaveAs() throws IOException {
        // The panel's window must be a Frame, or this cast fails.
        FileDialog dialog = new FileDialog((Frame)SwingUtilities.windowForComponent(this));
        dialog.setTitle("Save Image As");
        String dir = GCLAConfig.getLastSelectedDir();
        // Falls back to the working directory when no directory has been remembered.
        if(dir == null) dir = ".";
        dialog.setDirectory(dir);
        dialog.setMode(FileDialog.SAVE);
        dialog.setMultipleMode(false);
        dialog.setFile(chart.getGraphDefinition().getDefaultSaveAsFileName() + ".png");
        dialog.setVisible(true);

        try {
            String fname = dialog.getFile();
            // getFile returns null when the dialog was cancelled, and nothing is saved.
            if(fname == null) return;

            // The extension is appended when missing. A file name of heap becomes heap.png.
            if(!fname.endsWith(".png")) fname += ".png";

            File file = new File(dialog.getDirectory(), fname);
            // Remembers the target directory for the next save dialog.
            GCLAConfig.setLastSelectedDir(file.getParentFile().getAbsolutePath());

            // The image uses the panel's current pixel size, not the chart's preferred size.
            ChartUtils.saveChartAsPNG(file, getChart(), getWidth(), getHeight(), new ChartRenderingInfo());
        }
        finally {
            // The dialog is disposed whether saving succeeds, fails or is cancelled.
            dialog.dispose();
        }
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Builds the Marklines submenu. Its six items share one action that decides what to do by
     * which item fired. The mark and category items are enabled only while a Mark is the global
     * selection; the show-all and hide-all items stay enabled.
     */
    private final class LabelsVisibilitySupport {
        private final JMenu menu = new JMenu("Marklines");
        private final JMenuItem showMarkLabel;
        private final JMenuItem hideMarkLabel;
        private final JMenuItem showCategoryLabel;
        private final JMenuItem hideCategoryLabel;
        private final JMenuItem showAllLabels;
        private final JMenuItem hideAllLabels;
        private final ChangeListener elemSelPcl;
        private Mark activeMark;

        public LabelsVisibilitySupport(ChartPanel panel) {
            Action labelVisibilityAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Marklines are found among the entities from the last rendering, so only
                    // marklines drawn in that render are affected.
                    Collection entities = getChartRenderingInfo().getEntityCollection().getEntities();
                    Object source = e.getSource();
                    if(showAllLabels.equals(source) || hideAllLabels.equals(source)) {
                        for(Object entity : entities) {
                            if(entity instanceof Markline) {
                                ((Markline)entity).setLabelVisible(showAllLabels.equals(source));
                            }
                        }
                    }
                    else if(showMarkLabel.equals(source) || hideMarkLabel.equals(source)) {
                        for(Object entity : entities) {
                            // Matches by identity with the selected mark and stops at the first
                            // matching markline.
                            if(entity instanceof Markline && activeMark == ((Markline)entity).getMark()) {
                                ((Markline)entity).setLabelVisible(showMarkLabel.equals(source));
                                break;
                            }
                        }
                    }
                    else if(showCategoryLabel.equals(source) || hideCategoryLabel.equals(source)) {
                        // activeMark is non-null here because these items are disabled whenever it
                        // is null.
                        String category = activeMark.getCategory();
                        for(Object entity : entities) {
                            if(entity instanceof Markline) {
                                if(category.equals(((Markline)entity).getMark().getCategory())) {
                                    ((Markline)entity).setLabelVisible(showCategoryLabel.equals(source));
                                }
                            }
                        }
                    }
                    // Forces a repaint so label visibility changes show immediately.
                    getChart().fireChartChanged();
                }
            };

            // Registered on the global selection model in addNotify. Every selection change
            // re-runs activate.
            elemSelPcl = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    activate(GCLAElementSelectionModel.getInstance().getSelectedElement());
                }
            };

            showMarkLabel = add(menu, "Show Label of Selected Markline", labelVisibilityAction);
            hideMarkLabel = add(menu, "Hide Label of Selected Markline", labelVisibilityAction);
            showCategoryLabel = add(menu, "Show Labels of Selected Markline Category", labelVisibilityAction);
            hideCategoryLabel = add(menu, "Hide Labels of Selected Markline Category", labelVisibilityAction);
            showAllLabels = add(menu, "Show Labels of All Marklines", labelVisibilityAction);
            hideAllLabels = add(menu, "Hide Labels of All Marklines", labelVisibilityAction);

            // Starts with the mark-dependent items disabled until a selection arrives.
            activate(null);
        }

        private JMenuItem add(JMenu menu, String text, Action action) {
            JMenuItem item = new JMenuItem(action);
            item.setText(text);
            menu.add(item);
            return item;
        }

        private void activate(Object entity) {
            // Any selection that is not a Mark, such as a data-point element or null, clears
            // activeMark and disables the four items.
            activeMark = entity instanceof Mark? (Mark)entity: null;
            boolean enableActions = activeMark != null;
            showMarkLabel.setEnabled(enableActions);
            showCategoryLabel.setEnabled(enableActions);
            hideMarkLabel.setEnabled(enableActions);
            hideCategoryLabel.setEnabled(enableActions);
        }

        public JMenu getMenuPresenter() {
            return menu;
        }
    }

    /**
     * Handles left-button clicks by entity type and sets the hand cursor over the clickable areas.
     */
    private class ChartMouseListenerImpl implements ChartMouseListener {

        @Override
        public void chartMouseClicked(ChartMouseEvent cme) {
            MouseEvent trigger = cme.getTrigger();
            ChartEntity entity = cme.getEntity();

            // Only the left button is handled; right clicks stay with ChartPanel's popup menu.
            if(trigger.getButton() != MouseEvent.BUTTON1) return;

            GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();

            if(entity instanceof XYItemEntity) {
                XYItemEntity e = (XYItemEntity) entity;
                JFreeChartRecordElement elem = chart.createInfoElementFor(e);
                selectionModel.setSelectedElement(elem);
                // A double click also opens the log view for the newly selected element through
                // the shared action.
                if(trigger.getClickCount() == 2) ViewGCLogAction.getAction().actionPerformed(null);
            }
            else if(entity instanceof LegendItemEntity) {
                PlotSeriesVisibilityModel model = GCLAContext.lookup(PlotSeriesVisibilityModel.class);
                if(model != null) {
                    LegendItemEntity e = (LegendItemEntity) entity;
                    XYDataset dataset = (XYDataset)e.getDataset();
                    // the model keeps one entry per legend item, in legend order
                    LegendItemCollection items = getChart().getPlot().getLegendItems();
                    int index = 0;
                    while(items.get(index).getDataset() != dataset || !items.get(index).getSeriesKey().equals(e.getSeriesKey())) index++;
                    PlotSeriesVisibilityModel.SeriesInfo info = model.getSeriesInfoData().get(index);
                    // Flips the stored visibility of the clicked series.
                    info.setVisible(!info.isVisible());
                }
            }
            else if(entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity)entity).getAxis();
                if(axis instanceof NumberAxisEx) {
                    NumberAxisEx naxis = (NumberAxisEx)axis;
                    Shape labelBounds = naxis.getLabelBounds();
                    // Only clicks inside the axis label open the time-unit menu; clicks elsewhere
                    // on the axis do nothing.
                    if(labelBounds != null && labelBounds.contains(trigger.getPoint())) {
                        JPopupMenu menu = new JPopupMenu();
                        DisplayTimeUnitsSelector selector = new DisplayTimeUnitsSelector();
                        for(Component menuComponent : selector.getMenuComponents()) menu.add(menuComponent);
                        Rectangle r = labelBounds.getBounds();
                        menu.addPopupMenuListener(new PopupMenuListener() {
                            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                            // Repaints when the menu closes so the area it covered is redrawn.
                            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { repaint(); }
                            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
                        });
                        // The menu opens directly below the label.
                        menu.show(ChartPanelEx.this, r.x, r.y + r.height);
                    }
                }
            }
            else if(entity instanceof Markline) {
                final Markline markline = (Markline)entity;
                final Mark mark = markline.getMark();

                // On the main panel, shift-click toggles this markline's label. Shift+Alt-click
                // sets every markline in the same category to the opposite of the clicked label's
                // state: a visible clicked label hides the whole category.
                if(isMainPanel && trigger.isShiftDown()) {
                    if(trigger.isAltDown()) {
                        Collection allEntities = getChartRenderingInfo().getEntityCollection().getEntities();
                        boolean visible = !markline.isLabelVisible();
                        String category = markline.getMark().getCategory();
                        for(Object e : allEntities) {
                            if(e instanceof Markline) {
                                Markline m = (Markline)e;
                                if(m.getMark().getCategory().equals(category)) m.setLabelVisible(visible);
                            }
                        }
                    }
                    else {
                        markline.changeLabelVisiblity();
                    }
                }
                else {
                    // Only a single click on the visible label of a user mark that is already
                    // selected can start inline editing.
                    if(mark.isUserMark() && markline.isSelected() && markline.isLabelVisible() && trigger.getClickCount() == 1) {
                        Point labelLocation = cme.getEntity().getArea().getBounds().getLocation();
                        final Point point = translateJava2DToScreen(labelLocation);
                        String label  = mark.getLabel();
                        final JTextField fld = new JTextField(label);
                        fld.setBackground(Markline.AttributesProvider.getLineColor(mark));
                        fld.setForeground(Markline.AttributesProvider.getLabelColor(mark));
                        // This Graphics is disposed in focusLost when editing starts, or below
                        // when the click misses the label.
                        final Graphics2D g = (Graphics2D)getGraphics();
                        final FontMetrics fm = g.getFontMetrics(fld.getFont());
                        Rectangle textBound = fm.getStringBounds(label, g).getBounds();
                        final int dx = 3;
                        final int dy = -2;
                        // Field width is the text width plus 11 and height the text height plus 6,
                        // offset by (3, -2). Example: text 40x14 at (100, 50) gives (103, 48, 51,
                        // 20).
                        Rectangle fldBounds = new Rectangle(dx + point.x, dy + point.y, 8 + 3 + textBound.width, 6 + textBound.height);

                        if(fldBounds.contains(trigger.getPoint())) try {
                            fld.setBorder(new EmptyBorder(2, 6, 2, 4));
                            fld.setSelectionStart(0);
                            fld.setSelectionEnd(label.length());
                            fld.setBounds(fldBounds);
                            // The drawn label is cleared while the field covers it, and mark
                            // actions are disabled until editing ends.
                            mark.setLabel("", false);
                            getChart().fireChartChanged();
                            MarksActions.enable(false);
                            final AtomicBoolean cancelled = new AtomicBoolean(false);
                            InputMap im = fld.getInputMap();
                            ActionMap am = fld.getActionMap();
                            // Escape and Enter both remove the field. focusLost then finishes the
                            // edit: it restores the original label after Escape, otherwise it
                            // stores the field text, re-enables the actions and repaints.
                            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
                            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");
                            am.put("cancel", new AbstractAction() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    cancelled.set(true);
                                    remove(fld);
                                }
                            });
                            am.put("submit", new AbstractAction() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    mark.setLabel(fld.getText(), true);
                                    remove(fld);
                                }
                            });
                            // Resizes the field with the same formula on every edit, so it grows
                            // and shrinks with the text.
                            fld.getDocument().addDocumentListener(new DocumentListener() {
                                private void update() {
                                    Rectangle textBound = fm.getStringBounds(fld.getText(), g).getBounds();
                                    fld.setBounds(dx + point.x, dy + point.y, 8 + 3 + textBound.width, 6 + textBound.height);
                                }
                                @Override public void insertUpdate(DocumentEvent e) { update(); }
                                @Override public void removeUpdate(DocumentEvent e) { update(); }
                                @Override public void changedUpdate(DocumentEvent e) { update(); }
                            });
                            fld.addFocusListener(new FocusAdapter() {
                                @Override
                                public void focusLost(FocusEvent e) {
                                    mark.setLabel(cancelled.get()? label: fld.getText(), !cancelled.get());
                                    remove(fld);
                                    g.dispose();
                                    MarksActions.enable(true);
                                    selectionModel.update(mark);
                                    getChart().fireChartChanged();
                                }
                            });
                            ChartPanelEx.this.add(fld);
                            // Focus is requested after the current event has been handled, once
                            // the field has been added.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    fld.requestFocusInWindow();
                                }
                            });
                        }
                        catch(Exception ex) {
                            Logger.getLogger(ChartPanelEx.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if(!fldBounds.contains(trigger.getPoint())) g.dispose();
                    }

                    // The clicked mark becomes the selection whether or not editing started; a
                    // double click also opens the log view.
                    selectionModel.setSelectedElement(mark);
                    if(trigger.getClickCount() == 2) ViewGCLogAction.getAction().actionPerformed(null);
                }
            }
            else if(trigger.getClickCount() == 2) {
                // A double click on any other area resets the range zoom using ChartPanel's own
                // command.
                actionPerformed(new ActionEvent(ChartPanelEx.this, 0, ChartPanel.ZOOM_RESET_RANGE_COMMAND));
            }

            // Focus is needed for the WHEN_FOCUSED copy shortcuts registered in the constructor.
            requestFocusInWindow();
        }

        /**
         * Shows the hand cursor over legend items and over a NumberAxisEx label, the same areas
         * that chartMouseClicked reacts to; everywhere else the cursor is the default.
         */
        @Override
        public void chartMouseMoved(ChartMouseEvent cme) {
            ChartEntity entity = cme.getEntity();
            if(entity instanceof LegendItemEntity) {
                ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return;
            }
            else if(entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity)entity).getAxis();
                if(axis instanceof NumberAxisEx) {
                    NumberAxisEx naxis = (NumberAxisEx)axis;
                    Shape labelBounds = naxis.getLabelBounds();
                    if(labelBounds != null && labelBounds.contains(cme.getTrigger().getPoint())) {
                        ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return;
                    }
                }
            }
            ChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

    }

    /**
     * Copies the selected data-point element's text to the clipboard. The Shift variant adds a
     * newline and the element's log line. Any other selection is ignored.
     */
    private static class CopyJFreeChartElement implements ActionListener {
        private final boolean withRecord;

        public CopyJFreeChartElement(boolean withRecord) {
            this.withRecord = withRecord;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            GCLAElement sel = GCLAElementSelectionModel.getInstance().getSelectedElement();
            if(sel instanceof JFreeChartRecordElement) {
                JFreeChartRecordElement elem = (JFreeChartRecordElement) sel;
                StringBuilder text = new StringBuilder();
                text.append(elem.getAsText());
                if(withRecord) {
                    text.append('\n');
                    text.append(sel.getRecordLogLine());
                }
                Utilities.copyTextToClipboard(text.toString());
            }
        }
    }

    /**
     * Turns any model or config change into a fire of the JFreeChart's change event, which makes
     * the panel repaint.
     */
    private static class ChangeListenerImpl implements ChangeListener, PropertyChangeListener {
        private final JFreeChart chart;

        public ChangeListenerImpl(GCLAChart chart) {
            this.chart = chart.getChart();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            chart.fireChartChanged();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            chart.fireChartChanged();
        }
    }

    /**
     * Name and value pair so toHTMLTable can sort statistics by value and keep their labels.
     */
    private static class StatsEntry {
        private final String name;
        private final double value;

        public StatsEntry(String name, double value) {
            this.name = name;
            this.value = value;
        }
    }
}
