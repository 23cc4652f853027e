/*
 * Supplies the add, edit and delete actions for marks on the selected element, and exposes them as
 * a menu, as key bindings and as one toolbar button. Each action listens to the shared selection
 * model and recomputes its enabled state on every selection change. Add and edit open a modal
 * dialog built from EditMarkPanel, whose category renderer, editor and color button all read one
 * shared category-to-color map. That map is cleared when a dialog opens and filled lazily while it
 * is open; it is handed to Markline's attributes provider only when the user confirms with OK.
 */
package gcla.actions;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.ui.MainFrame;
import gcla.ui.Markline;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public final class MarksActions {

    /**
     * Shared selection model; the toolbar button and every action register change listeners on it.
     */
    private static final GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();
    /**
     * A single button that swaps its action, icon and tooltip to match the current selection; it
     * is built during class initialization.
     */
    private static final JButton toolbarPresenter = initToolbarPresenter();
    /**
     * Global switch checked first by each action's isEnabled; changed only through enable.
     */
    private static boolean enabled = true;
    /**
     * Category from the last confirmed dialog, preselected when adding the next mark; while it is
     * null, EditMarkPanel falls back to Mark.USER_CATEGORY.
     */
    private static String lastCategory = null;
    /**
     * Category-to-color map for the open dialog; getCategoryColor seeds entries from Markline's
     * line colors, the color chooser overrides them, and on OK the whole map is passed to
     * updatePreferredColors.
     */
    private static ConcurrentHashMap<String,Color> preferredColors = new ConcurrentHashMap<>();



    private MarksActions() {
    }

    /**
     * Looked up on every call, so it can be null when no MarksModel is registered; each isEnabled
     * treats that as disabled.
     */
    private static MarksModel getModel() {
        return GCLAContext.lookup(MarksModel.class);
    }

    /**
     * Shares Shift+M with EDIT; at most one of the two is enabled for a selection, because add
     * needs a non-mark and edit needs a user mark.
     */
    private final static MarkAction CREATE = new MarkAction("Add Mark", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK), "mark-create") {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Drops colors left over from an earlier, possibly cancelled dialog, so swatches start
            // again from Markline's line colors.
            preferredColors.clear();
            EditMarkPanel panel = new EditMarkPanel(null, lastCategory);
            int response = JOptionPane.showConfirmDialog(MainFrame.get(), panel, "Create New Mark", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon);
            // The trimmed label is read before the response is checked; it is only used after OK.
            String label = panel.getLabel();
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
            // The selection is read after the modal dialog closes; the new mark takes its
            // timestamp and log line number from it.
            GCLAElement selection = selectionModel.getSelectedElement();
            // Category and colors are stored on OK even when the label is empty and no mark is
            // created.
            lastCategory = panel.getCategory();
            Markline.AttributesProvider.updatePreferredColors(preferredColors);
            if (!label.isEmpty()) {
                Mark mark = new Mark(selection.getTimestamp(), selection.getLogLineNumber(), lastCategory, label, true);
                getModel().addMark(mark);
                // Selecting the new mark makes the listeners switch the toolbar button to delete
                // and enable edit and delete.
                selectionModel.setSelectedElement(mark);
            }
        }

        @Override
        public boolean isEnabled() {
            // Enabled only with the global flag on, a registered model and a selected element that
            // is not itself a mark.
            if (!MarksActions.enabled || getModel() == null) {
                return false;
            } else {
                GCLAElement selection = selectionModel.getSelectedElement();
                return selection != null && !(selection instanceof Mark);
            }
        }
    };

    private final static MarkAction DELETE = new MarkAction("Delete Mark", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "mark-delete") {

        @Override
        public void actionPerformed(ActionEvent e) {
            MarksModel model = getModel();
            // The cast depends on isEnabled having required a Mark selection; this method does not
            // check it again.
            Mark mark = (Mark)selectionModel.getSelectedElement();
            model.removeMark(mark);
            // Clearing the selection makes every listener recompute, which disables edit and
            // delete and disables the toolbar button.
            selectionModel.clearSelection();
        }

        @Override
        public boolean isEnabled() {
            if (!MarksActions.enabled || getModel() == null) {
                return false;
            } else {
                GCLAElement selectedElement = selectionModel.getSelectedElement();
                if (!(selectedElement instanceof Mark)) {
                    return false;
                }
                // Only marks reporting isUserMark can be deleted; any other mark leaves the action
                // disabled.
                return ((Mark)selectedElement).isUserMark();
            }            
        }
    };

    private final static MarkAction EDIT = new MarkAction("Edit Mark", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK), "mark-edit") {

        @Override
        public void actionPerformed(ActionEvent e) {
            Mark mark = (Mark)selectionModel.getSelectedElement();
            preferredColors.clear();
            // A non-null label puts the panel in edit mode, where the category combo is disabled,
            // so getCategory returns the mark's existing category.
            EditMarkPanel panel = new EditMarkPanel(mark.getLabel(), mark.getCategory());
            // EDIT has no icon, because MarkAction skips loading one for "mark-edit"; JOptionPane
            // then shows its default icon for the message type.
            int response = JOptionPane.showConfirmDialog(MainFrame.get(), panel, "Modify Mark", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon);
            String label = panel.getLabel();
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
            lastCategory = panel.getCategory();
            Markline.AttributesProvider.updatePreferredColors(preferredColors);
            // An empty label keeps the mark's current label; only the category memory and colors
            // are updated.
            if (!label.isEmpty()) {
                mark.setLabel(label, true);
            }
            selectionModel.update(mark);
        }

        @Override
        public boolean isEnabled() {
            if (!MarksActions.enabled || getModel() == null) {
                return false;
            } else {
                GCLAElement selection = selectionModel.getSelectedElement();
                // Same rule as DELETE: only a selected user mark can be edited.
                return selection != null && selection instanceof Mark && ((Mark)selection).isUserMark();
            }
        }
    };

    /**
     * Runs the add action only if it is currently enabled; the null event is ignored by
     * actionPerformed.
     */
    public static void createMarkFromSelection() {
        if (CREATE.isEnabled()) {
            CREATE.actionPerformed(null);
        }
    }

    /**
     * Builds a new menu on each call. Text and accelerator are set after setAction, because
     * MarkAction keeps its description and keystroke in its own fields rather than in the Action's
     * name and accelerator properties.
     */
    public static JMenu getMenuPresenter() {
        JMenu menu = new JMenu("Marks");
        JMenuItem miCreate;
        JMenuItem miDelete;
        JMenuItem miEdit;

        miCreate = new JMenuItem();
        miCreate.setAction(CREATE);
        miCreate.setText(CREATE.descr);
        miCreate.setAccelerator(CREATE.keyStroke);
        menu.add(miCreate);

        miEdit = new JMenuItem();
        miEdit.setAction(EDIT);
        miEdit.setText(EDIT.descr);
        miEdit.setAccelerator(EDIT.keyStroke);
        menu.add(miEdit);

        miDelete = new JMenuItem();
        miDelete.setAction(DELETE);
        miDelete.setText(DELETE.descr);
        miDelete.setAccelerator(DELETE.keyStroke);
        menu.add(miDelete);

        return menu;
    }

    /**
     * Only the toolbar button is updated here. The actions' own enabled property refreshes at the
     * next selection change, although their overridden isEnabled reflects the new flag at once.
     */
    public static void enable(boolean enabled) {
        MarksActions.enabled = enabled;
        Action action = toolbarPresenter.getAction();
        toolbarPresenter.setEnabled(action != null && action.isEnabled());
    }

    /**
     * Each action is stored under its name, and its keystroke is bound to that name so the input
     * map resolves to the action map entry.
     */
    public static void registerActions(ActionMap actionMap, InputMap inputMap) {
        actionMap.put(CREATE.name, CREATE);
        actionMap.put(DELETE.name, DELETE);
        actionMap.put(EDIT.name, EDIT);

        inputMap.put(getKeystroke(CREATE), CREATE.name);
        inputMap.put(getKeystroke(DELETE), DELETE.name);
        inputMap.put(getKeystroke(EDIT), EDIT.name);
    }

    /**
     * The button starts from the selection at build time and then follows every selection change.
     */
    private static JButton initToolbarPresenter() {
        JButton button = new JButton();
        ImageIcon icon = new ImageIcon(MarksActions.class.getResource("/gcla/resources/markline.png"));
        button.setPreferredSize(new Dimension(52, 44));
        button.putClientProperty("autoscale", Boolean.TRUE);

        ChangeListener listener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                GCLAElement selection = selectionModel.getSelectedElement();
                if (selection instanceof Mark) {
                    setAction(button, DELETE);
                } else if (selection != null) {
                    setAction(button, CREATE);
                } else {
                    // With nothing selected, the button shows the generic marks icon and stays
                    // disabled with no action.
                    button.setAction(null);
                    button.setIcon(icon);
                    button.setToolTipText("Manage Marklines");
                    button.setEnabled(false);
                }
            }

            private void setAction(JButton button, MarkAction markAction) {
                button.setAction(markAction);
                button.setIcon(markAction.icon);
                // Builds the tooltip from the action's keystroke; with no modifiers, as for
                // delete, the "+" is left out and only the key text follows the description in
                // parentheses.
                String m = KeyEvent.getKeyModifiersText(markAction.keyStroke.getModifiers());
                String ks = (m.isEmpty() ? "" : m + "+") + KeyEvent.getKeyText(markAction.keyStroke.getKeyCode());
                button.setToolTipText(markAction.descr + " (" + ks + ")");
            }
        };

        selectionModel.addChangeListener(listener);
        // Applies the current selection once, so the button is correct before the first change
        // event arrives.
        listener.stateChanged(null);
        return button;
    }

    public static AbstractButton getToolbarPresenter() {
        return toolbarPresenter;
    }

    /**
     * Accepts only MarkAction instances, because the keystroke lives in MarkAction; any other
     * action throws IllegalArgumentException.
     */
    private static KeyStroke getKeystroke(AbstractAction action) throws IllegalArgumentException {
        if (!(action instanceof MarkAction)) {
            throw new IllegalArgumentException();
        }
        return ((MarkAction)action).keyStroke;
    }
    
    /**
     * Lazily seeds an entry from Markline's line color, so the renderer, the editor swatch and the
     * color button show the same color for a category. Typed text counts too: typing "io" stores
     * entries for "i" and "io".
     */
    private static Color getCategoryColor(String category) {
        Color color = preferredColors.get(category);
        if (color == null) {
            color = Markline.AttributesProvider.getLineColor(category);
            preferredColors.put(category, color);
        }
        return color;
    }

    private static void setCategoryColor(String category, Color color) {
        preferredColors.put(category, color);
    }

    /**
     * The name serves as the action map key and as the base of the icon file
     * /gcla/resources/<name>.png, and the description is used for the menu text and the tooltip.
     */
    private abstract static class MarkAction extends AbstractAction {

        private final KeyStroke keyStroke;
        private final String name;
        private final String descr;
        protected final Icon icon;

        public MarkAction(String descr, KeyStroke keyStroke, String name) {
            this.name = name;
            this.keyStroke = keyStroke;
            this.descr = descr;
            selectionModel.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    // isEnabled is overridden, so pushing its result into setEnabled fires the
                    // property change that bound menu items and buttons follow.
                    MarkAction.this.setEnabled(MarkAction.this.isEnabled());
                }
            });
            // Sets the initial state before any selection change; isEnabled does not use the icon
            // assigned just after.
            setEnabled(isEnabled());
            icon = "mark-edit".equals(name) ? null : new ImageIcon(MarksActions.class.getResource("/gcla/resources/" + name + ".png"));
        }
    }

    /**
     * Dialog body with a label field, an editable category combo and a color button. A null label
     * means add mode, where the category can be chosen or typed.
     */
    private static final class EditMarkPanel extends JPanel {

        private final DefaultComboBoxModel<String> model;
        private final JTextField fldLabel = new JTextField();
        private final JComboBox<String> cbCategory = new JComboBox<>();
        private final JButton btnColor = new JButton();

        public EditMarkPanel(String label, String selectedCategory) {

            JLabel lblLabel = new JLabel();
            JLabel lblCategory = new JLabel();

            lblLabel.setLabelFor(fldLabel);
            lblLabel.setText("Label");
            lblLabel.setDisplayedMnemonic('L');

            lblCategory.setLabelFor(cbCategory);
            lblCategory.setText("Category");
            lblCategory.setDisplayedMnemonic('C');

            fldLabel.setText(label);
            // The category can only be changed while adding a mark, not while editing one.
            cbCategory.setEnabled(label == null);

            model = new DefaultComboBoxModel<>();
            boolean selectedCategoryExists = false;
            // Lists every known category; a requested category that is absent, including null, is
            // replaced by Mark.USER_CATEGORY so the combo always starts on a listed entry.
            for (String category : getModel().getCategoriesModel().getAllCategories()) {
                model.addElement(category);
                selectedCategoryExists |= category.equals(selectedCategory);
            }
            if (!selectedCategoryExists) {
                selectedCategory = Mark.USER_CATEGORY;
            }
            model.setSelectedItem(selectedCategory);
            cbCategory.setModel(model);
            // Editable, so a new category name can be typed in addition to the listed ones.
            cbCategory.setEditable(true);
            cbCategory.setRenderer(new CategoryRenderer());

            final CategoryEditor editor = new CategoryEditor();
            // Every edit of the category text recolors the button to that category's color, adding
            // a map entry if it is missing.
            editor.addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    updateColor();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    updateColor();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateColor();
                }

                private void updateColor() {
                    String category = editor.getText();
                    btnColor.setBackground(getCategoryColor(category));
                }
            });

            // On a chosen color, stores it for the typed category and repaints the combo so its
            // swatches pick it up; cancelling returns null and changes nothing.
            btnColor.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            Color c = JColorChooser.showDialog(MainFrame.get(), "Select Custom Color", getCategoryColor(editor.getText()));
                            if (c != null) {
                                setCategoryColor(editor.getText(), c);
                                btnColor.setBackground(c);
                                cbCategory.invalidate();
                                cbCategory.repaint();
                            }
                        }
                    });
                }
            });

            cbCategory.setEditor(editor);

            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(lblCategory, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(lblLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(fldLabel)
                                    .addComponent(cbCategory, 0, 255, Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap()));
            layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                                    .addComponent(fldLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(lblLabel))
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                                    .addComponent(cbCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(lblCategory)))
                                    .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                            .addContainerGap()));
            // Once the panel sits in a dialog, waits for the dialog's first focus gain, moves
            // focus to the label field, then removes the listener so this happens only once.
            this.addAncestorListener(new AncestorListener() {

                @Override
                public void ancestorAdded(AncestorEvent event) {
                    if (event.getAncestor() instanceof JDialog) {
                        final Window dialog = (Window)event.getAncestor();
                        dialog.addWindowFocusListener(new WindowAdapter() {

                            @Override
                            public void windowGainedFocus(WindowEvent e) {
                                fldLabel.requestFocusInWindow();
                                dialog.removeWindowFocusListener(this);
                            }
                        });
                    }
                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {
                }
            });

            // The traversal cycle goes label field, category editor field, color button. Any text
            // field other than the label field is treated as the combo's editor, and null is
            // returned where the cycle has no neighbor.
            setFocusTraversalPolicyProvider(true);
            setFocusTraversalPolicy(new FocusTraversalPolicy() {

                @Override
                public Component getComponentAfter(Container container, Component comp) {
                    if (comp == fldLabel) {
                        return cbCategory;
                    }
                    if (comp instanceof JTextField) {
                        return btnColor;
                    }
                    return null;
                }

                @Override
                public Component getComponentBefore(Container container, Component comp) {
                    if (comp == btnColor) {
                        return cbCategory;
                    }
                    if (comp == fldLabel) {
                        return null;
                    }
                    if (comp instanceof JTextField) {
                        return fldLabel;
                    }
                    return null;
                }

                @Override
                public Component getFirstComponent(Container aContainer) {
                    return fldLabel;
                }

                @Override
                public Component getLastComponent(Container aContainer) {
                    return btnColor;
                }

                @Override
                public Component getDefaultComponent(Container aContainer) {
                    return fldLabel;
                }

            });
        }

        /**
         * Trimmed, so a label of only spaces counts as empty and the callers skip setting it.
         */
        public String getLabel() {
            return fldLabel.getText().trim();
        }

        private String getCategory() {
            return (String)cbCategory.getSelectedItem();
        }        
    }

    /**
     * Draws each list entry as a color square plus the category name. The left inset is the
     * preferred height of a throwaway panel holding a small label, minus 24, and never below 0.
     */
    private static final class CategoryRenderer extends JLabel implements ListCellRenderer<String> {

        private final ColorIcon icon = new ColorIcon();

        public CategoryRenderer() {
            setIcon(icon);
            JPanel tmp = new JPanel();
            tmp.add(new JLabel("[]"));
            setBorder(new EmptyBorder(0, Math.max(0, tmp.getPreferredSize().height - 24), 0, 0));
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value);
            // The color is looked up on each render, so a custom pick shows once the combo
            // repaints.
            icon.setColor(getCategoryColor(value));
            setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
            setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
            return this;
        }
    }

    /**
     * Combo editor whose text field reserves a left inset in which its border paints the swatch of
     * the category being typed.
     */
    private static class CategoryEditor extends BasicComboBoxEditor {

        @Override
        protected JTextField createEditorComponent() {
            JPanel tmp = new JPanel();
            tmp.add(new JLabel("[]"));
            JTextField fld = super.createEditorComponent();
            fld.setBorder(
                    new EmptyBorder(0, Math.max(0, tmp.getPreferredSize().height - 4), 0, 0) {

                        @Override
                        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                            super.paintBorder(c, g, x, y, width, height);
                            // The square is inset by a fifth of the height; for a height of 25,
                            // the shift is 5 and the size is 15, drawn from the translated origin.
                            int shift = height / 5;
                            int size = height - shift - shift;
                            g.translate(shift, shift);
                            g.setColor(getCategoryColor(getText()));
                            g.fillRect(0, 0, size, size);
                            g.setColor(Color.black);
                            g.drawRect(0, 0, size, size);
                        }
                    });
            return fld;
        }

        /**
         * Exposes the document of BasicComboBoxEditor's protected text field so the panel can
         * track typing.
         */
        private void addDocumentListener(DocumentListener listener) {
            editor.getDocument().addDocumentListener(listener);
        }

        /**
         * Trimmed text, so surrounding spaces do not create a different color entry.
         */
        private String getText() {
            return editor.getText().trim();
        }
    }

    /**
     * Icon holding one color; it reports 12 by 12 but sizes its square from the height of the
     * graphics clip.
     */
    private static final class ColorIcon implements Icon {

        private Color color;
        private final Rectangle bounds = new Rectangle();

        public ColorIcon() {
        }

        @Override
        public int getIconHeight() {
            return 12;
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy, so the translate and the color do not affect the caller's graphics.
            // A clip height of 18 gives a shift of 3 and a size of 12.
            Graphics g2 = g.create();
            g.getClipBounds(bounds);
            int shift = bounds.height / 6;
            int size = bounds.height - shift - shift;
            g2.translate(shift, shift);
            g2.setColor(color);
            g2.fillRect(0, 0, size, size);
            g2.setColor(Color.black);
            g2.drawRect(0, 0, size, size);
            g2.dispose();
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }
}
