/*
 * Models one garbage-collection cycle line of the log, filled from a pair of header lines and a
 * data line, then enriched with derived values. The nested Parser rewrites both header lines so
 * repeated column names become unique, and lets its base class fill the annotated fields. It then
 * runs computeCalculatedFields to derive the cycle number, phase gaps, percent time in GC, memory
 * totals, reason code and end timestamp. Static fields hold header-wide limits copied once per
 * parse run, guarded by an AtomicBoolean that init resets. getEventPhasesImpl turns the pause
 * starts and durations into a chain of named phases ending at the end timestamp.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.infotype.CacheLocation;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.DoubleHeaderDataParser;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.lookup.ServiceProvider;

/**
 * Binds lines tagged with the GCH header marker and the GC data marker to this record type.
 */
@GCLogDataRecord(
    header_marker = "GCH",
    data_marker = "GC",
    propertyFile = "gclog/resources/GCRecord")
public final class GCRecord extends GCLogRecord {
    /**
     * Fills a gap in the code cache cap column: when the base lookup yields null for that one
     * field, the per-record code cache size limit is reported instead. For example, a null cap
     * with a limit of 256 returns 256.0.
     */
    @Override
    public Double getDoubleValue(Field f) {
        Double val = super.getDoubleValue(f);

        if (val == null && f.equals(code_cache_cap_field)) {
            val = (double) this.code_cache_size_limit_mb;
        }

        return val;
    }

    @GCLogRecordField(header = "type")
    public String type;

    @GCLogRecordField(header = "label")
    public String label;

    /**
     * Holds text such as "12-5"; computeCalculatedFields parses the part after the first '-' into
     * gc_count, here 5.
     */
    @GCLogRecordField(header = "tot_ct-cyc_ct")
    public String cycle_id;

    // MEMORY USAGE

    private static final String HEAP_USAGE = "heap usage MB";

    @GCLogRecordField(group = HEAP_USAGE, header = "max", units = GCLogUnits.MEGABYTES)
    public int java_heap_Xmx_value_mb;

    @GCLogRecordField(group = HEAP_USAGE, header = "peak", units = GCLogUnits.MEGABYTES)
    public int peak_non_pause_mb_used;

    @GCLogRecordField(group = HEAP_USAGE, header = "cur", units = GCLogUnits.MEGABYTES)
    public int committed_mb_used;

    @GCLogRecordField(group = HEAP_USAGE, header = "ppause", units = GCLogUnits.MEGABYTES)
    public int peak_pause_mb_used;

    @GCLogRecordField(group = HEAP_USAGE, header = "upause", units = GCLogUnits.MEGABYTES)
    public int unreturned_pause_mb;

    @GCLogRecordField(group = HEAP_USAGE, header = "rss", units = GCLogUnits.MEGABYTES)
    public int process_rss_mb;

    /**
     * When this column has no value, getDoubleValue substitutes code_cache_size_limit_mb.
     */
    @GCLogRecordField(group = HEAP_USAGE, header = "codec_cap", units = GCLogUnits.MEGABYTES)
    public int code_cache_cap_mb;

    @GCLogRecordField(group = HEAP_USAGE, header = "codec", units = GCLogUnits.MEGABYTES)
    public int code_cache_used_mb;

    @GCLogRecordField(group = HEAP_USAGE, header = "monitors", units = GCLogUnits.MEGABYTES)
    public int monitor_cache_used_mb;

    @GCLogRecordField(group = HEAP_USAGE, header = "jsys", units = GCLogUnits.MEGABYTES)
    public int java_system_memory_use_mb;

    // GENERATIONS

    private static final String GENS = "gens MB";

    @GCLogRecordField(group = GENS, header = "new", units = GCLogUnits.MEGABYTES)
    public int new_gen_used;

    @GCLogRecordField(group = GENS, header = "old", units = GCLogUnits.MEGABYTES)
    public int old_gen_used;

    @GCLogRecordField(group = GENS, header = "perm", units = GCLogUnits.MEGABYTES)
    public int perm_gen_used;

    @GCLogRecordField(group = GENS, header = "internal", units = GCLogUnits.MEGABYTES)
    public int internal_used;

    @GCLogRecordField(group = GENS, header = "gen-peak", units = GCLogUnits.MEGABYTES)
    public int gen_peak;

    private static final String HEAP_INFO = "heap info MB";

    @GCLogRecordField(group = HEAP_INFO, header = "live", units = GCLogUnits.MEGABYTES)
    public int gen_live;

    @GCLogRecordField(group = HEAP_INFO, header = "frag", units = GCLogUnits.MEGABYTES)
    public int gen_frag;

    @GCLogRecordField(group = HEAP_INFO, header = "found", units = GCLogUnits.MEGABYTES)
    public int garbage_mb_found;

    @GCLogRecordField(group = HEAP_INFO, header = "cllctd", units = GCLogUnits.MEGABYTES)
    public int garbage_collected;

    @GCLogRecordField(group = HEAP_INFO, header = "lmtd", units = GCLogUnits.MEGABYTES)
    public int sideband_limited;

    private static final String PAGES = "pages";

    @GCLogRecordField(group = PAGES, header = "prom", units = GCLogUnits.PAGES)
    public int promoted_to_old;

    @GCLogRecordField(group = PAGES, header = "reloc", units = GCLogUnits.PAGES)
    public int relocated;

    @GCLogRecordField(group = PAGES, header = "noreloc", units = GCLogUnits.PAGES)
    public int norelocate;

    @GCLogRecordField(group = PAGES, header = "rspike", units = GCLogUnits.PAGES)
    public int reloc_spike;

    @GCLogRecordField(group = PAGES, header = "sm", units = GCLogUnits.PAGES)
    public int small_space_count;

    @GCLogRecordField(group = PAGES, header = "md", units = GCLogUnits.PAGES)
    public int mid_space_count;

    @GCLogRecordField(group = PAGES, header = "lg", units = GCLogUnits.PAGES)
    public int large_space_count;

    // TIMES and RATES

    private static final String INTER_INTRA_CYCLE = "intercycle intracycle";

    /**
     * The "inter-" and "intra-" prefixes exist only after parseHeader rewrites the repeated "sec
     * alloc-rate perm-rate" columns on the second header line.
     */
    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "inter-sec", units = GCLogUnits.SECONDS)
    public double inter_seconds;

    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "inter-alloc-rate", units = GCLogUnits.RATE_MBPS)
    public double inter_gen_alloc_rate;

    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "inter-perm-rate", units = GCLogUnits.RATE_MBPS)
    public double inter_perm_alloc_rate;

    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "intra-sec", units = GCLogUnits.SECONDS)
    public double intra_seconds;

    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "intra-alloc-rate", units = GCLogUnits.RATE_MBPS)
    public double intra_gen_alloc_rate;

    @GCLogRecordField(group = INTER_INTRA_CYCLE, header = "intra-perm-rate", units = GCLogUnits.RATE_MBPS)
    public double intra_perm_alloc_rate;

    // MISCELLANEOUS
    private static final String GC = "gc";

    @GCLogRecordField(group = GC, header = "thrds", units = GCLogUnits.THREADS)
    public int thread_count;

    @GCLogRecordField(group = GC, header = "md")
    public String mode;

    @GCLogRecordField(group = GC, header = "diag")
    public int diag;

    // THREAD DELAYS

    private static final String THREADS_DELAY = "threads delay";

    @GCLogRecordField(group = THREADS_DELAY, header = "tot", units = GCLogUnits.THREADS)
    public int threads;

    @GCLogRecordField(group = THREADS_DELAY, header = "delayed", units = GCLogUnits.THREADS)
    public int delays;

    @GCLogRecordField(group = THREADS_DELAY, header = "avg", units = GCLogUnits.SECONDS)
    public double average_thread_delay;

    @GCLogRecordField(group = THREADS_DELAY, header = "max", units = GCLogUnits.SECONDS)
    public double max_thread_delay;

    // TIMINGS

    private static final String PAUSES = "gc pause 1 pause 2 pause 3 pause 4";

    /**
     * This group's text matches the first header line only after parseHeader inserts "gc" before
     * "pause 1"; if start is 0, computeCalculatedFields replaces it with pause1_start.
     */
    @GCLogRecordField(group = PAUSES, header = "start", units = GCLogUnits.SECONDS)
    public double start;

    /**
     * The numbered start and duration headers come from parseHeader, which renames the four
     * repeated "start dur" pairs.
     */
    @GCLogRecordField(group = PAUSES, header = "start1", units = GCLogUnits.SECONDS)
    public double pause1_start;

    @GCLogRecordField(group = PAUSES, header = "dur1", units = GCLogUnits.SECONDS)
    public double pause1_duration;

    @GCLogRecordField(group = PAUSES, header = "start2", units = GCLogUnits.SECONDS)
    public double pause2_start;

    @GCLogRecordField(group = PAUSES, header = "dur2", units = GCLogUnits.SECONDS)
    public double pause2_duration;

    @GCLogRecordField(group = PAUSES, header = "start3", units = GCLogUnits.SECONDS)
    public double pause3_start;

    @GCLogRecordField(group = PAUSES, header = "dur3", units = GCLogUnits.SECONDS)
    public double pause3_duration;

    @GCLogRecordField(group = PAUSES, header = "start4", units = GCLogUnits.SECONDS)
    public double pause4_start;

    @GCLogRecordField(group = PAUSES, header = "dur4", units = GCLogUnits.SECONDS)
    public double pause4_duration;

    // END OF LINE

    private static final String END = "end";

    /**
     * When this is 0 or less, the end timestamp falls back to the end of pause 4.
     */
    @GCLogRecordField(group = END, header = "end", units = GCLogUnits.SECONDS)
    public double end;

    // CALCULATED FIELDS

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public int code_cache_size_limit_mb;

    /**
     * Copied from the header only when the header supplies a value; otherwise it stays 0.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public int monitor_cache_size_limit_mb;

    /**
     * Set only when the header's use_zmm is TRUE, as peak minus the Xmx column and floored at 0;
     * for example, peak 9000 with Xmx 8192 gives 808.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "peak", "java_heap_Xmx_value_mb" })
    public int peak_contingency_use_mb;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "used_after_gc", "java_heap_Xmx_value_mb" })
    public int after_gc_contingency_use_mb;

    /**
     * Time from the cycle start to pause 1; it is 0 when start was missing, because start is then
     * taken from pause1_start.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "pause1_start", "start" })
    public double premark_time;

    /**
     * Gap from the end of pause 1 to the start of pause 2; this and the next two gaps are left at
     * 0 unless both pauses have a start above 0.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "pause2_start", "pause1_start", "pause1_duration" })
    public double mark_time;

    @GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "pause3_start", "pause2_start", "pause2_duration" })
    public double ref_proc_time;

    @GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "pause4_start", "pause3_start", "pause3_duration" })
    public double mcar_setup_time;

    /**
     * Cycle end estimated as start + intra_seconds, minus the end of pause 4, clamped at 0; for
     * example, start 100, intra 2 and pause 4 at 101.5 for 0.1 give 0.4.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "start", "intra_seconds", "pause4_start",
            "pause4_duration" })
    public double reloc_time;

    @GCLogRecordCalculatedField(units = GCLogUnits.GCCYCLES, deps = "cycle_id")
    public int gc_count;

    /**
     * intra / (inter + intra) as a percent; for example, inter 9 and intra 1 give 10. A zero total
     * yields NaN or infinity, which is stored as 0.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.PERCENT, deps = { "inter_seconds", "intra_seconds", "intra_seconds" })
    public double percent_time_in_gc;

    /**
     * Both peak and used_after_gc add the header's java_system_max to the matching raw column.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = "peak_non_pause_mb_used")
    public int peak;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = "committed_mb_used")
    public int used_after_gc;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "process_rss_mb", "used_after_gc" })
    public int total_process_memory;

    /**
     * gen_live minus twice norelocate, floored at 0; for example, live 100 and noreloc 30 give 40.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "gen_live", "norelocate" })
    public int gen_known_live;

    /**
     * Ordinal of the ReasonCodes constant whose name equals label, or Unknown's ordinal (0) when
     * none matches.
     */
    @GCLogRecordCalculatedField(deps = "label")
    public int reason_code;

    /**
     * Static fields from here on are shared by every record; they are written once per parse run,
     * from the header, when the first record is computed.
     */
    @GCLogRecordCalculatedField
    public static CacheLocation code_cache_location;

    @GCLogRecordCalculatedField
    public static CacheLocation monitor_cache_location;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int java_system_max;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int code_cache_initial_size_mb;

    /**
     * Boxed so it can stay null; it is assigned only when the header supplies a value.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static Integer monitor_cache_initial_size_mb;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int new_gen_virtual_use_limit_mb;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int old_and_perm_gen_virtual_use_limit_mb;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int new_gen_physical_use_soft_limit_mb;

    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int old_and_perm_gen_physical_use_soft_limit_mb;

    /**
     * Taken from the header, or from the first record's max column when the header lacks it.
     */
    @GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
    public static int java_heap_Xmx_mb;

    /**
     * Every type other than "Old", including "NTO" and a null type, counts as new.
     */
    public boolean isNew() {
        return !isOld();
    }

    public boolean isNto() {
        return "NTO".equals(type);
    }

    public boolean isOld() {
        return "Old".equals(type);
    }

    /**
     * Assigned by computeCalculatedFields and null before that; it is used as the event time and
     * as the end of the last phase.
     */
    private Timestamp endTimestamp = null;

    @Override
    public PhaseInfoList getEventPhasesImpl() {
        // Titles read like "New [Alo] GC Cycle #5".
        PhaseInfoList result = new PhaseInfoList(type + " [" + label + "]" + " GC Cycle #" + gc_count, TimeUnit.SECONDS);

        Timestamp cycle_start = Timestamp.of(start, TimeUnit.SECONDS);
        Timestamp p1_start = null, p1_end = null;
        Timestamp p2_start = null, p2_end = null;
        Timestamp p3_start = null, p3_end = null;
        Timestamp p4_start = null, p4_end = null;

        // A start of 0 or less means the pause is absent, so its timestamps stay null.
        if (pause1_start > 0) {
            p1_start = Timestamp.of(pause1_start, TimeUnit.SECONDS);
            p1_end = p1_start.shift(pause1_duration, TimeUnit.SECONDS);
        }

        if (pause2_start > 0) {
            p2_start = Timestamp.of(pause2_start, TimeUnit.SECONDS);
            p2_end = p2_start.shift(pause2_duration, TimeUnit.SECONDS);
        }

        if (pause3_start > 0) {
            p3_start = Timestamp.of(pause3_start, TimeUnit.SECONDS);
            p3_end = p3_start.shift(pause3_duration, TimeUnit.SECONDS);
        }

        if (pause4_start > 0) {
            p4_start = Timestamp.of(pause4_start, TimeUnit.SECONDS);
            p4_end = p4_start.shift(pause4_duration, TimeUnit.SECONDS);
        }

        // Each gap phase needs both the previous pause's end and the next pause's start. A missing
        // pause 2 therefore drops Marking, Pause 2 and Refs Processing, but keeps Pause 3 onward.
        if (p1_start != null) {
            result.add(new PhaseInfo(cycle_start, p1_start, "Pre-Mark"));
        }

        if (p1_start != null && p1_end != null) {
            result.add(new PhaseInfo(p1_start, p1_end, "Pause 1"));
        }

        if (p1_end != null && p2_start != null) {
            result.add(new PhaseInfo(p1_end, p2_start, "Marking"));
        }

        if (p2_start != null && p2_end != null) {
            result.add(new PhaseInfo(p2_start, p2_end, "Pause 2"));
        }

        if (p2_end != null && p3_start != null) {
            result.add(new PhaseInfo(p2_end, p3_start, "Refs Processing"));
        }

        if (p3_start != null && p3_end != null) {
            result.add(new PhaseInfo(p3_start, p3_end, "Pause 3"));
        }

        if (p3_end != null && p4_start != null) {
            result.add(new PhaseInfo(p3_end, p4_start, "Mark Cleanup And Relocation Setup"));
        }

        if (p4_start != null && p4_end != null) {
            result.add(new PhaseInfo(p4_start, p4_end, "Pause 4"));
        }

        // The final phase ends at endTimestamp, which is null if computeCalculatedFields has not
        // run.
        if (p4_end != null) {
            result.add(new PhaseInfo(p4_end, endTimestamp, "Relocation and Fixup"));
        }

        return result;
    }

    /**
     * Registered as a GCLogLineParser service so it can be found by lookup.
     */
    @ServiceProvider(service = GCLogLineParser.class)
    public static final class Parser extends DoubleHeaderDataParser<GCRecord> {
        public Parser() {
            super(GCRecord.class);
        }

        /**
         * Alternates between 0 and 1 to tell which of the two header lines is being parsed; init
         * resets it to 0.
         */
        private int line = 0;

        @Override
        protected boolean parseHeader(String header) throws ParserException {
            // Runs of spaces are collapsed first so the literal replacements below match
            // regardless of column padding.
            header = header.replaceAll(" +", " ");

            if (line == 0) {
                // The first header line holds group names; "gc" is inserted so the text equals the
                // PAUSES group string.
                header = header.replace(": pause 1", ": gc pause 1");
            } else {
                // The second line repeats "start dur" and "sec alloc-rate perm-rate"; numbering
                // and prefixing them gives each field a unique header.
                header = header.replace("start dur start dur start dur start dur", "start1 dur1 start2 dur2 start3 dur3 start4 dur4");
                header = header.replace("sec alloc-rate perm-rate sec alloc-rate perm-rate",
                        "inter-sec inter-alloc-rate inter-perm-rate intra-sec intra-alloc-rate intra-perm-rate");
            }

            // The counter is advanced before delegating, so it flips 0→1 after the group line and
            // 1→0 after the column line.
            line = (line + 1) % 2;
            return super.parseHeader(header);
        }

        @Override
        protected void computeCalculatedFields(final ParserState parserState, GCRecord record) throws ParserException {
            // Takes the text after the first '-'; with no '-', indexOf gives -1, so the whole
            // string is parsed.
            CharSequence gc_count = record.cycle_id.subSequence(record.cycle_id.indexOf('-') + 1, record.cycle_id.length());
            Integer val = Utilities.parseInt(gc_count);
            // A non-numeric cycle number rejects the record with a ParserException carrying the
            // parser state.
            if (val == null) throw new ParserException(parserState, "Unable to parse gc cycle id ->" + gc_count + "<-");
            record.gc_count = val;

            // A missing start is replaced by pause 1's start, so Pre-Mark then has zero length.
            if (record.start == 0) {
                record.start = record.pause1_start;
            }

            if (record.pause1_start > 0) {
                record.premark_time = record.pause1_start - record.start;
            }

            if (record.pause1_start > 0 && record.pause2_start > 0) {
                record.mark_time = (record.pause2_start - (record.pause1_start + record.pause1_duration));
            }

            if (record.pause2_start > 0 && record.pause3_start > 0) {
                record.ref_proc_time = (record.pause3_start - (record.pause2_start + record.pause2_duration));
            }

            if (record.pause3_start > 0 && record.pause4_start > 0) {
                record.mcar_setup_time = (record.pause4_start - (record.pause3_start + record.pause3_duration));
            }

            if (record.pause4_start > 0) {
                // Assigned before clamping so the raw difference can be checked against 0.
                record.reloc_time = (record.start + record.intra_seconds) - (record.pause4_start + record.pause4_duration);

                record.reloc_time = Math.max(0, record.reloc_time);
            }

            // Math.abs(NaN) <= MAX_VALUE is false, so NaN as well as infinities fall through to 0.
            double ratio = (record.intra_seconds / (record.inter_seconds + record.intra_seconds));
            record.percent_time_in_gc = Math.abs(ratio) <= Double.MAX_VALUE ? ratio * 100d : 0d;

            GCLogHeader header = parserState.getHeader();
            // Only the first record of a parse run copies header values into the statics; later
            // records reuse them. A header without Xmx gets the first record's max column written
            // back into it.
            if(static_fields_initialized.compareAndSet(false, true)) {
                if(header.java_heap_Xmx_mb == null) {
                    header.java_heap_Xmx_mb = record.java_heap_Xmx_value_mb;
                }
                // Used as the default for both physical soft limits when the header gives 0 or
                // less.
                int xmx = header.java_heap_Xmx_mb;

                java_heap_Xmx_mb = header.java_heap_Xmx_mb;
                new_gen_virtual_use_limit_mb = header.new_gen_virtual_use_limit;
                old_and_perm_gen_virtual_use_limit_mb = header.old_and_perm_gen_virtual_use_limit;
                new_gen_physical_use_soft_limit_mb =
                        header.new_gen_physical_use_soft_limit > 0 ? header.new_gen_physical_use_soft_limit : xmx;
                old_and_perm_gen_physical_use_soft_limit_mb =
                        header.old_and_perm_gen_physical_use_soft_limit > 0 ? header.old_and_perm_gen_physical_use_soft_limit : xmx;
                code_cache_location = header.code_cache_location;
                if(header.code_cache_initial_size_mb != null) {
                    code_cache_initial_size_mb = header.code_cache_initial_size_mb;
                }
                monitor_cache_location = header.monitor_cache_location;
                if(header.monitor_cache_initial_size_mb != null) {
                    monitor_cache_initial_size_mb = header.monitor_cache_initial_size_mb;
                }
                java_system_max = header.javaSystemMax_mb;
            }
            record.peak = record.peak_non_pause_mb_used + java_system_max;
            record.used_after_gc = record.committed_mb_used + java_system_max;
            // Adds the resident size to used_after_gc, which already includes java_system_max.
            record.total_process_memory = record.process_rss_mb + record.used_after_gc;
            // Unlike the statics above, the cache size limits are copied into every record
            // whenever the header has them.
            if (header.code_cache_size_limit_mb != null) {
                record.code_cache_size_limit_mb = header.code_cache_size_limit_mb;
            }
            if (header.monitor_cache_size_limit_mb != null) {
                record.monitor_cache_size_limit_mb = header.monitor_cache_size_limit_mb;
            }
            record.gen_known_live = Math.max(0, record.gen_live - (record.norelocate * 2));

            // Contingency use is computed only when use_zmm is exactly TRUE; null or false leaves
            // both values at 0.
            if (Boolean.TRUE.equals(header.use_zmm)) {
                record.peak_contingency_use_mb = Math.max(0, record.peak - record.java_heap_Xmx_value_mb);
                record.after_gc_contingency_use_mb = Math.max(0, record.used_after_gc - record.java_heap_Xmx_value_mb);
            }

            // valueOf matches constant names such as "Alo", not their descriptions; unmatched
            // labels map to Unknown.
            try {
                record.reason_code = ReasonCodes.valueOf(record.label).toID();
            } catch (IllegalArgumentException ex) {
                record.reason_code = ReasonCodes.Unknown.toID();
            }

            // Prefers the logged end; otherwise the end of pause 4, which is time 0 when no pause
            // 4 was parsed.
            record.endTimestamp = (record.end > 0)
                    ? Timestamp.of(record.end, TimeUnit.SECONDS)
                    : Timestamp.of(record.pause4_start + record.pause4_duration, TimeUnit.SECONDS);
        }

        /**
         * Resetting both the header-line toggle and the static flag lets the next parse run start
         * on a group line and copy its own header's limits.
         */
        @Override
        public void init() {
            super.init();
            line = 0;
            static_fields_initialized.set(false);
        }
    }

    /**
     * Events are placed at the cycle's end, not its start.
     */
    @Override
    public Timestamp getEventTimestamp() {
        return endTimestamp;
    }

    /**
     * Constant names match log labels, and ordinals are the IDs stored in reason_code, so
     * reordering constants changes the meaning of stored codes. fromID maps IDs out of range to
     * Unknown.
     */
    public static enum ReasonCodes {
        Unknown("Unknown"),
        Max("Heuristic Trigger"),
        Alo("Allocation Failure"),
        Res("System Res Limit"),
        Mem("System Java Limit"),
        Sys("System.gc()"),
        TI("JVMTI Force GC"),
        HI("Heap Inspection"),
        TIIOH("JVMTI Heap Iter"),
        TIIOR("JVMTI Obj Iter"),
        HD("Heap Dump");

        /**
         * Cached so fromID does not copy the values array on each call.
         */
        private static final ReasonCodes[] codes = values();

        private final String descr;

        private ReasonCodes(final String descr) {
            this.descr = descr;
        }

        public String getDescr() {
            return descr;
        }

        public static ReasonCodes fromID(int id) {
            return id >= 0 && id < codes.length ? codes[id] : Unknown;
        }

        public int toID() {
            return ordinal();
        }
    }

    /**
     * Set by the first computed record of a parse run and cleared by Parser.init.
     */
    private static final AtomicBoolean static_fields_initialized = new AtomicBoolean(false);
    /**
     * Resolved by name once; renaming code_cache_cap_mb requires updating this string, or the
     * fallback in getDoubleValue never matches.
     */
    private static final Field code_cache_cap_field = getField(GCRecord.class, "code_cache_cap_mb");
}
