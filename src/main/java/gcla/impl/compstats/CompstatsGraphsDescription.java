/*
 * Declares, as annotation data only, a set of time-series graphs of JIT compiler statistics drawn
 * from CompstatsRecord entries, under the category "Compiler Statistics". The class body is empty;
 * all of its behaviour lies in the annotation attributes, which the graphs framework reads from
 * the class. Registering it with the NetBeans Lookup service-provider annotation lets code that
 * looks up GraphsDefinitionProvider implementations find this class. Every series picks records by
 * comparing their "tier" field with the string "1" or "2", then plots one named field from each
 * matching record against elapsed time.
 */
package gcla.impl.compstats;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.CompstatsRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * Eleven graphs follow: four for tier 1, five for tier 2, then two that put C1 (tier 1) and C2
 * (tier 2) series on one chart. Only tier 2 has eviction series and a stashing graph. Only the
 * "Times" series set inUnits to milliseconds; the rest plot raw counts. In the distribution
 * graphs, a field's numeric suffix is the exclusive upper bound of its label, so compileTimes_100
 * is labelled "10 - 99 ms". Colours follow one fixed order, so the nth series of each graph shares
 * a colour. Field names and filter values are plain strings that the Java compiler cannot check
 * against CompstatsRecord, so they must be kept in step with it by hand.
 */
@GraphsDescription(
        category = "Compiler Statistics",
        position = 80,
        graphs = {

                @GraphDescription(
                        title = "Tier 1 Compile Counts",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_fullMethodCompiles", label="Full Method Compiles"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_osrMethodCompiles", label="OSR Method Compiles"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_methodFailToInstall", label="Method Fail To Install"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_osrFailToInstall", label="OSR Fail To Install"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 1 Times",
                        xlabel = "Elapsed Time",
                        ylabel = "Milliseconds",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", inUnits = GCLogUnits.MILLISECONDS, field = "cpuTime", label="CPU Time"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", inUnits = GCLogUnits.MILLISECONDS, field = "wallClockTime", label="Wall Time"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="1", inUnits = GCLogUnits.MILLISECONDS, field = "waitInQueueTime", label="Wait-in-Queue Time"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 1 Compilation Time Distribution",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_10", label="0 - 9 ms"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_100", label="10 - 99 ms"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_1000", label="100 - 999 ms"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_10000", label="1,000 - 9,999 ms"),
                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_100000", label="10,000 - 99,999 ms"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_1000000", label="100,000 - 999,999 ms"),
                                @GraphSeries(color = "#DCA7A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "compileTimes_10000000", label="1,000,000 - \u221E"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 1 Wait Time Distribution",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_10", label="0 - 9 ms"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_100", label="10 - 99 ms"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_1000", label="100 - 999 ms"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_10000", label="1,000 - 9,999 ms"),
                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_100000", label="10,000 - 99,999 ms"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_1000000", label="100,000 - 999,999 ms"),
                                @GraphSeries(color = "#DCA7A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "waitTimes_10000000", label="1,000,000 - \u221E"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 2 Compile Counts",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_fullMethodCompiles", label="Full Method Compiles"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_osrMethodCompiles", label="OSR Method Compiles"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_methodFailToInstall", label="Method Fail To Install"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_osrFailToInstall", label="OSR Fail To Install"),

                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_fullMethodEvicted", label="Full Method Evicted"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_osrMethodEvicted", label="OSR Method Evicted"),

                        }
                ),

                @GraphDescription(
                        title = "Tier 2 Compile Stashing",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_fullMethodCompiles", label="Stash Hit"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_methodFailToInstall", label="Stash Miss"),

                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_osrMethodCompiles", label="OSR Stash Hit"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_osrFailToInstall", label="OSR Stash Miss"),

                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_fullMethodEvicted", label="Stash Compile Evicted"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_osrMethodEvicted", label="OSR Stash Compile Evicted"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 2 Times",
                        xlabel = "Elapsed Time",
                        ylabel = "Milliseconds",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", inUnits = GCLogUnits.MILLISECONDS, field = "cpuTime", label="CPU Time"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="2", inUnits = GCLogUnits.MILLISECONDS, field = "wallClockTime", label="Wall Time"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", inUnits = GCLogUnits.MILLISECONDS, field = "waitInQueueTime", label="Wait-in-Queue Time"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 2 Compilation Time Distribution",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_10", label="0 - 9 ms"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_100", label="10 - 99 ms"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_1000", label="100 - 999 ms"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_10000", label="1,000 - 9,999 ms"),
                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_100000", label="10,000 - 99,999 ms"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_1000000", label="100,000 - 999,999 ms"),
                                @GraphSeries(color = "#DCA7A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "compileTimes_10000000", label="1,000,000 - \u221E"),
                        }
                ),

                @GraphDescription(
                        title = "Tier 2 Wait Time Distribution",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_10", label="0 - 9 ms"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_100", label="10 - 99 ms"),
                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_1000", label="100 - 999 ms"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_10000", label="1,000 - 9,999 ms"),
                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_100000", label="10,000 - 99,999 ms"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_1000000", label="100,000 - 999,999 ms"),
                                @GraphSeries(color = "#DCA7A6", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "waitTimes_10000000", label="1,000,000 - \u221E"),
                        }
                ),

                @GraphDescription(
                        title = "Compiler Threads",
                        xlabel = "Elapsed Time",
                        ylabel = "Threads",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "threads_total", label="C1 Total Threads"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "threads_active", label="C1 Active Threads"),

                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "threads_total", label="C2 Total Threads"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "threads_active", label="C2 Active Threads"),
                        }
                ),

                @GraphDescription(
                        title = "Compiler Queues",
                        xlabel = "Elapsed Time",
                        ylabel = "Methods",
                        series = {
                                @GraphSeries(color = "#3774A6", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_queue_peak", label="C1 Peak"),
                                @GraphSeries(color = "#D91414", source = CompstatsRecord.class, filter_field="tier", filter_value="1", field = "comp_queue_active", label="C1 Active"),

                                @GraphSeries(color = "#92AB61", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_queue_peak", label="C2 Peak"),
                                @GraphSeries(color = "#826B9A", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "comp_queue_active", label="C2 Active"),

                                @GraphSeries(color = "#DF833E", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_queue_peak", label="Stash Lookup Peak"),
                                @GraphSeries(color = "#9EB6D2", source = CompstatsRecord.class, filter_field="tier", filter_value="2", field = "stash_queue_active", label="Stash Lookup Active"),
                        }
                ),

        }
)
@ServiceProvider(service = GraphsDefinitionProvider.class)
public class CompstatsGraphsDescription extends GraphsDefinitionProvider {
}
