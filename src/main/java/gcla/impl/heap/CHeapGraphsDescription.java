package gcla.impl.heap;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.GCRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Graph descriptions for C Heap space activity.
 */
@GraphsDescription(category = "C Heap", position = 45, graphs = {
  @GraphDescription(title = "Code Cache", ylabel = "Megabytes", series = {
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "C Heap", field = "code_cache_initial_size_mb", label = "Initial Code Cache Size"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "C Heap", field = "code_cache_used_mb", label = "Code Cache Use"),
    @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "C Heap", field = "code_cache_cap_mb", label = "Code Cache Size"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter_field = "code_cache_location", filter_value = "C Heap", field = "code_cache_size_limit_mb", label = "Code Cache Size Limit")
  }),

  @GraphDescription(title = "Monitor Cache", ylabel = "Megabytes", series = {
    @GraphSeries(color = "#826B9A", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "C Heap", field = "monitor_cache_initial_size_mb", label = "Initial Monitor Cache Size"),
    @GraphSeries(color = "#DF833E", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "C Heap", field = "monitor_cache_used_mb", label = "Monitor Cache Use"),
    @GraphSeries(color = "#47A7B9", source = GCRecord.class, filter_field = "monitor_cache_location", filter_value = "C Heap", field = "monitor_cache_size_limit_mb", label = "Monitor Cache Size Limit")
  })

})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class CHeapGraphsDescription extends GraphsDefinitionProvider {}
