/*
 * Shows a tree, whose root a subclass supplies, and publishes the selected node's lookup through
 * this panel's ProxyLookup. Only single rows can be selected, and rows whose graph or table
 * definition has no data are refused both on click (SelectionModelImpl) and on arrow keys
 * (SelectNodeAction skips them). Each accepted selection clears the peer panel's tree first, so
 * setPeerPanel must be called before the user selects anything. RendererImpl greys out rows
 * without data, marks favorite graphs with an icon and bolds rows that are not Nodes. updateModel
 * rebuilds the tree and expands every row.
 */
package gcla.ui;

import gcla.graphs.GraphDefinition;
import gcla.model.FavoriteGraphsModel;
import gcla.tables.TableDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

public abstract class SelectionPanel<T extends Node> extends JPanel implements Lookup.Provider {

    private static final ImageIcon favoriteIcon = new ImageIcon(SelectionPanel.class.getResource("/gcla/resources/favorite.png")); //NOI18N
    /**
     * A transparent placeholder icon used for graphs that are not favorites.
     */
    private static final ImageIcon emptyIcon = new ImageIcon(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
    private final TreeSelectionListener tsl = new TreeSelectionListenerImpl();
    protected final JTree tree;
    /**
     * Its selection is cleared whenever this panel accepts a selection; the listener dereferences
     * it without a null check.
     */
    private SelectionPanel peerPanel;
    private final ProxyLookupImpl lookup = new ProxyLookupImpl();

    protected SelectionPanel() {
        super(new BorderLayout());
        // Stays empty until a Node row is selected.
        lookup.set(Lookup.EMPTY);
        tree = new JTree();
        tree.setRootVisible(false);
        // Only when the installed UI is exactly SynthTreeUI, it is replaced with a subclass whose
        // row indentation subclasses can set through getRowXOffset; a return of -1 keeps the
        // default indentation.
        if (tree.getUI().getClass() == SynthTreeUI.class) {
            SynthTreeUI treeUI = new SynthTreeUI() {

                @Override
                protected int getRowX(final int row, final int depth) {
                    int offset = getRowXOffset(row, depth);
                    return offset == -1 ? super.getRowX(row, depth) : offset;
                }
            };
            tree.setUI(treeUI);
        }

        final InputMap im = tree.getInputMap();
        final ActionMap am = tree.getActionMap();

        // Up and Down are rebound to actions that skip rows that cannot be selected.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPreviousAvailable"); //NOI18N
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNextAvailable"); //NOI18N
        am.put("selectNextAvailable", new SelectNodeAction(+1)); //NOI18N
        am.put("selectPreviousAvailable", new SelectNodeAction(-1)); //NOI18N

        tree.setCellRenderer(new RendererImpl());
        tree.setSelectionModel(new SelectionModelImpl());

        JScrollPane scrollPane = new JScrollPane(tree);
        ScrollBarUIEx.setup(scrollPane, true);
        super.add(scrollPane, BorderLayout.CENTER);

        QuickSearchPanel searchTextPanel = new QuickSearchPanel(tree);
        super.add(searchTextPanel, BorderLayout.SOUTH);
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    public void setPeerPanel(SelectionPanel peer) {
        peerPanel = peer;
    }

    protected void updateModel() {
        TreeNode root = createRootNode();
        tree.setModel(new DefaultTreeModel(root));
        expandAllNodes(tree);
    }

    protected int getRowXOffset(final int row, final int depth) {
        return -1;
    }

    protected abstract TreeNode createRootNode();

    protected void clearSelection() {
        tree.clearSelection();
    }

    /**
     * A row is refused only when its Node carries a graph or table definition without data; a
     * graph definition is checked first. Category rows and Nodes without either definition stay
     * selectable.
     */
    private boolean isPathSelectable(TreePath path) {
        Object lastPathComponent = path.getLastPathComponent();
        if (lastPathComponent instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) lastPathComponent;
            Object userObject = treeNode.getUserObject();
            if (userObject instanceof Node) {
                Node node = (Node) userObject;
                GraphDefinition gd = node.getLookup().lookup(GraphDefinition.class);
                if (gd != null) {
                    return gd.hasData();
                } else {
                    TableDefinition td = node.getLookup().lookup(TableDefinition.class);
                    if (td != null) {
                        return td.hasData();
                    }
                }
            }
        }
        return true;
    }

    private void expandAllNodes(JTree tree) {
        // The row count is read again each step because expanding a row inserts its children below
        // it, so nested levels are expanded too.
        for (int i = 0, j = tree.getRowCount(); i < j; i++, j = tree.getRowCount()) {
            tree.expandRow(i);
        }
    }

    private final class TreeSelectionListenerImpl implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Clearing the peer tree does not run the peer's listener, because tsl is only called
            // from setSelectionPaths; the two panels therefore do not trigger each other.
            peerPanel.clearSelection();
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            Object selection = node == null ? null : node.getUserObject();
            // Reset first, so a null or non-Node selection leaves the lookup empty.
            lookup.set(Lookup.EMPTY);
            if (selection instanceof Node) {
                T n = (T) selection;
                lookup.set(n.getLookup());
            }
        }
    }

    private class ProxyLookupImpl extends ProxyLookup {

        private void set(Lookup... lookups) {
            setLookups(lookups);
        }
    }

    private final class SelectionModelImpl extends DefaultTreeSelectionModel {

        public SelectionModelImpl() {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            // Any call that is not one selectable path, including an empty array, is ignored and
            // the current selection stays; a click on a greyed row changes nothing. The listener
            // ignores its event, so null is passed.
            if (paths.length == 1 && isPathSelectable(paths[0])) {
                super.setSelectionPaths(paths);
                tsl.valueChanged(null);
            }
        }
    }

    private final class SelectNodeAction extends AbstractAction {

        private final int direction;

        private SelectNodeAction(int direction) {
            this.direction = direction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TreePath current = tree.getSelectionPath();
            if (current == null) {
                return;
            }
            // Steps from the current row in the given direction past rows that cannot be selected;
            // for example, going down from row 2 with rows 3 and 4 empty selects row 5. At either
            // end of the tree, the selection stays unchanged.
            int rowToSelect = tree.getRowForPath(current) + direction;
            while (0 <= rowToSelect && rowToSelect < tree.getRowCount()) {
                TreePath newPath = tree.getPathForRow(rowToSelect);
                if (isPathSelectable(newPath)) {
                    tree.setSelectionPath(newPath);
                    Rectangle r = tree.getPathBounds(newPath);
                    // Scrolls only vertically: the target is a 10-pixel strip at x 0, so the view
                    // stays at the left edge.
                    tree.scrollRectToVisible(new Rectangle(0, r.y, 10, r.height));
                    break;
                }
                rowToSelect += direction;
            }
        }
    }

    private final class RendererImpl extends DefaultTreeCellRenderer {

        /**
         * Overwritten by each render with the current definition's id; only graph ids are used,
         * for the favorites lookup.
         */
        private int id = -1;

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            final Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (o instanceof Node) {
                GraphDefinition gd = ((Node) o).getLookup().lookup(GraphDefinition.class);
                if (gd != null) {

                    id = gd.getID();
                    // Rows without data are shown disabled, matching the rows isPathSelectable
                    // refuses.
                    setEnabled(gd.hasData());
                    setIcon(FavoriteGraphsModel.getModel().contains(id) ? favoriteIcon : emptyIcon);
                } else {
                    TableDefinition td = ((Node) o).getLookup().lookup(TableDefinition.class);
                    if (td != null) {
                        id = td.getID();
                        setEnabled(td.hasData());
                    }
                }
                // The font is set on every call because the same renderer draws all rows; Node
                // rows are plain and other rows, such as group headings, are bold.
                setFont(getFont().deriveFont(Font.PLAIN));
            } else {
                setFont(getFont().deriveFont(Font.BOLD));
            }
            return comp;
        }
    }
}
