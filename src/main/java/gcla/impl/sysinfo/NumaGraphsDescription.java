/*
 * Declares NUMA counter graphs for the "NUMA" category at position 72, fed by NumastatRecord and
 * registered as a GraphsDefinitionProvider. Records are grouped by their "node" field in two ways.
 * One shared graph plots hit and miss counts, with one series per node. A distinct graph is
 * repeated once for each node and plots six counters for that node alone.
 */
package gcla.impl.sysinfo;

import gcla.graphs.DistinctGraphDescription;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.NumastatRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * In the shared graph, distinct_field="node" turns each declared series into one series per node
 * value. The {dv} in the label stands for that value, so two nodes produce four lines. In the
 * distinct graph, {dv} appears in the title, and the series inside it carry no distinct_field,
 * because the graph itself is already limited to one node.
 */
@GraphsDescription(category="NUMA", position=72, graphs={
    @GraphDescription(
        title="Numa Hit/Miss Counters",
        xlabel = "Elapsed Time",
        ylabel = "Counters Since Program Start",
        series = {
            @GraphSeries(color="#185888",
                source = NumastatRecord.class,
                field = "numa_hit",
                distinct_field = "node",
                label = "Numa Hit Node {dv}"
            ),
            @GraphSeries(color="#AC3E39",
                source = NumastatRecord.class,
                field = "numa_miss",
                distinct_field = "node",
                label="Numa Miss Node {dv}"
            )
        }
    )
},
distinct_graphs= {
    @DistinctGraphDescription(
        title="Numa Node {dv} Counters",
        source = NumastatRecord.class,
        distinct_field = "node",
        xlabel = "Elapsed Time",
        ylabel = "Counters Since Program Start",
        series = {
            @GraphSeries(color="#3774A6",
                source = NumastatRecord.class,
                field = "numa_hit",
                label = "Numa Hit"
            ),
            @GraphSeries(color="#AC3E39",
                source = NumastatRecord.class,
                field = "numa_miss",
                label="Numa Miss"
            ),
            @GraphSeries(color="#DF833E",
                source = NumastatRecord.class,
                field = "numa_foreign",
                label="Numa Foreign"
            ),
            @GraphSeries(color="#9EB6D2",
                source = NumastatRecord.class,
                field = "interleave_hit",
                label="Interleave Hit"
            ),
            @GraphSeries(color="#48A7B9",
                source = NumastatRecord.class,
                field = "local_node",
                label="Local Node"
            ),
            @GraphSeries(color="#82559A",
                source = NumastatRecord.class,
                field = "other_node",
                label="Other Node"
            )
        }
    )
})
@ServiceProvider(service = GraphsDefinitionProvider.class)
public final class NumaGraphsDescription extends GraphsDefinitionProvider {}
