/*
 * Tree node for one table: it is identified by the definition's ID, exposes that definition
 * through a fixed lookup, and shows the separate tableName as its display text.
 */
package gcla.ui;

import gcla.tables.TableDefinition;

import org.openide.util.lookup.Lookups;

final public class TableNode extends Node {
    private final String tableName;
    private final TableDefinition tableDefinition;

    public TableNode(String tableName, TableDefinition tableDefinition) {
        super(tableDefinition.getID(), Lookups.fixed(tableDefinition));
        this.tableName = tableName;
        this.tableDefinition = tableDefinition;
    }

    @Override
    protected String getDisplayName() {
        return tableName;
    }
    
    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }
}
