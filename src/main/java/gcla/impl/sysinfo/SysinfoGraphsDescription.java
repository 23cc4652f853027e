/*
 * Declares a "System" category of time-series graphs entirely through annotations, with no code in
 * the class body. Each graph plots elapsed time against one or more series, and each series names
 * a source record class and a field on it. There are twelve graphs: the first nine read
 * SysinfoRecord fields covering memory, swap, load, paging and thread counts, and the last three
 * read HugePageStatRecord fields covering huge page allocation, mapping and memory compaction. The
 * @ServiceProvider annotation registers the class as a GraphsDefinitionProvider through the
 * NetBeans lookup, so the graphs are found without any explicit wiring.
 */
package gcla.impl.sysinfo;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.HugePageStatRecord;
import gclog.model.record.SysinfoRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Fields are referenced by plain strings such as "sysMemUsed", so the compiler does not check
 * them, and renaming a field on SysinfoRecord or HugePageStatRecord requires the matching string
 * here to change too. Only the three "THP Mapping" series declare inUnits (MEGABYTES). Every
 * series in the first nine graphs sets an explicit hex color, while the huge-page and compaction
 * series set none. The category position of 70 is the value the graphs framework orders categories
 * by.
 */
@GraphsDescription(
        category = "System",
        position = 70,
        graphs = {
            
            
            @GraphDescription(
                    title = "Memory Use",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysMemUsed",
                                label = "System Memory Used",
                                color = "#47A7B9"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysMemMax",
                                label = "System Memory Max",
                                color = "#AC3E39"
                        )
                }),
            @GraphDescription(
                    title = "Swap Memory",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "swapUsed",
                                label = "Swap Memory Used",
                                color = "#47A7B9"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "swapMax",
                                label = "Swap Memory Max",
                                color = "#AC3E39"
                        )
                }),
            @GraphDescription(
                    title = "Load Average",
                    xlabel = "Elapsed Time",
                    ylabel = "Threads Runnable",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "load1",
                                label = "Average over Last 1 Minute",
                                color = "#47A7B9"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "load5",
                                label = "Average over Last 5 Minutes",
                                color = "#AC3E39"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "load15",
                                label = "Average over Last 15 Minutes",
                                color = "#92AB61"
                        )
                }),
            @GraphDescription(
                    title = "Paging Behavior",
                    xlabel = "Elapsed Time",
                    ylabel = "Pages Since Program Start",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "delta_pageIn",
                                label = "Pages In",
                                color = "#47A7B9"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "delta_pageOut",
                                label = "Pages Out",
                                color = "#AC3E39"
                        )
                }),
            @GraphDescription(
                    title = "Swapping Behavior",
                    xlabel = "Elapsed Time",
                    ylabel = "Pages Since Program Start",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "delta_swapPageIn",
                                label = "Swap Pages In",
                                color = "#47A7B9"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "delta_swapPageOut",
                                label = "Swap Pages Out",
                                color = "#AC3E39"
                        )
                }),
            @GraphDescription(
                    title = "Linux Memory and Page Cache Use",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysLinuxMemTotal",
                                label = "System Linux Memory Total",
                                color = "#AC3E39"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "cacheUseTotal",
                                label = "Page Cache Memory Use Total",
                                color = "#3774A6"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "cacheActiveFile",
                                label = "Page Cache Active (File)",
                                color = "#DF833E"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "cacheInactiveFile",
                                label = "Page Cache Inactive (File)",
                                color = "#9EB6D2"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "cacheActiveAnon",
                                label = "Page Cache Active (Anon)",
                                color = "#48A7B9"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "cacheInactiveAnon",
                                label = "Page Cache Inactive (Anon)",
                                color = "#82559A"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "swapCached",
                                label = "SwapCached",
                                color = "#92AB61"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "buffers",
                                label = "Buffers (I/O)",
                                color = "#47A7B9"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "unevictable",
                                label = "Unevictable",
                                color = "#0ABCC8"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "mlocked",
                                label = "MLocked",
                                color = "#D20A3E"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "mapped",
                                label = "Mapped",
                                color = "#808080"
                        )
            }),
            @GraphDescription(
                    title = "System Zing Memory Total and Use",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingMemTot",
                                label = "System Zing Memory Total (for Partition)",
                                color = "#AC3E39"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingReservableTot",
                                label = "System Zing Reservable Memory Total",
                                color = "#3774A6"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingReservableUsed",
                                label = "System Zing Reservable Memory Used",
                                color = "#DF833E"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingContMemTot",
                                label = "System Zing Contingency Memory Total",
                                color = "#9EB6D2"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingContMemUsed",
                                label = "System Zing Contingency Memory Used",
                                color = "#47A7B9"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingPPMemTot",
                                label = "System Zing Pause Prevention Memory Total",
                                color = "#826B9A"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "sysZingPPMemUsed",
                                label = "System Zing Pause Prevention Memory Used",
                                color = "#92AB61"
                        )
            }),
            @GraphDescription(
                    title = "Threads Blocked/Running/Total",
                    xlabel = "Elapsed Time",
                    ylabel = "Threads",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "procsBlocked",
                                label = "Threads Blocked",
                                color = "#DF833E"
                        ), 
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "procsRunning",
                                label = "Threads Running",
                                color = "#3774A6"
                        ),
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "procsTotal",
                                label = "Threads Total",
                                color = "#47A7B9"
                        )
            }),
            @GraphDescription(
                    title = "Threads Total Launched Since Program Start",
                    xlabel = "Elapsed Time",
                    ylabel = "Threads",
                    series = {
                        @GraphSeries(
                                source = SysinfoRecord.class,
                                field = "delta_processes",
                                label = "Total Threads Launched Since Zing VM Start",
                                color = "#AC3E39"
                        )
            }),
            @GraphDescription(
                    title = "THP Allocation",
                    xlabel = "Elapsed Time",
                    ylabel = "Pages Allocated Since Program Start",
                    series = {
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "thp_fault_alloc",
                                label = "Huge Page allocated (thp_fault_alloc)"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "thp_fault_fallback",
                                label = "Fallbacks to Small Pages allocation (thp_fault_fallback)"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "thp_file_alloc",
                                label = "File Huge Page allocated (thp_file_alloc)"
                        )
            }),
            @GraphDescription(
                    title = "THP Mapping",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes Mapped Since Program Start",
                    series = {
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "anon_huge_pages",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "Non-file backed HP (AnonHugePages)"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "shmem_pmd_mapped",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "Shared memory mapped with HP (ShmemPmdMapped)"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "shmem_huge_pages",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "Shared memory + tmpfs allocated with HP (ShmemHugePages)"
                        )
            }),
            @GraphDescription(
                    title = "Memory Compaction",
                    xlabel = "Elapsed Time",
                    ylabel = "Compactions Since Program Start",
                    series = {
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "compact_stall",
                                label = "A Process Stalls for Memory Compaction"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "compact_success",
                                label = "Successful Memory Compaction"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "compact_fail",
                                label = "Failed Memory Compaction"
                        ),
                        @GraphSeries(
                                source = HugePageStatRecord.class,
                                field = "compact_pages_moved",
                                label = "Page moved"
                        )
            })
        }
)

@ServiceProvider(service = GraphsDefinitionProvider.class)
public final class SysinfoGraphsDescription extends GraphsDefinitionProvider {
    
}
