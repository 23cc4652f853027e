/*
 * Declares the built-in "GC" graph category through annotations on a provider class registered as
 * a GraphsDefinitionProvider service, and supplies a label converter for one of its graphs. Each
 * graph plots GCRecord fields against elapsed time, split into series filtered by isNew and by
 * isOld. Most graphs have one series of each kind; the concurrent phase graph has five
 * new-collector series and four old-collector series.
 */
package gcla.impl.gc;

import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.GCRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * The category sits at position 10, and no graph sets its own position. Only "GC Time (Percent)"
 * states a unit, PERCENT. "GC Reason" plots the numeric reason_code and names GCInfoLabelConverter
 * to show those values as reason text.
 */
@GraphsDescription (
    category = "GC",
    position = 10,
    graphs = {
        @GraphDescription(
            title = "GC Duration"
          , xlabel = "Elapsed Time"
          , ylabel = "Seconds"
          , series = {
              @GraphSeries(color="#AC3E39", source=GCRecord.class, filter="isNew", field="intra_seconds", label="New GC Duration")
              ,@GraphSeries(color="#826B9A", source=GCRecord.class, filter="isOld", field="intra_seconds", label="Old GC Duration")
          })
        ,@GraphDescription(
            title = "GC Time Between Cycles"
          , xlabel = "Elapsed Time"
          , ylabel = "Seconds"
          , series = {
              @GraphSeries(color="#47A7B9", source=GCRecord.class, filter="isNew", field="inter_seconds", label="New GC Time between End of Last GC and Start of this GC")
              ,@GraphSeries(color="#92AB61", source=GCRecord.class, filter="isOld", field="inter_seconds", label="Old GC Time between End of Last GC and Start of this GC")
          })
        ,@GraphDescription(
            title = "GC Concurrent Phase Times"
          , xlabel = "Elapsed Time"
          , ylabel = "Seconds"
          , series = {
              @GraphSeries(color="#47A7B9", source=GCRecord.class, filter="isNew", field="premark_time", label="New GC PreMark")
              ,@GraphSeries(color="#3774A6", source=GCRecord.class, filter="isNew", field="mark_time", label="New GC Mark")
              ,@GraphSeries(color="#AC3E39", source=GCRecord.class, filter="isNew", field="ref_proc_time", label="New GC Ref Processing and Weak Mark")
              ,@GraphSeries(color="#92AB61", source=GCRecord.class, filter="isNew", field="mcar_setup_time", label="New GC MarkCleanup and Relocation Setup")
              ,@GraphSeries(color="#826B9A", source=GCRecord.class, filter="isNew", field="reloc_time", label="New GC Relocation")
              ,@GraphSeries(color="#28DC8E", source=GCRecord.class, filter="isOld", field="mark_time", label="Old GC Mark")
              ,@GraphSeries(color="#DF833E", source=GCRecord.class, filter="isOld", field="ref_proc_time", label="Old GC Ref Processing and Weak Mark")
              ,@GraphSeries(color="#9EB6D2", source=GCRecord.class, filter="isOld", field="mcar_setup_time", label="Old GC MarkCleanup and Relocation Setup")
              ,@GraphSeries(color="#D9A09F", source=GCRecord.class, filter="isOld", field="reloc_time", label="Old GC Relocation")
          })
         ,@GraphDescription(
            title = "GC Time (Percent)"
          , xlabel = "Elapsed Time"
          , ylabel = "Percent of Time Collector is Running Concurrently With User Program"
          , series = {
              @GraphSeries(color="#47A7B9", source=GCRecord.class, filter="isNew", field="percent_time_in_gc", inUnits=GCLogUnits.PERCENT, label="New Collector (Percent)")
              ,@GraphSeries(color="#92AB61", source=GCRecord.class, filter="isOld", field="percent_time_in_gc", inUnits=GCLogUnits.PERCENT, label="Old Collector (Percent)")
          })
         ,@GraphDescription(
            title = "GC Count"
          , xlabel = "Elapsed Time"
          , ylabel = "GC Count"
          , series = {
              @GraphSeries(color="#3774A6", source=GCRecord.class, filter="isNew", field="gc_count", label="New GC Count")
              ,@GraphSeries(color="#AC3E39", source=GCRecord.class, filter="isOld", field="gc_count", label="Old GC Count")
          })
         ,@GraphDescription(
            title = "GC Reason"
          , xlabel = "Elapsed Time"
          , ylabel = "GC Reason Code"
          , labelconverter = GCGraphsDescription.GCInfoLabelConverter .class
          , series = {
              @GraphSeries(color="#3774A6", source=GCRecord.class, filter="isNew", field="reason_code", label="New GC Reason")
              ,@GraphSeries(color="#AC3E39", source=GCRecord.class, filter="isOld", field="reason_code", label="Old GC Reason")
          })
    }
)
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class GCGraphsDescription extends GraphsDefinitionProvider {
    
    // Turns a plotted reason code back into a readable description for the GC Reason graph's
    // labels.
    public static class GCInfoLabelConverter implements GCLogRecordLabelConverter {
        
        @Override
        public String convert(double value) {
            // The int cast truncates toward zero, so the values 3.0 and 3.9 both look up id 3.
            return GCRecord.ReasonCodes.fromID((int) value).getDescr();
        }

    }
    
}
