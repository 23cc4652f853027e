/*
 * Registers a single "SysInfo" table over SysinfoRecord entries as a TablesDefinitionProvider
 * service, declared only by annotations.
 */
package gcla.impl.sysinfo;

import gcla.tables.TableDescription;
import gcla.tables.TablesDefinitionProvider;
import gcla.tables.TablesDescription;

import gclog.model.record.SysinfoRecord;

import org.openide.util.lookup.ServiceProvider;

@TablesDescription(
        group_name = "SysInfo",
        value = @TableDescription(
                title = "SysInfo",
                source = SysinfoRecord.class
        )
)
@ServiceProvider(service = TablesDefinitionProvider.class)
public final class SysinfoTablesDescription extends TablesDefinitionProvider {
    
}
