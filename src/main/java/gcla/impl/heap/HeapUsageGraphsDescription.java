/*
 * Declares the Java Heap Use graph category purely as annotation metadata. The class body is
 * empty, so every graph, series, colour, unit and ordering position lives in the annotation on the
 * class. Most series read fields of GCRecord, and the isNew and isOld filters split a field into
 * two lines, one for each kind of collection. The commit graph reads HeapCommitRecord instead.
 * Changing what is plotted means editing the annotation attributes. Their field and filter strings
 * must match names on the source classes, and the compiler does not check that.
 */
package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.GCRecord;
import gclog.model.record.HeapCommitRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Within a graph, a pair such as used_after_gc with isNew and used_after_gc with isOld shows the
 * same field for young and old collections side by side in distinct colours. A series with no
 * filter, like Xmx or every Distribution series, takes every GCRecord. The category position of 30
 * and each graph's own position value set the ordering. The three Commit/Uncommit series draw from
 * HeapCommitRecord, a different record type from every other graph in this category.
 */
@GraphsDescription(category = "Java Heap Use", position = 30, graphs = {
        @GraphDescription(title = "New & Old GC - AfterCollection/Peak/Committed/Xmx", ylabel = "Megabytes", position = 10, series = {
                @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isNew", field = "used_after_gc", inUnits = GCLogUnits.MEGABYTES, label = "New GC After Collection"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "peak", inUnits = GCLogUnits.MEGABYTES, label = "New GC Peak"),
                @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", field = "java_heap_Xmx_value_mb", inUnits = GCLogUnits.MEGABYTES, label = "New GC Committed"),

                @GraphSeries(color = "#DF833E", source = GCRecord.class, filter = "isOld", field = "used_after_gc", inUnits = GCLogUnits.MEGABYTES, label = "Old GC After Collection"),
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isOld", field = "peak", inUnits = GCLogUnits.MEGABYTES, label = "Old GC Peak"),
                @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isOld", field = "java_heap_Xmx_value_mb", inUnits = GCLogUnits.MEGABYTES, label = "Old GC Committed"),

                @GraphSeries(color = "#9EB6D2", source = GCRecord.class, field = "java_heap_Xmx_mb", inUnits = GCLogUnits.MEGABYTES, label = "Xmx"),
        }),
        @GraphDescription(title = "Commit/Uncommit Sizes", ylabel = "Megabytes", position = 15, series = {
                @GraphSeries(color = "#AC3E39", source = HeapCommitRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "heap_mb", label = "Committed Java Heap memory"),
                @GraphSeries(color = "#47A7B9", source = HeapCommitRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "commit_mb", label = "Committed since the last report"),
                @GraphSeries(color = "#826B9A", source = HeapCommitRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "uncommit_mb", label = "Uncommitted since the last report"),
        }),
        @GraphDescription(title = "Distribution", ylabel = "Megabytes", position = 20, series = {
                @GraphSeries(color = "#3774A6", source = GCRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "new_gen_used", label = "New Gen Objects"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "old_gen_used", label = "Old Gen Objects"),
                @GraphSeries(color = "#7FFF00", source = GCRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "perm_gen_used", label = "Perm Gen Objects"),
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, field = "internal_used", inUnits = GCLogUnits.MEGABYTES, label = "Non-Object Data"),
                @GraphSeries(color = "#826B9A", source = GCRecord.class, field = "java_system_max", inUnits = GCLogUnits.MEGABYTES, label = "Java System Data"),
        }),

        @GraphDescription(title = "New Gen", ylabel = "Megabytes", position = 30, series = {
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "new_gen_used", label = "New GC - Heap Use New Gen"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", field = "new_gen_used", label = "Old GC - Heap Use New Gen"),
                @GraphSeries(color = "#D9A09F", source = GCRecord.class, filter = "isNew", inUnits = GCLogUnits.MEGABYTES, field = "gen_frag", label = "New GC Fragmentation"),
        }),
        @GraphDescription(title = "Old Gen", ylabel = "Megabytes", position = 40, series = {
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "old_gen_used", label = "New GC - Heap Use Old Gen"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", field = "old_gen_used", label = "Old GC - Heap Use Old Gen"),
                @GraphSeries(color = "#D9A09F", source = GCRecord.class, filter = "isOld", inUnits = GCLogUnits.MEGABYTES, field = "gen_frag", label = "Old GC Fragmentation"),
        }),
        @GraphDescription(title = "Perm Gen", ylabel = "Megabytes", position = 50, series = {
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "perm_gen_used", label = "New GC - Heap Use Perm Gen"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", field = "perm_gen_used", label = "Old GC - Heap Use Perm Gen"),
        }),

        @GraphDescription(title = "Generation Virtual Use Limits/Peak", ylabel = "Megabytes", position = 60, series = {
                @GraphSeries(color = "#92AB61", source = GCRecord.class, field = "new_gen_virtual_use_limit_mb", inUnits = GCLogUnits.MEGABYTES, label = "New Gen Virtual Use Limit"),
                @GraphSeries(color = "#3774A6", source = GCRecord.class, field = "gen_peak", filter = "isNew", inUnits = GCLogUnits.MEGABYTES, label = "New Gen Peak"),
                @GraphSeries(color = "#DF833E", source = GCRecord.class, field = "old_and_perm_gen_virtual_use_limit_mb", inUnits = GCLogUnits.MEGABYTES, label = "Old/Perm Gens Virtual Use Limit"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, field = "gen_peak", filter = "isOld", inUnits = GCLogUnits.MEGABYTES, label = "Old/Perm Gens Peak"),
        }),
        @GraphDescription(title = "Generation Physical Use Soft Limits/Max", ylabel = "Megabytes", position = 60, series = {
                @GraphSeries(color = "#826B9A", source = GCRecord.class, field = "new_gen_physical_use_soft_limit_mb", inUnits = GCLogUnits.MEGABYTES, label = "New Gen Physical Use Soft Limit"),
                @GraphSeries(color = "#3774A6", source = GCRecord.class, field = "gen_peak", filter = "isNew", inUnits = GCLogUnits.MEGABYTES, label = "New Gen Peak"),
                @GraphSeries(color = "#47A7B9", source = GCRecord.class, field = "old_and_perm_gen_physical_use_soft_limit_mb", inUnits = GCLogUnits.MEGABYTES, label = "Old/Perm Gens Physical Use Soft Limit"),
                @GraphSeries(color = "#AC3E39", source = GCRecord.class, field = "gen_peak", filter = "isOld", inUnits = GCLogUnits.MEGABYTES, label = "Old/Perm Gens Peak"),
        })
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class HeapUsageGraphsDescription extends GraphsDefinitionProvider {

}
