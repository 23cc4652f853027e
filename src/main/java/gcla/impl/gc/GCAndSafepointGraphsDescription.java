/*
 * Declares the built-in "GC and Safepoint" graph category through annotations on an empty provider
 * class, registered as a GraphsDefinitionProvider service. Its graphs plot safepoint, checkpoint,
 * GC and heap commit record fields against elapsed time. They show pause totals per safepoint
 * operation, the same totals without time-to-safepoint, pause phase breakdowns, suspend times,
 * allocation and heap commit delays with their counts, and checkpoint promotion details.
 */
package gcla.impl.gc;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.CheckpointRecord;
import gclog.model.record.GCRecord;
import gclog.model.record.HeapCommitRecord;
import gclog.model.record.SafepointRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Category position 20 and graph positions 10 to 80, in steps of 10, set the order. Each series
 * names a source record class and field, selects records by a filter_field/filter_value pair or by
 * a named filter, and gives inUnits where set; some series also leave out color. The two pause
 * duration graphs give each operation the same color and label, so a series looks alike in both.
 * They differ in plotting total_time_ms versus total_no_ttsp_time_ms, and each ends with an
 * isUnknownOp series labelled as other safepoint pauses.
 */
@GraphsDescription(
    category = "GC and Safepoint",
    position = 20,
    graphs = {
        @GraphDescription(
            title = "Pause Duration"
          , xlabel = "Elapsed Time"
          , ylabel = "Seconds"
          , position = 10
          , series = {
            @GraphSeries(color = "#3774A6", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause1", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "New GC Pause 1 Duration")
          , @GraphSeries(color = "#D91414", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause2", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "New GC Pause 2 Duration")
          , @GraphSeries(color = "#92AB61", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause3", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "New GC Pause 3 Duration")
          , @GraphSeries(color = "#826B9A", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause4", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "New GC Pause 4 Duration")
          , @GraphSeries(color = "#DF833E", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause2", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Old GC Pause 2 Duration")
          , @GraphSeries(color = "#9EB6D2", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause3", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Old GC Pause 3 Duration")
          , @GraphSeries(color = "#DCA7A6", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause4", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Old GC Pause 4 Duration")
          , @GraphSeries(color = "#15EBEB", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "Deoptimize", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Deoptimize Pause")
          , @GraphSeries(color = "#FF7F00", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ForceSafepoint", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Force Safepoint Pause")
          , @GraphSeries(color = "#FF00FF", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ConcurrentDeflation", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Concurrent Deflation Pause")
          , @GraphSeries(color = "#7FFF00", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ThreadDump", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Thread Dump Pause")
          , @GraphSeries(color = "#AC4B5C", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "FindDeadlocks", inUnits = GCLogUnits.SECONDS, field = "total_time_ms", label = "Find Deadlocks Pause")
          , @GraphSeries(color = "#47A7B9", source = CheckpointRecord.class, filter = "isPromoted", field = "promo_pause_time_ms", inUnits = GCLogUnits.SECONDS, label = "Checkpoint Promotion")
          , @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "max_thread_delay", inUnits = GCLogUnits.SECONDS, label = "App Thread Alloc Delay Max")
          , @GraphSeries(color = "#3704A6", source = HeapCommitRecord.class, field = "max_delay_ms", inUnits = GCLogUnits.SECONDS, label = "Heap Commit Delay Max")
          , @GraphSeries(color = "#00A000", source = SafepointRecord.class, filter = "isUnknownOp", field = "total_time_ms", inUnits = GCLogUnits.SECONDS, label = "Other Safepoint Pause")
        }
      )
      , @GraphDescription(
            title = "Pause Duration Outside of TTSP"
          , xlabel = "Elapsed Time"
          , position = 20
          , ylabel = "Seconds"
          , series = {
            @GraphSeries(color = "#3774A6", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause1", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "New GC Pause 1 Duration")
          , @GraphSeries(color = "#D91414", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause2", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "New GC Pause 2 Duration")
          , @GraphSeries(color = "#92AB61", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause3", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "New GC Pause 3 Duration")
          , @GraphSeries(color = "#826B9A", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "NewGC_pause4", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "New GC Pause 4 Duration")
          , @GraphSeries(color = "#DF833E", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause2", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Old GC Pause 2 Duration")
          , @GraphSeries(color = "#9EB6D2", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause3", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Old GC Pause 3 Duration")
          , @GraphSeries(color = "#DCA7A6", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "OldGC_pause4", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Old GC Pause 4 Duration")
          , @GraphSeries(color = "#15EBEB", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "Deoptimize", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Deoptimize Pause")
          , @GraphSeries(color = "#FF7F00", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ForceSafepoint", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Force Safepoint Pause")
          , @GraphSeries(color = "#FF00FF", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ConcurrentDeflation", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Concurrent Deflation Pause")
          , @GraphSeries(color = "#7FFF00", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "ThreadDump", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Thread Dump Pause")
          , @GraphSeries(color = "#AC4B5C", source = SafepointRecord.class, filter_field = "vm_op_name", filter_value = "FindDeadlocks", inUnits = GCLogUnits.SECONDS, field = "total_no_ttsp_time_ms", label = "Find Deadlocks Pause")
          , @GraphSeries(color = "#AC3E39", source = GCRecord.class, filter = "isNew", field = "max_thread_delay", inUnits = GCLogUnits.SECONDS, label = "App Thread Alloc Delay Max")
          , @GraphSeries(color = "#00A000", source = SafepointRecord.class, filter = "isUnknownOp", field = "total_no_ttsp_time_ms", inUnits = GCLogUnits.SECONDS, label = "Other Safepoint Pause")
        }
      )
      , @GraphDescription(
            title = "Pause Details"
          , xlabel = "Elapsed Time"
          , ylabel = "Milliseconds"
          , position = 30
          , series = {
              @GraphSeries(color = "#47A7B9", source = SafepointRecord.class, field = "cleanup_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Cleanup")
            , @GraphSeries(color = "#AC3E39", source = SafepointRecord.class, field = "ttsp_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Time-to-safepoint")
            , @GraphSeries(color = "#92AB61", source = SafepointRecord.class, field = "op_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Operation Time")
            , @GraphSeries(color = "#DF833E", source = CheckpointRecord.class, field = "promo_pause_time_ms", filter="isPromoted", inUnits = GCLogUnits.MILLISECONDS, label = "Promoted Checkpoint Time")
          }
      )
      , @GraphDescription(
            title = "Suspend"
          , xlabel = "Elapsed Time"
          , ylabel = "Milliseconds"
          , position = 40
          , series = {
              @GraphSeries(color = "#47A7B9", source = SafepointRecord.class, field = "suspend_ms", label = "Suspend")
            , @GraphSeries(color = "#AC3E39", source = SafepointRecord.class, field = "resuspend_ms", label = "Resuspend")
          }
      )
      , @GraphDescription(
            title = "Application Thread Allocation Delayed"
          , xlabel = "Elapsed Time"
          , ylabel = "Seconds Threads Are Delayed Waiting to Allocate an Object"
          , position = 50
          , series = {
              @GraphSeries(color = "#47A7B9", source = GCRecord.class, field = "average_thread_delay", filter = "isNew", label = "New GC App Thread Alloc Delay Average")
            , @GraphSeries(color = "#AC3E39", source = GCRecord.class, field = "max_thread_delay", filter = "isNew", label = "New GC App Thread Alloc Delay Max")
          }
      )
      , @GraphDescription(
            title = "Application Heap Commit Delayed"
          , xlabel = "Elapsed Time"
          , ylabel = "Milliseconds Threads Are Delayed Waiting to Commit Memory"
          , position = 60
          , series = {
              @GraphSeries(source = HeapCommitRecord.class, field = "avg_delay_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Heap Commit Delay Average")
            , @GraphSeries(source = HeapCommitRecord.class, field = "max_delay_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Heap Commit Delay Max")
          }
      )
      , @GraphDescription(
            title = "Application Thread Delays Count"
          , xlabel = "Elapsed Time"
          , ylabel = "Number of Delays"
          , position = 70
          , series = {
              @GraphSeries(source = HeapCommitRecord.class, field = "num_delays", label = "Application Heap Commit Delays")
            , @GraphSeries(source = GCRecord.class, field = "delays", filter = "isNew", label = "New GC App Threads Allocation Delays")
          }
      )
      , @GraphDescription(
            title = "Promoted and Long Checkpoint Details"
          , xlabel = "Elapsed Time"
          , ylabel = "Milliseconds"
          , position = 80
          , series = {
              @GraphSeries(color = "#3774A6", source = CheckpointRecord.class, field = "threads_lock_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Taking Threads Lock")
            , @GraphSeries(color = "#D91414", source = CheckpointRecord.class, field = "promo_notify_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Notify Time")
            , @GraphSeries(color = "#92AB61", source = CheckpointRecord.class, field = "promo_time_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Time Being Promoted")
            , @GraphSeries(color = "#826B9A", source = CheckpointRecord.class, field = "promo_wakeup_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Wakeup Time")
            , @GraphSeries(color = "#DF833E", source = CheckpointRecord.class, field = "avg_self_closure_dur", inUnits = GCLogUnits.MILLISECONDS, label = "Average Self Closure Time")
            , @GraphSeries(color = "#9EB6D2", source = CheckpointRecord.class, field = "avg_thread_closure_dur", inUnits = GCLogUnits.MILLISECONDS, label = "Average Thread Closure Time")
            , @GraphSeries(color = "#DCA7A6", source = CheckpointRecord.class, field = "checkpoint_time_ms", inUnits = GCLogUnits.MILLISECONDS, label = "Checkpoint Time")
          }
      )
    }
)
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class GCAndSafepointGraphsDescription extends GraphsDefinitionProvider {
}
