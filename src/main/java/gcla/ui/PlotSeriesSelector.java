/*
 * Provides a popup button that lists the plot's data series as checkable items and toggles their
 * visibility through the PlotSeriesVisibilityModel in the application context. A lookup listener
 * keeps the button enabled only while such a model is present. Each time the popup is built, the
 * model is looked up afresh, and the menu gets one item per series, then a separator and the Show
 * All and Hide All entries. Item clicks write the new state back to the series or to the model.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.PlotSeriesVisibilityModel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Represent a {@link GCLAPopupButton} which allows to show/hide datasets series
 * displayed in the plot. Enabled only when {@link PlotSeriesVisibilityModel} is
 * available in an application context.
 */
public final class PlotSeriesSelector extends GCLAPopupButton {

    /**
     * Held in a field so the result object that carries the listener stays reachable as long as
     * the button does.
     */
    private final Lookup.Result<PlotSeriesVisibilityModel> lookupResult;

    /**
     * Constructor
     */
    public PlotSeriesSelector() {
        super(new ImageIcon(PlotSeriesSelector.class.getResource("/gcla/resources/select_data.png")));
        this.setToolTipText("Select Data Series");

        lookupResult = GCLAContext.lookupResult(PlotSeriesVisibilityModel.class);
        LookupListener listener = new LookupListener() {
            @Override
            public void resultChanged(LookupEvent le) {
                PlotSeriesSelector.this.setEnabled(GCLAContext.lookup(PlotSeriesVisibilityModel.class) != null);
            }
        };
        lookupResult.addLookupListener(listener);
        // Invoked once by hand with a null event to set the initial enabled state before any
        // change is reported.
        listener.resultChanged(null);
    }

    /**{@inheritDoc} */
    @Override
    protected JPopupMenu createPopupMenu() {
        PlotSeriesVisibilityModel psvm = GCLAContext.lookup(PlotSeriesVisibilityModel.class);
        JPopupMenu menu = new JPopupMenu();        
        List<PlotSeriesVisibilityModel.SeriesInfo> info = psvm.getSeriesInfoData();
        if (!info.isEmpty()) {
            // Rows are the series count plus three, for the separator and the two all-series
            // items; for example, 4 series give a single-column grid of 7 rows. When there are no
            // series, the menu is returned empty.
            menu.setLayout(new GridLayout(info.size() + 3, 1));
            for (PlotSeriesVisibilityModel.SeriesInfo i : info) {
                menu.add(new ShowSeriesItem(i));
            }
            menu.add(new JPopupMenu.Separator());
            menu.add(new ShowAllItem(psvm, true));
            menu.add(new ShowAllItem(psvm, false));
        }
        return menu;
    }

    private final static class ShowSeriesItem extends GCLAPopupButton.PopupMenuItem {

        private final PlotSeriesVisibilityModel.SeriesInfo info;

        private ShowSeriesItem(PlotSeriesVisibilityModel.SeriesInfo info) {
            super(info.getLabel(), info.isVisible(),info.getPaint());
            this.info = info;
            // Series without data still appear but cannot be toggled.
            this.setEnabled(info.hasData());
        }

        /**{@inheritDoc} */
        @Override
        protected void performItemAction() {
            // The check state left by the click becomes the series' visibility.
            info.setVisible(this.isSelected());
        }
    }

    //Item for Show All Series and Hide All Series
    private final static class ShowAllItem extends GCLAPopupButton.CustomJCheckBox {

        private final PlotSeriesVisibilityModel visibilityModel;

        private ShowAllItem(PlotSeriesVisibilityModel model,boolean show) {
            super((show ? "Show" :"Hide")+" All Series",true);
            visibilityModel = model;
            initListeners(show);
        }

        private void initListeners(final boolean show) {
            this.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The sibling series check boxes in the same popup are set to match first, so
                    // the open menu reflects the change, and then the model applies it to all
                    // series in one call.
                    for (Component c : ShowAllItem.this.getParent().getComponents()) {
                        if (c instanceof ShowSeriesItem) {
                            ((ShowSeriesItem) c).setSelected(show);
                        }
                    }
                    visibilityModel.showAll(show);
                }
            });
        }
    }
}
