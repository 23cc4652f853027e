package gcla.impl.sysinfo;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.GCRecord;
import gclog.model.record.SysinfoRecord;
import gclog.model.record.VmaCountersRecord;

import org.openide.util.lookup.ServiceProvider;

/*
 * Graphs of process metrics: thread counts, page faults,
 * memory use and VMA use.
 */
@GraphsDescription(category="Process", position=60, graphs={
    @GraphDescription(
        title = "Threads",
        xlabel = "Elapsed Time",
        ylabel = "Threads",
        series = {
            @GraphSeries(
                color="#AC3E39",
                source = GCRecord.class,
                field = "threads",
                filter = "isNew",
                label = "New GC App Threads"
            ),
            @GraphSeries(
                color = "#3774A6",
                source = GCRecord.class,
                field = "thread_count",
                filter = "isNew",
                label = "New GC GC Threads"
            ),
            @GraphSeries(
                color = "#92AB61",
                source = GCRecord.class,
                field = "delays",
                filter = "isNew",
                label = "New GC App Threads Alloc Delayed"
            ),
            @GraphSeries(
                color = "#47A7B9",
                source = GCRecord.class,
                field = "threads",
                filter = "isOld",
                label = "Old GC App Threads"
            ),
            @GraphSeries(
                color="#82559A",
                source = GCRecord.class,
                field = "thread_count",
                filter = "isOld",
                label = "Old GC GC Threads"
            )
        }
    ),
    @GraphDescription(
        title = "Page Fault Behavior",
        xlabel = "Elapsed Time",
        ylabel = "Pages",
        series = {
            @GraphSeries(
                color="#47A7B9",
                source = SysinfoRecord.class,
                field ="majorFaults",
                label="Number of Attempts to Access Pages that Required Retrieval from Disk (Major)"),
            @GraphSeries(
                color="#AC3E39",
                source = SysinfoRecord.class,
                field ="cMajorFaults",
                label="Number of Attempts to Access Pages Not in Memory Made by Process's Waited-For Children (CMajor)")
        }
    ),
    @GraphDescription(
        title = "Memory Use",
        xlabel = "Elapsed Time",
        ylabel = "Megabytes",
        series = {
            @GraphSeries(
                color="#46A4B5",
                source = GCRecord.class,
                field = "total_process_memory",
                label = "Total Process Memory - RSS"
            ),
            @GraphSeries(
                color="#3774A6",
                source = GCRecord.class,
                field = "used_after_gc",
                label = "Zing Memory After Collection"
            ),
            @GraphSeries(
                color = "#AC3E39",
                source = GCRecord.class,
                field = "process_rss_mb",
                label="Linux Memory"
            )
        }
    ),
    @GraphDescription(
        title = "VMA Use",
        xlabel = "Elapsed Time",
        ylabel = "Count",
        series = {
            @GraphSeries(
                color = "#AC3E39",
                source = VmaCountersRecord.class,
                field = "vmaMax",
                label = "VMA Max"
            ),
            @GraphSeries(
                color = "#3774A6",
                source = VmaCountersRecord.class,
                field = "vmaStack",
                label = "VMA Stack"
            ),
            @GraphSeries(
                color = "#92AB61",
                source = VmaCountersRecord.class,
                field = "vmaHeap",
                label = "VMA Heap"
            ),
            @GraphSeries(
                color = "#47A7B9",
                source = VmaCountersRecord.class,
                field = "vmaOther",
                label = "VMA Other"
            ),
            @GraphSeries(
                color="#82559A",
                source = VmaCountersRecord.class,
                field = "vmaCount",
                label = "VMA Total"
            )
        }
    )
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public final class ProcessGraphsDescription extends GraphsDefinitionProvider {}
