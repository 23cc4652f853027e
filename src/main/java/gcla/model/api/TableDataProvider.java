package gcla.model.api;

import gcla.model.GCLog;
import gcla.tables.TableDefinition;
import gcla.tables.TablesDefinitionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.util.Lookup;

/**
 * Helper to get all tables definitions from all registered in system providers.
 * The intent is to get labels for table and get table definitions.
 */
public final class TableDataProvider{

    private final List<TableDefinition> definitions;
    
    public TableDataProvider(GCLog gcLog){
        definitions = new ArrayList<>();
        if ( gcLog != null){
            Collection<? extends TablesDefinitionProvider> providers = Lookup.getDefault().lookupAll(TablesDefinitionProvider.class);
            for(final TablesDefinitionProvider provider: providers){
                definitions.addAll(provider.getTablesDefinition(gcLog));
            }
        }
    }

    public int getTablesCount(){
        return definitions.size();
    }

    public String getTableName(int id){
        return definitions.get(id).getName();
    }

    public TableDefinition getTableDefinition(int id){
        return definitions.get(id);
    }
}
