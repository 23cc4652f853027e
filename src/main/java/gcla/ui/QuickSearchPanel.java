/*
 * Adds type-to-search to a JTree. A printable key typed on the tree reveals a hidden text field,
 * and the field's text is matched, ignoring case, as a substring of the display names of leaves
 * whose user object is a Node. When the panel is shown, those leaf paths are collected in
 * depth-first order, and the index of the tree's current selection is remembered. Each edit
 * searches again from that index with wrap-around, and Up and Down move to the previous or next
 * match. Escape or loss of focus hides the panel, scrolls to the selected leaf, clears the path
 * list and returns focus to the tree.
 */
package gcla.ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel provides quick search in a tree by
 * node display name.
 */
public final class QuickSearchPanel extends JPanel {

    private final JTextField textField;
    /**
     * A single object receives the focus, key and document events of the text field.
     */
    private final QuickSearchListener scl = new QuickSearchListener();
    private final JTree tree;
    /**
     * Leaf nodes of the tree that can be searched.
     */
    private final List<TreePath> paths = new ArrayList<TreePath>();
    /**
     * Index of currently selected node in <code>paths</code> tree path list.
     */
    private int selection;

    /**
     * Constructor.
     * Returns detached panel which must be added to UI by the client
     * @param tree
     */
    public QuickSearchPanel(JTree tree) {
        super(new BorderLayout());
        this.tree = tree;
        textField = new JTextField();
        this.add(textField, BorderLayout.CENTER);
        this.setVisible(false);
        initListeners(tree);
        textField.addFocusListener(scl);
        textField.addKeyListener(scl);
        textField.getDocument().addDocumentListener(scl);
    }

    private void initListeners(JTree tree) {
        // Every key listener present on the tree at construction is removed, so only
        // TreeKeyAdapter reacts to keys on the tree; listeners added later are kept.
        for (KeyListener keyListener : tree.getListeners(KeyListener.class)) {
            tree.removeKeyListener(keyListener);
        }
        tree.addKeyListener(new TreeKeyAdapter());
    }

    private void hidePanel() {
        if (!this.isVisible()) {
            return;
        }
        this.setVisible(false);

        // With no root there is nothing to scroll to, and paths is already empty because showPanel
        // stops at the same check.
        if (tree.getModel().getRoot() == null) {
            return;
        }

        if (!paths.isEmpty()) {
            Rectangle pathBounds = tree.getPathBounds(paths.get(selection));
            if (pathBounds != null) {
                // The rectangle starts at x 0 and is 10 pixels wide, so the tree scrolls
                // vertically to the row without shifting sideways toward deep indentation.
                tree.scrollRectToVisible(new Rectangle(0, pathBounds.y, 10, pathBounds.height));
            }
        }
        // Cleared so the next showPanel rebuilds the list from the tree's current contents.
        paths.clear();
        tree.requestFocus();
    }

    private void showPanel() {
        if (this.isVisible()) {
            return;
        }
        this.setVisible(true);
        textField.requestFocus();
        if (tree.getModel().getRoot() == null) {
            return;
        }
        // Stays 0 when the current selection is not one of the collected leaves.
        selection = 0;
        // These casts require a DefaultTreeModel whose root is a DefaultMutableTreeNode; any other
        // model throws ClassCastException.
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) e.nextElement();
            if (treeNode.isLeaf() && treeNode.getUserObject() instanceof Node) {
                TreePath treePath = new TreePath(treeNode.getPath());
                if (treePath.equals(tree.getSelectionPath())) {
                    // For example, if the selected leaf is the third one collected, paths.size()
                    // is 2 at that moment, so selection becomes 2.
                    selection = paths.size();
                }
                paths.add(treePath);
            }
        }
    }

    private void selectNode(String text) {
        text = text.toLowerCase();
        // Starts at the current match itself, so typing more characters keeps the same node while
        // it still matches, then wraps around to the start.
        for (int i = selection; i < paths.size(); i++) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
        for (int i = 0; i < selection; i++) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
    }

    private void selectNext(String text) {
        text = text.toLowerCase();
        // Starts one past the current match; with leaves A, B and C, selection 2 and only A
        // matching, the second loop wraps around and selects index 0.
        for (int i = selection + 1; i < paths.size(); i++) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
        for (int i = 0; i < selection; i++) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
    }

    private void selectPrev(String text) {
        text = text.toLowerCase();
        // Walks backward from just before the current match, then wraps around from the last leaf
        // down to just after it.
        for (int i = selection - 1; i >= 0; i--) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
        for (int i = paths.size() - 1; i > selection; i--) {
            if (selectIfMatches(i, text)) {
                return;
            }
        }
    }

    private boolean selectIfMatches(int idx, String text) {
        TreePath path = paths.get(idx);
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The cast holds because showPanel collects only leaves whose user object is a Node.
        Node userObject = (Node) tn.getUserObject();
        // An empty string matches every name, so clearing the field selects the first leaf from
        // selection onward.
        if (userObject.getDisplayName().toLowerCase().contains(text)) {
            TreePath prev = tree.getSelectionPath();
            tree.setSelectionPath(path);
            TreePath cur = tree.getSelectionPath();
            // A candidate counts only if it is already the current index or setting it actually
            // changed the tree's selection; otherwise the search moves on to the next index.
            if (selection == idx || !Objects.equals(cur, prev)) {
                selection = idx;
                tree.scrollPathToVisible(path);
                return true;
            }
        }
        return false;
    }

    private class TreeKeyAdapter extends KeyAdapter {

        /**
         * Set when keyPressed accepts a key, so that the keyTyped event that follows for the same
         * key opens the panel.
         */
        private boolean armed = false;

        @Override
        /**{@inheritDoc} */
        public void keyPressed(KeyEvent e) {
            int modifiers = e.getModifiers();
            int keyCode = e.getKeyCode();
            // Only plain or Shift-only keys start a search; any other modifier combination is left
            // alone.
            if (modifiers > 0 && modifiers != KeyEvent.SHIFT_MASK) {
                return;
            }
            if (e.isActionKey()) {
                return;
            }
            char c = e.getKeyChar();
            // Control characters such as Enter, Tab and Backspace do not open the panel.
            if (Character.isISOControl(c)) {
                return;
            }
            if (keyCode == KeyEvent.VK_SHIFT) {
                return;
            }
            if (keyCode == KeyEvent.VK_ESCAPE) {
                return;
            }
            armed = true;
            // Consumed so no other handling on the tree reacts to the keystroke that starts the
            // search.
            e.consume();
        }

        /**{@inheritDoc} */
        @Override
        public void keyTyped(KeyEvent e) {
            if (armed) {
                showPanel();
                KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
                // The typed character seeds the field; changing the text fires the document
                // listener, which runs selectNode over the paths just collected.
                textField.setText(String.valueOf(stroke.getKeyChar()));
                e.consume();
                armed = false;
            }
        }
    }

    private class QuickSearchListener extends KeyAdapter implements FocusListener, DocumentListener {

        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            switch (keyCode) {
                case KeyEvent.VK_ESCAPE:
                    hidePanel();
                    e.consume();
                    break;
                case KeyEvent.VK_UP:
                    selectPrev(textField.getText());
                    e.consume();
                    break;
                case KeyEvent.VK_DOWN:
                    selectNext(textField.getText());
                    e.consume();
                    break;
                default:
                    // Other keys are left to the text field for normal editing.
                    super.keyPressed(e);
            }
        }

        // FocusListener
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Clicking anywhere outside the field, such as back on the tree, hides the panel and
            // leaves the found node selected.
            hidePanel();
        }

        // DocumentListener
        @Override
        public void insertUpdate(DocumentEvent e) {
            // Each insertion reruns the search from the current match.
            selectNode(textField.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Deleting characters reruns the search, so a shorter text can stay on the current
            // match or find an earlier one by wrapping.
            selectNode(textField.getText());
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            selectNode(textField.getText());
        }
    }
}
