/*
 * Lists the tables offered by the current TableDataProvider as children of a "Tables" root in the
 * selection tree. The listener stores whichever provider GCLAContext currently holds and queues
 * updateModel on the Swing event thread, where createRootNode reads the stored provider to build
 * the nodes. The constructor runs the listener once so that the initial provider is picked up.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.api.TableDataProvider;
import gcla.tables.TableDefinition;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

final public class TableSelectionPanel extends SelectionPanel<TableNode> {
    private final Lookup.Result<TableDataProvider> lookupResult;

    private TableDataProvider provider = null;

    public TableSelectionPanel() {
        this.lookupResult = GCLAContext.lookupResult(TableDataProvider.class);
        LookupListenerImpl listener = new LookupListenerImpl();
        lookupResult.addLookupListener(listener);
        listener.resultChanged(null);
    }

    @Override
    protected TreeNode createRootNode() {
        // With no provider there is nothing to list, so the root is null.
        if (provider == null) {
            return null;
        }

        final int tc = provider.getTablesCount();
        final Node[] tables = new TableNode[tc];

        for (int i = 0; i < tc; i++) {
            TableDefinition td = provider.getTableDefinition(i);
            tables[i] = new TableNode(provider.getTableName(i), td);
        }

        // DynamicUtilTreeNode makes each array element a child of the "Tables" root, in the
        // provider's index order.
        return new JTree.DynamicUtilTreeNode("Tables", tables);
    }
    
    private class LookupListenerImpl implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            provider = GCLAContext.lookup(TableDataProvider.class);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateModel();
                }
            });
        }
    }
}
