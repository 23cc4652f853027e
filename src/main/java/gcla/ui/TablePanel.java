/*
 * Content panel that shows one table's rows above a graph preview; its lookup proxies only the
 * preview panel's lookup, and create builds that preview from null.
 */
package gcla.ui;

import gcla.tables.TableDefinition;

import java.awt.BorderLayout;

import org.openide.util.lookup.ProxyLookup;

final public class TablePanel extends ContentPanel {
    private TablePanel(TableDefinition tableDefinition, GraphPreviewPanel panel) {
        super(new ProxyLookup(panel.getLookup()));
        this.setLayout(new BorderLayout());
        final TableView tableView = new TableView(tableDefinition);
        this.add(tableView, BorderLayout.CENTER);
        this.add(panel, BorderLayout.SOUTH);
    }

    static ContentPanel create(TableDefinition td) {
        return new TablePanel(td, new GraphPreviewPanel(null));
    }
}
