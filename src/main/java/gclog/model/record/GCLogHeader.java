/*
 * Holds the values logged in a GC log's header (VM, OS, CPU, container limits, memory
 * reservations, code and monitor caches, compilers, JVM arguments) and a line parser that fills
 * them in. The parser's static initializer scans the annotated fields once and builds a
 * key-to-index map plus parallel arrays of fields and type-specific setters. For each GCHH or GCHS
 * line, parseLine splits out a key and a value, renames alternative keys, and prefixes keys on
 * indented lines with a section tag. It then either handles the start-time pair or writes the
 * value into the shared header through the matching setter. The parser instance keeps the current
 * section and a pending start-time string between calls, so lines must arrive in log order.
 */
package gclog.model.record;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.infotype.CPUInfo;
import gclog.model.infotype.CacheLocation;
import gclog.model.infotype.TSCInfo;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.FieldSetterSupport;
import gclog.util.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

/**
 * Fields are public and written by reflection from the parser below; the two fields without a GCHH
 * annotation are set directly by the start-time handling.
 */
public final class GCLogHeader {
	@GCHH(id = "zing name")
	public String vm_name;
	@GCHH(id = "zing release")
	public String vm_release;

	@GCHH(id = "zst version")
	public String zst_version;

	@GCHH(id = "zst api")
	public String get_azmem_api_version;

	@GCHH(id = "os name")
	public String os_name;
	@GCHH(id = "os release")
	public String os_release;
	@GCHH(id = "hardware")
	public String hardware_type;

	@GCHH(id = "ncpus")
	public CPUInfo cpu_info;

	@GCHH(id = "tsc")
	public TSCInfo tsc_info;

	@GCHH(id = "machine name")
	public String machine_name;
	@GCHH(id = "model name")
	public String cpu_model;
	@GCHH(id = "physical id")
	public int max_cpu_id;

	/**
	 * Boxed fields such as this stay null until their line is seen, while primitive fields start
	 * at zero or false, so for those an absent key looks the same as a logged zero.
	 */
	@GCHH(id = "zing vm running in container")
	public Boolean zing_vm_is_running_in_container;
	@GCHH(id = "container engine")
	public String container_engine;
	@GCHH(id = "container type")
	public String cg_type;
	@GCHH(id = "active processor count")
	public int cg_active_processor_count;
	@GCHH(id = "available memory nodes")
	public String cg_available_memory_nodes;
	@GCHH(id = "available cpus")
	public String cg_available_cpus;
	/**
	 * The units attribute records the unit of the logged number; the setter stores the number as
	 * given without converting it.
	 */
	@GCHH(id = "cpu quota, us", units = GCLogUnits.MICROSECONDS)
	public int cg_cpu_quota_us;
	@GCHH(id = "cpu period, us", units = GCLogUnits.MICROSECONDS)
	public int cg_cpu_period_us;
	@GCHH(id = "cpu shares")
	public int cg_cpu_shares;
	@GCHH(id = "memory and swap limit, bytes", units = GCLogUnits.BYTES)
	public long cg_memory_and_swap_limit_bytes;
	@GCHH(id = "memory limit, bytes", units = GCLogUnits.BYTES)
	public long cg_memory_limit_bytes;
	@GCHH(id = "memory soft limit, bytes", units = GCLogUnits.BYTES)
	public long cg_memory_soft_limit_bytes;

	@GCHH(id = "process id")
	public Integer current_process_id;

	@GCHH(id = "sequence no.")
	public int sequence_number;
	@GCHH(id = "system ram max", units = GCLogUnits.MEGABYTES)
	public Integer system_ram_total;
	@GCHH(id = "system ram free", units = GCLogUnits.MEGABYTES)
	public int system_ram_free;
	@GCHH(id = "linux memory max", units = GCLogUnits.MEGABYTES)
	public int reserve_at_config_linux_memory_max_mb;
	@GCHH(id = "zing memory configuration policy")
	public String zmm_configuration_policy;
	@GCHH(id = "zing memory partition size", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_config_system_zing_memory_total_mb;
	@GCHH(id = "zing reservable max", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_config_max_reservable_mb;
	@GCHH(id = "zing contingency max", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_config_max_contingency_mb;
	@GCHH(id = "zing pause max", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_config_max_pause_mb;
	@GCHH(id = "linux memory available", units = GCLogUnits.MEGABYTES)
	public int reserve_at_launch_linux_memory_available_mb;
	@GCHH(id = "zing overall upper limit", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_overall_upper_limit_mb;
	@GCHH(id = "zing total reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_total_reserved_mb;
	@GCHH(id = "zing initial reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_initial_reserved_mb;
	@GCHH(id = "zing reservable upper limit", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_upper_limit_reservable_mb;
	@GCHH(id = "zing reservable reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_reserved_reservable_mb;
	@GCHH(id = "zing reservable initial reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_initial_reserved_reservable_mb;
	@GCHH(id = "zing contingency upper limit", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_upper_limit_contingency_mb;
	@GCHH(id = "zing contingency reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_reserved_contingency_mb;
	@GCHH(id = "zing contingency initial reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_initial_reserved_contingency_mb;
	@GCHH(id = "zing pause upper limit", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_upper_limit_pause_mb;
	@GCHH(id = "zing pause reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_reserved_pause_mb;
	@GCHH(id = "zing pause initial reserved", units = GCLogUnits.MEGABYTES)
	public int system_zing_memory_launch_initial_reserved_pause_mb;
	@GCHH(id = "process zing maximum", units = GCLogUnits.MEGABYTES)
	public int process_zing_memory_max_mb;
	@GCHH(id = "process zing reserved (-xmx)", units = GCLogUnits.MEGABYTES)
	public Integer java_heap_Xmx_mb;
	@GCHH(id = "java system max", units = GCLogUnits.MEGABYTES)
	public int javaSystemMax_mb;
	@GCHH(id = "code cache location")
	public CacheLocation code_cache_location;
	@GCHH(id = "code cache min", units = GCLogUnits.MEGABYTES)
	public Integer code_cache_initial_size_mb;
	@GCHH(id = "code cache max", units = GCLogUnits.MEGABYTES)
	public Integer code_cache_size_limit_mb;
	@GCHH(id = "code cache mlocked")
	public Boolean code_cache_is_mlocked;
	@GCHH(id = "monitor cache location")
	public CacheLocation monitor_cache_location;
	@GCHH(id = "monitor cache min", units = GCLogUnits.MEGABYTES)
	public Integer monitor_cache_initial_size_mb;
	@GCHH(id = "monitor cache max", units = GCLogUnits.MEGABYTES)
	public Integer monitor_cache_size_limit_mb;
	@GCHH(id = "monitor cache mlocked")
	public Boolean monitor_cache_is_mlocked;
	@GCHH(id = "compiler tier 1")
	public String tier1_compiler;
	@GCHH(id = "compiler tier 2")
	public String tier2_compiler;
	@GCHH(id = "garbage collection type")
	public String garbage_collection_type;
	@GCHH(id = "genpauseless phase encoding")
	public String phase_bits_encoding;
	/**
	 * No header line carries this id literally; the parser builds "gen_vlim:new generation" by
	 * prefixing an indented "new generation" line that follows the virtual-use-limits section
	 * header.
	 */
	@GCHH(id = "gen_vlim:new generation", units = GCLogUnits.MEGABYTES)
	public int new_gen_virtual_use_limit;
	@GCHH(id = "gen_vlim:old/perm generations", units = GCLogUnits.MEGABYTES)
	public int old_and_perm_gen_virtual_use_limit;
	@GCHH(id = "gen_plim:new generation", units = GCLogUnits.MEGABYTES)
	public int new_gen_physical_use_soft_limit;
	@GCHH(id = "gen_plim:old/perm generations", units = GCLogUnits.MEGABYTES)
	public int old_and_perm_gen_physical_use_soft_limit;
	@GCHH(id = "allow best effort elasticity")
	public boolean allow_best_effort_elasticity;
	@GCHH(id = "process zing best effort maximum", units = GCLogUnits.MEGABYTES)
	public int process_zing_memory_max_best_effort_mb;

	@GCHH(id = "jvm arguments")
	public String jvm_arguments;
	@GCHH(id = "jvm flags")
	public String jvm_flags;
	@GCHH(id = "java command")
	public String jvm_command;
	@GCHH(id = "use zst")
	public Boolean use_zmm;
	/**
	 * No key in the index reaches these two fields; they are filled only when a "start time ms"
	 * line arrives while the time zone is still unknown.
	 */
	public Timestamp jvm_start_time;
	public TimeZone timeZone;

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class GCHHParser implements GCLogLineParser {
		/**
		 * Maps each annotated id to its position in fieldSetters and fields; lookups use the
		 * trimmed, lower-cased key, so ids must be lower case to match.
		 */
		private static final Map<String, Integer> keyToIdx = new HashMap<>();
		/**
		 * Index i of fieldSetters and fields describes the same field, and both arrays are filled
		 * in the same loop iteration to keep them aligned.
		 */
		private static final FieldSetterSupport.FieldSetter[] fieldSetters;
		private static final Field[] fields;
		private static final Map<String, String> idAltMap = new HashMap<>();
		private static final Map<String, String> sectionKeyMap = new HashMap<>();
		/**
		 * Keeps the textual "start time" value until the numeric "start time ms" line lets the
		 * time zone be guessed.
		 */
		private String vmStartTime;
		/**
		 * Last unindented key, used to decide which section the following indented lines belong
		 * to.
		 */
		private String previousSectionKey;
		/**
		 * Cached tag for the current section, or null when the last unindented key is not a
		 * section header.
		 */
		private String sectionPrefix;

		static {

			// alternative key names mapped to the annotated ids
			idAltMap.put("use zmm", "use zst");

			// Keys here are compared after lower-casing, so they must be lower case too.
			idAltMap.put("zing system max", "java system max");

			// indented keys under these sections get the mapped prefix
			sectionKeyMap.put("genpauseless gc physical use soft limits (mb)", "gen_plim");
			// A section header's key must equal one of these strings exactly, after trimming and
			// lower-casing.
			sectionKeyMap.put("genpauseless gc virtual use limits (mb)", "gen_vlim");

			// build index
			List<FieldSetterSupport.FieldSetter> setters = new ArrayList<>();
			List<Field> flds = new ArrayList<>();
			int idx = 0;
			// If two fields share an id, the later one overwrites the map entry and the earlier
			// field can no longer be reached by any key.
			for (Field f : GCLogHeader.class.getDeclaredFields()) {
				GCHH annotation = f.getAnnotation(GCHH.class);
				if (annotation != null) {
					Class<?> type = f.getType();
					FieldSetterSupport.FieldSetter setter = FieldSetterSupport.getSetterFor(type);
					// An Error thrown here aborts class initialization, so the parser cannot be
					// used at all until every annotated field type has a setter.
					if (setter == null) {
						throw new InternalError("Unhandled type " + type + " of a field " + f.getName());
					}
					keyToIdx.put(annotation.id(), idx);
					setters.add(setter);
					flds.add(f);
					idx++;
				}
			}

			fieldSetters = setters.toArray(new FieldSetterSupport.FieldSetter[0]);
			fields = flds.toArray(new Field[0]);
		}

		@Override
		public Collection<String> getPrefixes() {
			// Both prefixes go through the same parseLine and fill the same header.
			return Arrays.asList("GCHH", "GCHS");
		}

		@Override
		public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException {
			// For a line such as "GCHH: os name: Linux]", the text after the first ": " is "os
			// name: Linux]"; the next colon ends the key "os name", and the value "Linux" runs up
			// to the last ']'.
			int idx = line.indexOf(": ");
			if (idx < 0) {
				return false;
			}
			line = line.substring(idx + 2);
			// A line without a second colon is not treated as a key line and is reported as not
			// handled.
			idx = line.indexOf(':');
			if (idx < 0) {
				return false;
			}
			// looks a bit like key, extract key name
			int bracketIdx = line.lastIndexOf(']');
			// Once a key is found, a missing closing bracket is treated as a malformed line and
			// raises an error instead of being skipped.
			if (bracketIdx < 0) {
				throw new ParserException("No closing bracket");
			}
			String key = line.substring(0, idx).trim().toLowerCase();
			if (idAltMap.containsKey(key))
				key = idAltMap.get(key);
			// A leading space after the first ": " marks an indented entry that belongs to the
			// most recent unindented key.
			boolean hasOffset = line.charAt(0) == ' ';
			if (hasOffset) {
				// The tag is looked up once per section and cached; if the parent key is not a
				// section header it stays null and indented keys are used as they are.
				if (sectionPrefix == null) {
					sectionPrefix = sectionKeyMap.get(previousSectionKey);
				}
			} else {
				// Any unindented line starts a new section context and drops the cached tag.
				previousSectionKey = key;
				sectionPrefix = null;
			}
			final GCLogHeader header = parserState.getHeader();
			// The value is whatever lies between the key's colon and the last ']', so a value that
			// itself contains colons is kept whole.
			CharSequence value = Utilities.trim(line.subSequence(idx + 1, bracketIdx));

			if (sectionPrefix != null) {
				// For example, "new generation" under the physical-use section becomes
				// "gen_plim:new generation", which matches an annotated id.
				key = sectionPrefix + ":" + key;
			}

			// After the time zone is known, both start-time keys fall through to the index lookup,
			// which has no entry for them, so they are ignored.
			if (header.timeZone == null) {
				if ("start time".equals(key)) {
					// we don't know Time Zone yet, hope epoch time is coming soon
					vmStartTime = value.toString();
					return true;
				}
				if ("start time ms".equals(key)) {
					long ms = Long.parseLong(value.toString());
					header.jvm_start_time = Timestamp.of(ms, TimeUnit.MILLISECONDS);
					// vmStartTime is still null here if the numeric line came before the textual
					// one.
					header.timeZone = Utilities.guessTimeZone(ms, vmStartTime);
					return true;
				}
			}

			// Keys with no annotated field are ignored, but the line still counts as handled.
			Integer fldIdx = keyToIdx.get(key);
			if (fldIdx != null) {
				try {
					fieldSetters[fldIdx].setField(header, fields[fldIdx], value);
				} catch (IllegalArgumentException ex) {
					// Rewraps conversion failures from the setter so the error carries the
					// parser's current state.
					throw new ParserException(parserState, ex);
				}
			}

			return true;
		}

		@Override
		public GCLogLineInfoProvider getLineDescriptionProvider() {
			// No line-description provider is offered for these prefixes.
			return null;
		}

		@Override
		public void init() {
		}
	}

	/**
	 * Runtime retention is required because the parser reads these annotations by reflection when
	 * its class is initialized.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface GCHH {
		// Compared with the lower-cased key text, including any "gen_vlim:" or "gen_plim:" section
		// tag.
		String id();

		GCLogUnits units() default GCLogUnits.UNSPECIFIED;
	}
}
