/*
 * Declares the Heuristics graph category as annotation metadata over HeuristicsRecord fields, and
 * supplies one nested converter that turns plotted reason code numbers into text. Every series
 * draws from HeuristicsRecord and none uses a filter, so each graph takes all such records. Only
 * the Reason Code graph names a label converter. It refers to the nested class below by class
 * literal, so renaming or moving that class makes the compiler flag the stale labelconverter
 * attribute.
 */
package gcla.impl.heuristics;

import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.HeuristicsRecord;

import org.openide.util.lookup.ServiceProvider;

@GraphsDescription(category = "Heuristics", position = 50, graphs = {
        @GraphDescription(title = "Calculated Free Heap, Old Gen Needed and New Gen Available", position = 10, ylabel = "Megabytes", series = {
                @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "calculated_free_heap", label = "Calculated New Generation Memory Free"),
                @GraphSeries(color = "#DF833E", source = HeuristicsRecord.class, field = "calculated_future_oldGen_needed", label = "Calculated Future Old Generation Memory Needed"),
                @GraphSeries(color = "#9EB6D2", source = HeuristicsRecord.class, field = "calculated_newGen_memory_available_for_allocations", label = "Calculated New Generation Memory Available for Allocation")
        }),

        @GraphDescription(title = "Estimated Time to Out-of-Memory", position = 20, ylabel = "Seconds",series = @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "estimated_time_to_outOfMemory_in_newGen", label = "Estimated Time to Out of Memory in New Generation")),

        @GraphDescription(title = "Model Klass ID Creation Rate", position = 30, ylabel = "KlassIds per Second", series = @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "klass_id_alloc_per_sec", label = "Klass IDs Per Second")),
        @GraphDescription(title = "Model NewGen GC Duration", position = 40, ylabel = "Seconds",series = {
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_new_gc_length_seconds", label = "Prediction Model 0"),
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_new_gc_model1_length_seconds", label = "Prediction Model 1"),
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_new_gc_model2_length_seconds", label = "Prediction Model 2")
        }),
        @GraphDescription(title = "Model OldGen GC Duration", position = 50, ylabel = "Seconds",series = {
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_old_gc_length_seconds", label = "Prediction Model 0"),
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_old_gc_model1_length_seconds", label = "Prediction Model 1"),
                @GraphSeries(source = HeuristicsRecord.class, field = "estimated_old_gc_model2_length_seconds", label = "Prediction Model 2")
        }),
        @GraphDescription(title = "Model Object Creation Rate", position = 60, ylabel = "Megabytes per Second", series = {
                @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "new_gen_alloc_mb_per_sec", label = "New Generation"),
                @GraphSeries(color = "#DF833E", source = HeuristicsRecord.class, field = "old_gen_alloc_mb_per_sec", label = "Old Generation (Promoted)"),
                @GraphSeries(color = "#48A7B9", source = HeuristicsRecord.class, field = "perm_gen_alloc_mb_per_sec", label = "Permanent Generation"),
                @GraphSeries(color = "#9EB6D2", source = HeuristicsRecord.class, field = "direct_memory_alloc_mb_per_sec", label = "Direct")
        }),
        @GraphDescription(title = "Number of Klass IDs", position = 70, ylabel = "Number of KlassIDs",series = @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "number_of_kids", label = "Number of Klass IDs")),

        @GraphDescription(title = "Reason Code", position = 80, ylabel = "Heuristic Reason Code", labelconverter = HeuristicsGraphsDescription.HeuristicsInfoLabelConverter.class, series = @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "reason_code", label = "Heuristic Reason Code")),

        @GraphDescription(title = "Sizes of Generations", position = 90, ylabel = "Megabytes", series = {
                @GraphSeries(color = "#3774A6", source = HeuristicsRecord.class, field = "new_gen_used_mb", label = "New Generation"),
                @GraphSeries(color = "#DF833E", source = HeuristicsRecord.class, field = "old_gen_used_mb", label = "Old Generation (Promoted)"),
                @GraphSeries(color = "#48A7B9", source = HeuristicsRecord.class, field = "perm_gen_used_mb", label = "Permanent Generation"),
                @GraphSeries(color = "#9EB6D2", source = HeuristicsRecord.class, field = "direct_memory_used_mb", label = "Direct")
        }),
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class HeuristicsGraphsDescription extends GraphsDefinitionProvider {

    // Labels a plotted reason code value with its reason text.
    public static class HeuristicsInfoLabelConverter implements GCLogRecordLabelConverter{
        /**
         * Receives a plotted value as a double and returns whatever text
         * HeuristicsRecord.getReasonForCode gives for it. The labels shown on the Reason Code
         * graph therefore depend entirely on that lookup.
         */
        @Override
        public String convert(double value) {
            // The cast truncates toward zero, so a value of 4.9 looks up code 4 and -1.5 looks up
            // -1. Whole-number plotted values map to the same integer code unchanged.
            return HeuristicsRecord.getReasonForCode((int) value);
        }
    }
}
