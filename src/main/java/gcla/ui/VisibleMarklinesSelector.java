/*
 * Offers a button whose popup lets the user show or hide marklines per category, or all at once. A
 * lookup listener follows the MarksCategoryModel in GCLAContext and moves modelListener onto it.
 * modelListener enables the button only while a model with at least one category exists. Each
 * popup built by createPopupMenu lists the model's current categories as checkboxes that write
 * visibility straight back to the model.
 */
package gcla.ui;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Button that lets user to select which marklines from all possible categories are visible.
 */
public final class VisibleMarklinesSelector extends GCLAPopupButton {

    /**
     * Held in a field so the lookup result and its listener remain reachable.
     */
    private final Lookup.Result<MarksModel.MarksCategoryModel> lookupResult;
    private final ChangeListener modelListener;
    /**
     * Current model; null while none is in the context.
     */
    private MarksModel.MarksCategoryModel categoriesModel;

    public VisibleMarklinesSelector() {
        super(new ImageIcon(VisibleMarklinesSelector.class.getResource("/gcla/resources/marklines-show.png")));
        // Stays disabled until modelListener finds a model with categories.
        setEnabled(false);
        setToolTipText("Select Visible Marklines");

        lookupResult = GCLAContext.lookupResult(MarksModel.MarksCategoryModel.class);
        LookupListener listener = new LookupListener() {

            @Override
            public void resultChanged(LookupEvent le) {
                registerWithModel();
            }
        };

        lookupResult.addLookupListener(listener);
        modelListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Ignores the event itself, which lets registerWithModel call it with null to
                // refresh the state after a rebind.
                setEnabled(categoriesModel != null && !categoriesModel.getAllCategories().isEmpty());
            }
        };

        // register listener
        listener.resultChanged(null);
    }

    private void registerWithModel() {
        if (categoriesModel != null) {
            // Detached from the old model so that model no longer toggles this button.
            categoriesModel.removeChangeListener(modelListener);
        }
        categoriesModel = GCLAContext.lookup(MarksModel.MarksCategoryModel.class);

        if (categoriesModel != null) {
            categoriesModel.addChangeListener(modelListener);
        }
        // Refreshes even when no model is found, so the button is disabled again once the model
        // disappears.
        modelListener.stateChanged(null);
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        // Read without a null check; the button is enabled only while this field is non-null and
        // has at least one category.
        Set<String> allCategories = categoriesModel.getAllCategories();
        // One row per category plus three; for example, 4 categories give a 7 x 1 grid.
        menu.setLayout(new GridLayout(allCategories.size() + 3, 1)); // +3 for separator and show/hide all items


        for (String category : allCategories) {
            menu.add(new ShowMarklinesItem(categoriesModel, category));
        }
        menu.add(new JPopupMenu.Separator());
        menu.add(new ShowAllItem(categoriesModel, true));
        menu.add(new ShowAllItem(categoriesModel, false));

        return menu;
    }

    private final static class ShowMarklinesItem extends PopupMenuItem {

        private final MarksModel.MarksCategoryModel categoriesModel;
        private final String category;

        private ShowMarklinesItem(MarksModel.MarksCategoryModel categoriesModel, String category) {
            // The checkbox starts from the category's current visibility and uses that category's
            // markline colour.
            super(getLabel(category), categoriesModel.isVisible(category), Markline.AttributesProvider.getLineColor(category));
            this.categoriesModel = categoriesModel;
            this.category = category;
            setEnabled(true);
        }

        private static String getLabel(String category) {
            return category;
        }

        @Override
        protected void performItemAction() {
            // Writes the item's checked state as the category's visibility.
            boolean selected = isSelected();
            categoriesModel.setVisible(category, selected);
            // Hiding a category also clears the selection when the selected element is a mark of
            // that category, so no hidden markline stays selected.
            if (!selected) {
                GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();
                GCLAElement selection = selectionModel.getSelectedElement();
                if (selection instanceof Mark && ((Mark) selection).getCategory().equals(category)) {
                    selectionModel.clearSelection();
                }
            }
        }
    }

    private final static class ShowAllItem extends CustomJCheckBox {

        private final MarksModel.MarksCategoryModel visibilityModel;

        private ShowAllItem(MarksModel.MarksCategoryModel model, final boolean show) {
            // The label depends on show, so one class serves as both the show-all and the hide-all
            // item.
            super((show ? "Show" : "Hide") + " All Marklines", true);

            this.visibilityModel = model;

            initListeners(show);
        }

        private void initListeners(final boolean show) {
            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Updates the sibling category checkboxes in the open menu to match, then
                    // changes the model in one call.
                    for (Component c : getParent().getComponents()) {
                        if (c instanceof ShowMarklinesItem) {
                            ((ShowMarklinesItem) c).setSelected(show);
                        }
                    }
                    visibilityModel.setAllVisible(show);
                }
            });
        }
    }
}
