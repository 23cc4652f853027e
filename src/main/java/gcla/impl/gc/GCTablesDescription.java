package gcla.impl.gc;

import gcla.tables.TableDescription;
import gcla.tables.TablesDefinitionProvider;
import gcla.tables.TablesDescription;

import gclog.model.record.GCRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Table descriptions for GC activity.
 */
@TablesDescription(group_name = "GC", value = {
    @TableDescription(title = "GC Data [All]", source = GCRecord.class),
    @TableDescription(title = "GC Data [New]", source = GCRecord.class, filter = "isNew"),
    @TableDescription(title = "GC Data [Old]", source = GCRecord.class, filter = "isOld"),
  }
)
@ServiceProvider(service = TablesDefinitionProvider.class)
public final class GCTablesDescription extends TablesDefinitionProvider {

}
