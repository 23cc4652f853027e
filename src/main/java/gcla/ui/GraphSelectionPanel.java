/*
 * Fills the selection tree with graphs from the current plot data provider. Depending on the
 * active mode of the graphs selector model, it shows either all graphs grouped under category
 * nodes or a flat list of favorite graphs. A lookup listener tracks the provider in the context.
 * Changes to the provider, the favorites or the mode all lead to updateModel, and provider changes
 * are posted to the Swing event thread first. A popup menu on the tree offers the two modes.
 */
package gcla.ui;

import gcla.graphs.GraphDefinition;
import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAContext;
import gcla.model.GraphsSelectorModel;
import gcla.model.api.PlotDataProvider;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Implementation of {@link SelectionPanel} - shows all graphs in categories or the favorite graphs.
 *
 */
public final class GraphSelectionPanel extends SelectionPanel<GraphNode> {

    private final Lookup.Result<PlotDataProvider> lookupResult;
    /**
     * The current provider from the context. It is null until one is registered, and in that case
     * both root builders return null.
     */
    private PlotDataProvider provider = null;

    public GraphSelectionPanel() {
        // listen for plot data provider changes
        lookupResult = GCLAContext.lookupResult(PlotDataProvider.class);

        LookupListenerImpl listener = new LookupListenerImpl();
        lookupResult.addLookupListener(listener);
        // Runs once now, so a provider already present is picked up without waiting for a lookup
        // event.
        listener.resultChanged(null);

        FavoriteGraphsModel.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updateModel();
            }
        });
        GraphsSelectorModel.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updateModel();
            }
        });

        // Popup triggers are checked on both press and release because platforms differ in which
        // of the two events reports isPopupTrigger.
        this.tree.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent mouseEvent) {
                handleContextMenu(mouseEvent);
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                handleContextMenu(mouseEvent);
            }

            private void handleContextMenu(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    JPopupMenu contextMenu = new JPopupMenu();

                    // The menu entries are the selector model's shared mode entries.
                    contextMenu.add(GraphsSelectorModel.allGraphs);
                    contextMenu.add(GraphsSelectorModel.favoriteGraphs);

                    contextMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
    }

    @Override
    protected TreeNode createRootNode() {
        GraphsSelectorModel.Mode activeMode = GraphsSelectorModel.getModel().getActiveMode();

        // A null mode yields no root node.
        if (activeMode == null) {
            return null;
        }

        switch (activeMode) {
            case ALL:
                return createAllGraphsRootNode();

            case FAVORITES:
                return createFavoriteGraphsRootNode();

            default:
                // Any mode other than ALL or FAVORITES throws InternalError.
                throw new InternalError();
        }
    }

    @Override
    protected int getRowXOffset(int row, int depth) {
        GraphsSelectorModel.Mode mode = GraphsSelectorModel.getModel().getActiveMode();
        // In ALL mode, graph rows sit at depth 2 under the root and a category; in FAVORITES mode
        // they sit at depth 1. Shallower rows get -1 and graph rows get 10 or 4. For example, in
        // ALL mode a graph at depth 2 returns 10 and its category at depth 1 returns -1.
        int d = mode == GraphsSelectorModel.Mode.ALL ? 2 : 1;
        int n = mode == GraphsSelectorModel.Mode.ALL ? 10 : 4;

        return depth < d ? -1 : n;
    }

    private TreeNode createFavoriteGraphsRootNode() {
        if (provider == null) {
            return null;
        }

        List<Node> nodes = new ArrayList<Node>();

        List<Integer> favoriteGraphs = FavoriteGraphsModel.getModel().getGraphs();

        // Favorite IDs that the provider cannot resolve to both a name and a definition are left
        // out.
        for (Integer id : favoriteGraphs) {
            String name = provider.getGraphNameByID(id);
            GraphDefinition definition = provider.getGraphDefinitionByID(id);

            if (name != null && definition != null) {
                nodes.add(new GraphNode(name, definition));
            }
        }

        // DynamicUtilTreeNode makes one child per array element.
        return new JTree.DynamicUtilTreeNode("Root", nodes.toArray());
    }

    private TreeNode createAllGraphsRootNode() {
        if (provider == null) {
            return null;
        }

        int count = provider.getGraphsCount();

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);
        DefaultMutableTreeNode categoryNode = null;
        String currentCategory = null;

        for (int i = 0; i < count; i++) {
            GraphDefinition gd = provider.getGraphDefinition(i);
            String category = provider.getGraphCategory(i);

            // A new category node starts whenever a graph's category differs from the previous
            // graph's, so only consecutive graphs of one category share a node. For example,
            // categories A, A, B, A give three category nodes.
            if (categoryNode == null || !category.equals(currentCategory)) {
                currentCategory = category;
                categoryNode = new DefaultMutableTreeNode(category);
                root.add(categoryNode);
            }

            GraphNode graphNode = new GraphNode(provider.getGraphName(i), gd);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(graphNode);
            categoryNode.add(node);
        }

        return root;
    }

    private class LookupListenerImpl implements LookupListener {

        public void resultChanged(LookupEvent le) {
            // The provider is read on the calling thread, while the tree update is posted to the
            // event thread.
            provider = GCLAContext.lookup(PlotDataProvider.class);
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    updateModel();
                }
            });
        }
    }
}
