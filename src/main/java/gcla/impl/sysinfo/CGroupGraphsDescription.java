/*
 * Declares four cgroup graphs for the "CGroup" category at position 75, all drawn from
 * SysinfoRecord fields against elapsed time. The class is registered as a GraphsDefinitionProvider
 * service and holds no code of its own. The graphs cover memory counters, CPU throttling period
 * counts, total throttled time and CPU usage split into kernel and user mode. Each series sets
 * inUnits to match its graph's y-axis label: megabytes, milliseconds or seconds. The only
 * exception is the enforcement counters, which are plain period counts and set no unit.
 */
package gcla.impl.sysinfo;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.SysinfoRecord;

import org.openide.util.lookup.ServiceProvider;

/**
 * None of the seven memory series sets a color, unlike the CPU series, so they use whatever
 * GraphSeries gives when color is omitted. The field names end in _bytes, while inUnits is
 * MEGABYTES to match the "Megabytes" axis. In the same way, the CPU use fields end in _ms but are
 * declared in SECONDS. The throttled time field keeps MILLISECONDS. The enforcement graph's axis
 * is counted in intervals of the cgroup's cpu.cfs_period_us setting, so its two series have no
 * unit.
 */
@GraphsDescription( category="CGroup", position=75, graphs={
    @GraphDescription(
        title = "Memory Use",
        xlabel = "Elapsed Time",
        ylabel = "Megabytes",
        series = {
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_limit_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Memory Limit"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_usage_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Memory Usage"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_max_usage_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Max Memory Usage"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_total_rss_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Total RSS"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_total_shmem_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Total Shmem"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_total_active_file_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Total Active File"),
            @GraphSeries(
                source = SysinfoRecord.class,
                field ="cg_mem_total_inactive_file_bytes",
                inUnits = GCLogUnits.MEGABYTES,
                label="CGroup Total Inactive File")
        }
    ),
    @GraphDescription(
        title = "CPU Enforcement Counters",
        xlabel = "Elapsed Time",
        ylabel = "CPU Period Intervals (in cpu.cfs_period_us)",
        series = {
            @GraphSeries(
                color="#AC3E39",
                source = SysinfoRecord.class,
                field ="cg_cpu_throttle_nof_periods",
                label="Enforcement"),
            @GraphSeries(
                color="#3774A6",
                source = SysinfoRecord.class,
                field ="cg_cpu_throttle_nof_throttle",
                label="Throttled/Limited")
        }
    ),
    @GraphDescription(
        title = "CPU Throttled Time",
        xlabel = "Elapsed Time",
        ylabel = "Milliseconds",
        series = {
            @GraphSeries(
                color="#AC3E39",
                source = SysinfoRecord.class,
                field ="cg_cpu_throttle_throttled_ms",
                inUnits = GCLogUnits.MILLISECONDS,
                label="Total Throttled Time")
        }
    ),
    @GraphDescription(
        title = "CPU Use",
        xlabel = "Elapsed Time",
        ylabel = "Seconds of CPU Time Consumend by All Tasks in the CGroup",
        series = {
            @GraphSeries(
                color="#AC3E39",
                source = SysinfoRecord.class,
                field ="cg_cpu_usage_ms",
                inUnits = GCLogUnits.SECONDS,
                label="Total CPU Time"),
            @GraphSeries(
                color="#3774A6",
                source = SysinfoRecord.class,
                field ="cg_cpu_system_usage_ms",
                inUnits = GCLogUnits.SECONDS,
                label="CPU Time in Kernel Mode"),
            @GraphSeries(
                color="#92AB61",
                source = SysinfoRecord.class,
                field ="cg_cpu_user_usage_ms",
                inUnits = GCLogUnits.SECONDS,
                label="CPU Time in User Mode")
        }
    )
} )
@ServiceProvider(service = GraphsDefinitionProvider.class)
public final class CGroupGraphsDescription extends GraphsDefinitionProvider {}
