/*
 * Base class for table providers. A subclass declares its tables by annotating itself with
 * TablesDescription, and getTablesDefinition reads that annotation by reflection. It then turns
 * each TableDescription inside it into a TableDefinitionImpl bound to the given log.
 */
package gcla.tables;

import gcla.model.GCLog;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all classes providing the case specific table definition.
 */
public abstract class TablesDefinitionProvider {
    public Collection<? extends TableDefinition> getTablesDefinition(GCLog gcLog) {
        List<TableDefinition> result = new LinkedList<>();
        // getClass returns the concrete subclass, so its annotations are the ones read; every call
        // builds new definitions instead of reusing earlier ones.
        for (Annotation descriptions : this.getClass().getAnnotations()) {
            if (descriptions instanceof TablesDescription) {
                for (TableDescription description : ((TablesDescription) descriptions).value()) {
                    result.add(createDefinition(gcLog, description));
                }
            }
        }
        return result;
    }

    private TableDefinition createDefinition(GCLog gcLog, TableDescription description) {
        return new TableDefinitionImpl(gcLog, description);
    }
}
