/*
 * Builds a text summary of a parsed GC log from its header and from the maxima gathered during
 * parsing, and hands each row to a Callback as a label and a value. process emits sections in a
 * fixed order: system info, memory configuration, CPU counts, execution environment, optional
 * cgroup limits, process info and JVM arguments, performance maxima, an internal structures table
 * and the log files. The value overloads turn missing data into "n/a", and the cg and table
 * helpers pad columns so that rows line up. A label with a null value heads a section, and an
 * empty label and value pair acts as a spacer.
 */
package gcla.model;

import gcla.util.GCLogFilesSupport;
import gcla.zvmoptions.VMFlags;

import gclog.model.infotype.CPUInfo;
import gclog.model.record.GCLogHeader;
import gclog.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeListener;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public final class GCLogSummary {

    private static final String NA = "n/a";

    /**
     * Receives rows in the order they are emitted. The value is null for a section title, a String
     * for most rows, and a raw header field for a few rows, namely the start time without a zone
     * and the active processor count.
     */
    public interface Callback {

        void add(String label, Object value);
    }

    private GCLogSummary() {
    }

    @SuppressWarnings("boxing")
    public static void process(GCLog gcLog, Callback c, final ChangeListener changeListener) {
        GCLogHeader h = gcLog.getHeader();
        GCLogSummaryData s = gcLog.getSummary();

        c.add("System Info", null);
        c.add("Host Name", value(h.machine_name));
        if (h.hardware_type != null) {
            c.add("Architecture", h.hardware_type);
        }
        if (h.cpu_model != null) {
            // max_cpu_id is zero based, so an id of 7 reports 8 CPUs.
            c.add("CPUs", "" + (h.max_cpu_id + 1) + " x " + h.cpu_model);
        }
        String os = value(h.os_name);
        if (h.os_release != null) {
            os += " (" + h.os_release + ")";
        }
        c.add("OS", os);
        if (h.zst_version != null) {
            c.add("ZST Version", value(h.zst_version));
        }
        c.add("ZVM Version", value(h.vm_release));
        c.add("Total RAM", value(h.system_ram_total, "MB"));

        c.add("", "");

        // This writes back into the shared header. When the flag was never logged but a system
        // memory maximum was, the feature counts as on, so any later reader of h also sees true.
        if (h.use_zmm == null && h.javaSystemMax_mb > 0) h.use_zmm = true;

        final String zmmUsed = "Use ZST Memory";
        if (h.use_zmm == null) {
            c.add(zmmUsed, NA);
        } else if (h.use_zmm) {
            c.add(zmmUsed, "On");
            c.add("Configuration Policy", value(h.zmm_configuration_policy));
            if (h.zmm_configuration_policy != null) {
                final String fmt = "%10s %16s %16s %18s";
                // The reserve-at-config policy reports a single configured row. Any other policy
                // reports three rows (initial, reserved and upper limit), all in the same
                // four-column format.
                if ("reserve-at-config".equals(h.zmm_configuration_policy)) {
                    c.add("Linux Memory, MB", "" + h.reserve_at_config_linux_memory_max_mb);
                    c.add("Zing Memory,  MB", String.format(fmt, "Total", "Reservable", "Contingency", "Pause Prevention"));
                    c.add("", String.format(fmt, h.system_zing_memory_config_system_zing_memory_total_mb,
                            h.system_zing_memory_config_max_reservable_mb,
                            h.system_zing_memory_config_max_contingency_mb,
                            h.system_zing_memory_config_max_pause_mb));
                } else {
                    c.add("Linux Memory, MB", "" + h.reserve_at_launch_linux_memory_available_mb);
                    c.add("Zing Memory,  MB", String.format(fmt, "Total", "Reservable", "Contingency", "Pause Prevention"));
                    c.add("   Initial Size", String.format(fmt, h.system_zing_memory_launch_initial_reserved_mb,
                            h.system_zing_memory_launch_initial_reserved_reservable_mb,
                            h.system_zing_memory_launch_initial_reserved_contingency_mb,
                            h.system_zing_memory_launch_initial_reserved_pause_mb));
                    c.add("   Reserved Size", String.format(fmt, h.system_zing_memory_launch_total_reserved_mb,
                            h.system_zing_memory_launch_reserved_reservable_mb,
                            h.system_zing_memory_launch_reserved_contingency_mb,
                            h.system_zing_memory_launch_reserved_pause_mb));
                    c.add("   Upper Limit", String.format(fmt, h.system_zing_memory_launch_overall_upper_limit_mb,
                            h.system_zing_memory_launch_upper_limit_reservable_mb,
                            h.system_zing_memory_launch_upper_limit_contingency_mb,
                            h.system_zing_memory_launch_upper_limit_pause_mb));
                }
            }
        } else {
            c.add(zmmUsed, "Off");
        }

        c.add("", "");

        CPUInfo cpu_info = h.cpu_info;
        // cpu_info may be missing from the header, and then each of these three rows shows n/a
        // instead of counts.
        c.add("Hardware Threads / CPU cores installed ", cpu_info == null ? NA : formatCPUInfo(cpu_info.processor_count, cpu_info.physical_core_count));
        c.add("Hardware Threads available for this process ", cpu_info == null ? NA : formatCPUInfo(cpu_info.active_processor_count));
        c.add("Hardware Threads / CPU cores assigned to this process ", cpu_info == null ? NA : formatCPUInfo(cpu_info.assigned_logical_core_count, cpu_info.assigned_physical_core_count));

        c.add("", "");

        // container info
        c.add("Execution Environment Info", null);
        // An explicit engine name takes precedence. Otherwise a true in-container flag gives
        // "other", and a missing or false flag gives n/a.
        final String containerEngine;
        if (h.container_engine != null) {
            containerEngine = h.container_engine;
        } else if (h.zing_vm_is_running_in_container != null && h.zing_vm_is_running_in_container) {
            containerEngine = "other";
        } else {
            containerEngine = NA;
        }
        c.add("Container Engine", containerEngine);
        c.add("", "");

        if (h.cg_type != null) {
            addCGroupsInfo(c, h);
        }

        c.add("VM Process Info", null);
        // A null or non-positive process id is shown as n/a.
        c.add("Process ID", (h.current_process_id != null && h.current_process_id > 0) ? ("" + h.current_process_id) : NA);
        c.add("Process Number of CPU Threads/Cores ", cpu_info == null ? NA : formatCPUInfo(cpu_info.assigned_logical_core_count, cpu_info.assigned_physical_core_count));

        if (h.jvm_start_time != null) {
            // The start time is converted to milliseconds and then to an Instant, so it can be
            // placed in the zone that DisplayTimeModel supplies. Without a zone, the raw value is
            // shown as it is.
            Instant instant = DateTimeUtils.toInstant(new Date(h.jvm_start_time.getInUnits(TimeUnit.MILLISECONDS)));
            DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
            ZoneId zoneId = dtm.getZoneId();
            if (zoneId != null) {
                ZonedDateTime zonedTime = instant.atZone(zoneId);
                c.add("Start Time", zonedTime.format(DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss z yyyy")) + " / " + h.jvm_start_time);
            } else {
                c.add("Start Time", h.jvm_start_time);
            }
        } else {
            c.add("Start Time", NA);
        }

        c.add("JVM Command", value(h.jvm_command));
        String header;
        String jvm_arguments = h.jvm_arguments;
        if (jvm_arguments == null) {
            header = "JVM Arguments";
            c.add(header, NA);
        } else {
            String vmVersion = gcLog.getHeader().vm_release;
            // VMFlags is obtained for the log's VM release. The Runnable passed to it only
            // forwards a null change event to changeListener when a listener was given.
            VMFlags vmFlags = VMFlags.init(vmVersion, new Runnable() {
                @Override
                public void run() {
                    if (changeListener != null) {
                        changeListener.stateChanged(null);
                    }
                }
            });
            header = "JVM Arguments";
            // The leading space lets the split also cut before the first option, so element 0
            // holds whatever comes before it and is skipped. For example, "-Xmx1g -XX:+UseG1
            // -XX:Max=3" gives ["", "Xmx1g", "XX:+UseG1", "XX:Max=3"].
            String[] split = (" " + jvm_arguments.trim()).split("[ ]+-");
            for (int i = 1; i < split.length; i++) {
                String arg = split[i].trim();
                if (arg.startsWith("XX:")) {
                    final String flag_name;
                    // The flag name is the text after "XX:", without a leading + or - and without
                    // anything from "=" onward. In the example, "XX:+UseG1" gives UseG1 and
                    // "XX:Max=3" gives Max. Options other than -XX are shown unchanged, with their
                    // dash restored.
                    if (arg.charAt(3) == '+' || arg.charAt(3) == '-') {
                        flag_name = arg.substring(4);
                    } else {
                        int eq = arg.indexOf('=');
                        if (eq < 0) {
                            flag_name = arg.substring(3);
                        } else {
                            flag_name = arg.substring(3, eq);
                        }
                    }
                    c.add(header, vmFlags.getEntry(flag_name, "-" + arg));
                } else {
                    c.add(header, "-" + arg);
                }
                // Only the first argument row carries the label; the rows after it continue with
                // an empty label.
                header = "";
            }
        }
        c.add("", "");
        c.add("VM Process Performance Summary", null);
        c.add("Garbage Collector Information:", "");
        // Both counts start at -1, so this row appears only when both a new and an old GC record
        // were seen.
        if (s.oldGCThreads > 0 && s.newGCThreads > 0) {
            c.add("  Number of Threads", s.oldGCThreads + " Old, " + s.newGCThreads + " New");
        }
        c.add("  GC Phase Encoding", value(h.phase_bits_encoding));
        c.add("  Heap Size", value(h.java_heap_Xmx_mb, "MB"));
        if (s.javaHeapUseMax >= 0) {
            // A value of 0 MB means usage below one megabyte and is shown as "< 1", written with
            // an escaped less-than sign. A value of -1 means no GC record was seen, and the row is
            // skipped.
            c.add("  Heap Max Use", (s.javaHeapUseMax == 0 ? "&lt; 1" : s.javaHeapUseMax) + " MB");
        }
        c.add("", "");
        c.add("JIT Compiler Information:", "");
        // Thread counts come from compilation statistics. When none was positive, only the
        // compiler name is shown; otherwise the name and a comma are left-padded to 10 characters,
        // followed by the count.
        c.add("  Tier 1", s.compTier1Threads > 0 ? String.format("%-10s%s", value(h.tier1_compiler) + ",", s.compTier1Threads + " threads") : value(h.tier1_compiler));
        c.add("  Tier 2", s.compTier2Threads > 0 ? String.format("%-10s%s", value(h.tier2_compiler) + ",", s.compTier2Threads + " threads") : value(h.tier2_compiler));
        // The table is built only when at least one cache limit is known. Its first row is the
        // header, and every cell is aligned against the widest cell in its column across all rows.
        if (h.code_cache_size_limit_mb != null || h.monitor_cache_size_limit_mb != null) {
            c.add("", "");
            List<String[]> tbl = new ArrayList<String[]>();
            tbl.add(new String[]{"Internal Structures Information:", "Location", "MLocked", "Initial Size", "Peak Use", "Peak Alloc", "Size Limit"});
            if (h.code_cache_size_limit_mb != null) {
                tbl.add(new String[]{"  Code Cache",
                            h.code_cache_location == null ? NA : Utilities.toCamelCase(h.code_cache_location.toString()),
                            value(h.code_cache_is_mlocked),
                            value(h.code_cache_initial_size_mb, "-", "MB"),
                            s.codeCacheUseMax < 0 ? NA : (s.codeCacheUseMax == 0 ? "< 1" : s.codeCacheUseMax) + " MB",
                            s.codeCacheAllocatedMax < 0 ? NA : (s.codeCacheAllocatedMax == 0 ? "< 1" : s.codeCacheAllocatedMax) + " MB",
                            value(h.code_cache_size_limit_mb, "MB")});
            }
            if (h.monitor_cache_size_limit_mb != null) {
                tbl.add(new String[]{"  Monitor Cache",
                            h.monitor_cache_location == null ? NA : Utilities.toCamelCase(h.monitor_cache_location.toString()),
                            value(h.monitor_cache_is_mlocked),
                            value(h.monitor_cache_initial_size_mb, "-", "MB"),
                            s.monitorCacheUseMax < 0 ? NA : (s.monitorCacheUseMax == 0 ? "< 1" : s.monitorCacheUseMax) + " MB",
                            s.monitorCacheAllocatedMax < 0 ? NA : (s.monitorCacheAllocatedMax == 0 ? "< 1" : s.monitorCacheAllocatedMax) + " MB",
                            value(h.monitor_cache_size_limit_mb, "MB")});
            }
            for (String[] data : tbl) {
                // Column 0 becomes the label, and formatTableRow turns the remaining cells into
                // one right-aligned string.
                c.add(data[0], formatTableRow(tbl, data));
            }
        }
        c.add("", "");
        c.add("GC Log Info", null);
        List<GCLogFilesSupport.GCLogFile> logFiles = gcLog.getGCLogFiles();
        // Every file name is padded to the longest path so that the sequence numbers line up in
        // one column.
        int maxFileNameLength = 0;
        for (GCLogFilesSupport.GCLogFile file : logFiles) {
            int fnameLength = file.getPath().toString().length();
            if (maxFileNameLength < fnameLength) {
                maxFileNameLength = fnameLength;
            }
        }
        // At least one log file is required, because get(0) throws on an empty list. The first
        // file carries the label and later files get an empty one.
        GCLogFilesSupport.GCLogFile file = logFiles.get(0);
        c.add("GC Log File", String.format("%-" + maxFileNameLength + "s\t[Sequence no: %d]", file.getPath().toString(), file.getSequenceNumber()));
        for (int i = 1; i < logFiles.size(); i++) {
            file = logFiles.get(i);
            c.add("", String.format("%-" + maxFileNameLength + "s\t[Sequence no: %d]", file.getPath().toString(), file.getSequenceNumber()));
        }
        c.add("", "");
    }

    /**
     * A null value becomes dflt. Otherwise a given suffix is appended after a space, so ("512",
     * "MB") gives "512 MB".
     */
    private static String value(String value, String dflt, String suffix) {
        return value == null ? dflt : value + (suffix == null ? "" : " " + suffix);
    }

    private static String value(String value, String suffix) {
        return value(value, NA, suffix);
    }

    private static String value(String value) {
        return value(value, NA, null);
    }

    private static String value(Number value, String dflt, String suffix) {
        return value == null ? dflt : value.toString() + " " + suffix;
    }

    private static String value(Number value, String suffix) {
        return value(value, NA, suffix);
    }

    private static String value(Number value) {
        return value(value, NA, null);
    }

    /**
     * Null maps to n/a, true to Yes and false to No.
     */
    private static String value(Boolean value) {
        return value == null ? NA : value ? "Yes" : "No";
    }

    /**
     * Joins the counts with slashes and shows ? for any count that is zero or negative. For
     * example, (16, 8) gives "16/8" and (0, 8) gives "?/8". The trailing slash is trimmed, and no
     * values give an empty string.
     */
    private static String formatCPUInfo(int... values) {
        StringBuilder sb = new StringBuilder();
        for (int v : values) {
            sb.append(v > 0 ? v : "?");
            sb.append('/');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Pairs CPU column i with memory column i+3 and pads both to the wider of the two, so the
     * slashes of the two limit rows line up. For example, "unlimited" (9 characters) above "2.00
     * GB" (7 characters) pads the latter to 9.
     */
    private static void addCGroupsInfo(Callback c, GCLogHeader h) {
        String[] data = new String[6];
        data[0] = cgLimits(h.cg_cpu_quota_us, "us");
        data[1] = cgLimits(h.cg_cpu_period_us, "us");
        data[2] = cgLimits(h.cg_cpu_shares, null);
        data[3] = cgLimitsInGB(h.cg_memory_and_swap_limit_bytes);
        data[4] = cgLimitsInGB(h.cg_memory_limit_bytes);
        data[5] = cgLimitsInGB(h.cg_memory_soft_limit_bytes);
        for (int i = 0; i < 3; i++) {
            String s1 = data[i];
            String s2 = data[i + 3];
            int len = Math.max(s1.length(), s2.length());
            data[i] = String.format("%-" + len + "s", s1);
            data[i + 3] = String.format("%-" + len + "s", s2);
        }

        c.add("Resource Management Information:", "");
        c.add("  Control Group System", h.cg_type);
        c.add("  Active Processors Count", h.cg_active_processor_count);
        c.add("  Available Memory Nodes", value(h.cg_available_memory_nodes));
        c.add("  Available CPUs", value(h.cg_available_cpus));
        c.add("  CPU Limits    (Quota  / Period  / Shares)", data[0] + " / " + data[1] + " / " + data[2]);
        c.add("  Memory Limits (Mem and Swap / Mem / Soft)", data[3] + " / " + data[4] + " / " + data[5]);
        c.add("", "");
    }

    /**
     * -1 shows as unlimited, and -2 or anything lower shows as a dash. Any other value is divided
     * by 2^30 and printed with two decimals, so 1610612736 bytes gives "1.50 GB".
     */
    private static String cgLimitsInGB(long bytes) {
        String result;
        if (bytes == -1) {
            result = "unlimited";
        } else if (bytes == -2) {
            result = "-";
        } else if (bytes < -2) {
            result = "-";
        } else {
            result = String.format("%.2f", bytes / 1073741824.0) + " GB";
        }
        return result;
    }

    /**
     * Uses the same sentinels as cgLimitsInGB, for int values. Other values get the suffix after a
     * space, or no suffix when it is null, as for CPU shares.
     */
    private static String cgLimits(int value, String suffix) {
        String result;
        if (value == -1) {
            result = "unlimited";
        } else if (value == -2) {
            result = "-";
        } else if (value < -2) {
            result = "-";
        } else {
            result = suffix == null ? "" + value : value + " " + suffix;
        }
        return result;
    }

    /**
     * Builds one line from column 1 onward. Each cell is right-aligned to the widest value in its
     * column across the whole table, and every column after the first gets 3 extra spaces in
     * front.
     */
    private static String formatTableRow(List<String[]> table, String[] data) {
        StringBuilder sb = new StringBuilder();
        int space = 0;
        for (int col = 1; col < data.length; col++) {
            int max_len = 0;
            for (String[] row : table) {
                max_len = Math.max(max_len, row[col].length());
            }
            // The escaped "&lt;" is three characters longer than "<", so the field widens by 3 to
            // keep the same padding. For example, with a widest cell of 8 and the 3-space gap, "<
            // 1 MB" becomes "&lt; 1 MB" right-aligned in a width of 14 instead of 11.
            if (data[col].contains("<")) {
                sb.append(String.format("%" + (max_len + space + 3) + "s", data[col].replace("<", "&lt;")));
            } else {
                sb.append(String.format("%" + (max_len + space) + "s", data[col]));
            }
            space = 3;
        }
        return sb.toString();
    }

}
