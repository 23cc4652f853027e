package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.HeapManagementPStatsRecord;
import gclog.model.record.HeapManagementVStatsMultiSpaceRecord;
import gclog.model.record.HeapManagementVStatsRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Graph descriptions for non-ZST heap management activity.
 */
@GraphsDescription(category = "Non ZST Heap Management", position = 55, graphs = {
  @GraphDescription(title = "PMEM Mapping Sizes", ylabel = "Megabytes", series = {
    @GraphSeries(source = HeapManagementPStatsRecord.class, field = "mapped", inUnits = GCLogUnits.MEGABYTES, label = "Total Mapped"),
    @GraphSeries(source = HeapManagementPStatsRecord.class, field = "unmapped", inUnits = GCLogUnits.MEGABYTES, label = "Total Unmapped")
  }),
  @GraphDescription(title = "PMEM Mapping Stats", ylabel = "Count", series = {
    @GraphSeries(source = HeapManagementPStatsRecord.class, field = "maps", label = "Mapping Calls")
  }),
  @GraphDescription(title = "VMEM Caching Sizes", ylabel = "Megabytes", series = {
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cached", distinct_field = "gen", inUnits = GCLogUnits.MEGABYTES, label = "{dv} Gen Cached"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cachedMin", distinct_field = "gen", inUnits = GCLogUnits.MEGABYTES, label = "{dv} Gen Cached Min"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cachedMax", distinct_field = "gen", inUnits = GCLogUnits.MEGABYTES, label = "{dv} Gen Cached Max")
  }),
  @GraphDescription(title = "VMEM Cache Stats", ylabel = "Count", series = {
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_hits", distinct_field = "gen", label = "{dv} Gen Cache Hits"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_misses", distinct_field = "gen", label = "{dv} Gen Cache Misses"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_part_flushes", distinct_field = "gen", label = "{dv} Gen Partial Cache Flushes"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_full_flushes", distinct_field = "gen", label = "{dv} Gen Complete Cache Flushes")
  }),
  @GraphDescription(title = "VMEM Mapping Sizes", ylabel = "Megabytes", series = {
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "watermark", distinct_field = "gen", inUnits = GCLogUnits.MEGABYTES, label = "{dv} Gen Watermark")
  }),
  @GraphDescription(title = "VMEM Mapping Stats", ylabel = "Count", series = {
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "maps", distinct_field = "gen", label = "{dv} Gen Mapping Calls"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_stomps", distinct_field = "gen", label = "{dv} Gen Map Stomp Count"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_reuses", distinct_field = "gen", label = "{dv} Gen Map Reuse Count"),
    @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_misses", distinct_field = "gen", label = "{dv} Gen Map Miss Count")
  }),

  @GraphDescription(title = "VMEM Caching Sizes", ylabel = "Megabytes", series = {
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cached", inUnits = GCLogUnits.MEGABYTES, label = "Cached"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cachedMin", inUnits = GCLogUnits.MEGABYTES, label = "Cached Min"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cachedMax", inUnits = GCLogUnits.MEGABYTES, label = "Cached Max")
  }),
  @GraphDescription(title = "VMEM Cache Stats", ylabel = "Count", series = {
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_hits", label = "Cache Hits"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_misses", label = "Cache Misses"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_part_flushes", label = "Partial Cache Flushes"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_full_flushes", label = "Complete Cache Flushes")
  }),
  @GraphDescription(title = "VMEM Mapping Sizes", ylabel = "Megabytes", series = {
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "watermark", inUnits = GCLogUnits.MEGABYTES, label = "Watermark")
  }),
  @GraphDescription(title = "VMEM Mapping Stats", ylabel = "Count", series = {
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "maps", label = "Mapping Calls"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "map_stomps", label = "Map Stomp Count"),
    @GraphSeries(source = HeapManagementVStatsRecord.class, field = "map_reuses", label = "Map Reuse Count")
  })
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class HeapManagementGraphsDescription extends GraphsDefinitionProvider {}
