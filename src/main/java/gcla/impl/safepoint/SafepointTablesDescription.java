/*
 * Declares two tables under the group "SPS", one listing safepoint records and one listing
 * checkpoint records, registered for Lookup as a TablesDefinitionProvider.
 */
package gcla.impl.safepoint;

import gcla.tables.TableDescription;
import gcla.tables.TablesDefinitionProvider;
import gcla.tables.TablesDescription;

import gclog.model.record.CheckpointRecord;
import gclog.model.record.SafepointRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Each table names only a title and a record class. Neither table sets a filter, so each is marked
 * "[All]".
 */
@TablesDescription(group_name="SPS", value={
    @TableDescription(
        title = "Safepoints [All]",
        source = SafepointRecord.class
    ),
    @TableDescription(
        title = "Checkpoints [All]",
        source = CheckpointRecord.class
    )
})
@ServiceProvider(service = TablesDefinitionProvider.class)
public final class SafepointTablesDescription extends TablesDefinitionProvider { }
