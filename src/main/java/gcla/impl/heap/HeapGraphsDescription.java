/*
 * Declares the graphs shown under the "Java Heap" category, placed at position 40 among
 * categories, entirely through the class annotation; the class body is empty, so every graph,
 * series, filter and unit conversion it supplies lives in that annotation. Each series names a
 * record class, a field to plot and an optional row filter: the "isNew"/"isOld" filters split
 * GCRecord rows by generation, and filter_field/filter_value pairs select rows by a field's value.
 * The CHeapGraphsDescription annotation in the same package plots the same code and monitor cache
 * fields with filter_value "C Heap", while this one uses "Java Heap".
 */
package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.GCRecord;
import gclog.model.record.ObjcreatRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Graph positions rise in steps of ten from 10 to 130, except that Code Cache and Monitor Cache
 * both carry 40. Series that set inUnits = MEGABYTES are the ones over generation sizes and the
 * ObjcreatRecord "_kb" totals; series over fields already named in megabytes, such as
 * "peak_pause_mb_used", set no inUnits. The two allocation-rate graphs draw on different records:
 * the object-rate graph reads ObjcreatRecord with no filter, while the page-rate graph reads
 * GCRecord split into eight series by generation and by between-GC versus during-GC rates.
 */
@GraphsDescription(category = "Java Heap", position = 40, graphs = {
  @GraphDescription(title = "Live Set (Known Live)", ylabel = "Megabytes", position = 10, series = {
    @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", inUnits = GCLogUnits.MEGABYTES, field = "gen_known_live", label = "New Gen Live Objects"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", inUnits = GCLogUnits.MEGABYTES, field = "gen_known_live", label = "Old Gen Live Objects")
  }),
  @GraphDescription(title = "Live Set (Not Known as Dead)", ylabel = "Megabytes", position = 20, series = {
    @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", inUnits = GCLogUnits.MEGABYTES, field = "gen_live", label = "New GC Not Known As Dead"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", inUnits = GCLogUnits.MEGABYTES, field = "gen_live", label = "Old GC Not Known As Dead")
  }),
  @GraphDescription(title = "Fragmentation", ylabel = "Megabytes", position = 30, series = {
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", inUnits = GCLogUnits.MEGABYTES, field = "gen_frag", label = "New Gen Fragmentation"),
    @GraphSeries(color = "#DCA7A6", source = GCRecord.class, filter = "isOld", inUnits = GCLogUnits.MEGABYTES, field = "gen_frag", label = "Old Gen Fragmentation")
  }),

  @GraphDescription(title = "Code Cache", ylabel = "Megabytes", position = 40, series = {
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "Java Heap", field = "code_cache_initial_size_mb", label = "Initial Code Cache Size"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "Java Heap", field = "code_cache_used_mb", label = "Code Cache Use"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "Java Heap", field = "code_cache_cap_mb", label = "Code Cache Size"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "Java Heap", field = "code_cache_size_limit_mb", label = "Code Cache Size Limit")
  }),

  @GraphDescription(title = "Monitor Cache", ylabel = "Megabytes", position = 40, series = {
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "Java Heap", field = "monitor_cache_initial_size_mb", label = "Initial Monitor Cache Size"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "Java Heap", field = "monitor_cache_used_mb", label = "Monitor Cache Use"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "Java Heap", field = "monitor_cache_size_limit_mb", label = "Monitor Cache Size Limit")
  }),

  @GraphDescription(title = "Pause Prevention Memory Use", ylabel = "Megabytes", position = 50, series = {
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "peak_pause_mb_used", label = "New GC Peak Pause Use"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "unreturned_pause_mb", label = "New GC After Collection Pause Use"),

    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isOld", field = "peak_pause_mb_used", label = "Old GC Peak Pause Use"),
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isOld", field = "unreturned_pause_mb", label = "Old GC After Collection Pause Use")
  }),
  @GraphDescription(title = "Sideband Limited Use", ylabel = "Megabytes", position = 60, series = {
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "sideband_limited", label = "New GC Limited"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isOld", field = "sideband_limited", label = "Old GC Limited")
  }),
  @GraphDescription(title = "Contingency Memory Use", ylabel = "Megabytes", position = 70, series = {
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "peak_contingency_use_mb", label = "New GC Peak Contingency Use"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "after_gc_contingency_use_mb", label = "New GC After Collection Contingency Use"),
    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isOld", field = "peak_contingency_use_mb", label = "Old GC Peak Contingency Use"),
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isOld", field = "after_gc_contingency_use_mb", label = "Old GC After Collection Contingency Use")
  }),
  @GraphDescription(title = "Memory Allocation Rate (Objects)", ylabel = "Megabytes per Second", position = 80, series = {
    @GraphSeries(color = "#3774A6", source = ObjcreatRecord.class, field = "newGen_mbs", label = "New Generation"),
    @GraphSeries(color = "#47A7B9", source = ObjcreatRecord.class, field = "permGen_mbs", label = "Permanent Generation"),
    @GraphSeries(color = "#DF833E", source = ObjcreatRecord.class, field = "oldGen_mbs", label = "Old Generation (promoted)")
  }),
  @GraphDescription(title = "Memory Allocation Rate (Pages)", ylabel = "Megabytes per Second", position = 90, series = {
    @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", field = "inter_gen_alloc_rate", label = "New GC Rate between End of Last GC and Start of this GC"),
    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isNew", field = "inter_perm_alloc_rate", label = "New GC Perm Rate between End of Last GC and Start of this GC"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "intra_gen_alloc_rate", label = "New GC Rate during GC"),
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isNew", field = "intra_perm_alloc_rate", label = "New GC Perm Rate during GC"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isOld", field = "inter_gen_alloc_rate", label = "Old GC Rate between End of Last GC and Start of this GC"),
    @GraphSeries(color = "#9EB6D2", source = GCRecord.class, filter = "isOld", field = "inter_perm_alloc_rate", label = "Old GC Perm Rate between End of Last GC and Start of this GC"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter = "isOld", field = "intra_gen_alloc_rate", label = "Old GC Rate during GC"),
    @GraphSeries(color = "#D9A09F", source = GCRecord.class, filter = "isOld", field = "intra_perm_alloc_rate", label = "Old GC Perm Rate during GC")
  }),
  @GraphDescription(title = "Memory Allocation Total", ylabel = "Megabytes", position = 100, series = {
    @GraphSeries(color = "#3774A6", source = ObjcreatRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "newGen_kb", label = "New Generation"),
    @GraphSeries(color = "#47A7B9", source = ObjcreatRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "permGen_kb", label = "Permanent Generation"),
    @GraphSeries(color = "#DF833E", source = ObjcreatRecord.class, inUnits = GCLogUnits.MEGABYTES, field = "oldGen_kb", label = "Old Generation (promoted)")
  }),
  @GraphDescription(title = "Page Behavior", ylabel = "Pages", position = 110, series = {
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isNew", field = "reloc_spike", label = "New GC R Spike"),
    @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", field = "promoted_to_old", label = "New GC Promoted"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "relocated", label = "New GC Relocated"),
    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isNew", field = "norelocate", label = "New GC No Relocate"),
    @GraphSeries(color = "#D9A09F", source = GCRecord.class, filter = "isOld", field = "reloc_spike", label = "Old GC R Spike"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter = "isOld", field = "relocated", label = "Old GC Relocated"),
    @GraphSeries(color = "#9EB6D2", source = GCRecord.class, filter = "isOld", field = "norelocate", label = "Old GC No Relocate")
  }),
  @GraphDescription(title = "Page Size Distribution", ylabel = "Pages", position = 120, series = {
    @GraphSeries(color = "#3774A6", source = GCRecord.class, filter = "isNew", field = "small_space_count", label = "New GC Small Pages"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "mid_space_count",   label = "New GC Medium Pages"),
    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isNew", field = "large_space_count", label = "New GC Large Pages"),
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isOld", field = "small_space_count", label = "Old GC Small Pages"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isOld", field = "mid_space_count",   label = "Old GC Medium Pages"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter = "isOld", field = "large_space_count", label = "Old GC Large Pages"),
  }),
  @GraphDescription(title = "Garbage Collected", ylabel = "Megabytes", position = 130, series = {
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "garbage_collected", label = "New GC Collected"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter = "isNew", field = "garbage_mb_found", label = "New GC Found"),
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter = "isOld", field = "garbage_collected", label = "Old GC Collected"),
    @GraphSeries(color = "#92AB61", source = GCRecord.class, filter = "isOld", field = "garbage_mb_found", label = "Old GC Found"),
  })
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class HeapGraphsDescription extends GraphsDefinitionProvider {}
