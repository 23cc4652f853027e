/*
 * Builds GC log line parsers at run time from JSON record descriptions. For each record it writes
 * the source of a record class with annotated public fields, boolean filter methods and a nested
 * Parser. It then compiles that source with the shared Compiler and creates the Parser. reset must
 * run first to create the compiler. The static fields and filters maps keep each record's own
 * definitions so later records can inherit them.
 */
package gclog.parser.custom.api;

import gclog.model.api.GCLogUnits;
import gclog.parser.custom.spi.CustomRecordsDescription;
import gclog.parser.spi.GCLogLineParser;
import gclog.parser.support.SingleHeaderDataParser;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import mjson.Json;

public final class CustomParsersSupport {
    
    /**
     * Null until reset succeeds, and null again when reset finds no system compiler. In that state
     * createParsers throws and getClass returns null.
     */
    private static Compiler compiler = null;
    /**
     * Holds each record's own field JSON by record class name, kept across createParsers calls
     * until reset clears it.
     */
    private static final Map<String, List<Json>> fields = new HashMap<>();
    private static final Map<String, List<Json>> filters = new HashMap<>();
    
    private CustomParsersSupport() {
        // NOP
    }
    
    public static Collection<? extends GCLogLineParser> createParsers(CustomRecordsDescription records) throws UnsupportedOperationException {
        if (compiler == null) {
            throw new UnsupportedOperationException();
        }
        Set<GCLogLineParser> customParsers = new HashSet<>();
        for (Json record : records.asJsonList()) {
            try {
                // A record that fails to generate is logged and skipped, so the result can hold
                // fewer parsers than records.
                customParsers.add(generateAndLoadParser(compiler, record));
            } catch (Throwable ex) {
                Logger.getLogger(CustomParsersSupport.class.getName()).log(Level.SEVERE, "Failed to generate custom parser for " + record, ex);
            }
        }
        return customParsers;
    }
    
    public static <T> Class<? extends T> getClass(String className) throws ClassNotFoundException {
        return compiler == null ? null : compiler.loadClass("gclog.model.record." + className);
    }
    
    /**
     * The "class" value is a colon list such as "B:A". The first name is the generated class, and
     * each later name is a record whose definitions it inherits. Those records must already be
     * stored by this or an earlier call, or the lookups in fields and filters fail and
     * createParsers logs the record. The header marker is the marker followed by "H".
     */
    private static SingleHeaderDataParser generateAndLoadParser(Compiler compiler, Json recordNode) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> recordMap = recordNode.asMap();
        String [] recordClassNames = ((String)recordMap.get("class")).split(":");
        String recordClassName = recordClassNames[0].trim();
        Json fieldsNode = recordNode.asJsonMap().get("fields");
        fields.put(recordClassName, fieldsNode == null ? Collections.emptyList() : fieldsNode.asJsonList());
        Json filtersNode = recordNode.asJsonMap().get("filters");
        filters.put(recordClassName, filtersNode == null ? Collections.emptyList() : filtersNode.asJsonList());
        String marker = (String)recordNode.asMap().get("marker");
        String fullName = "gclog.model.record." + recordClassName;
        sb.append("package gclog.model.record;")
            .append("import gclog.model.api.GCLogUnits;")
            .append("import gclog.model.spi.GCLogRecord;")
            .append("import gclog.parser.support.SingleHeaderDataParser;")
            .append("import gclog.model.spi.GCLogDataRecord;")
            .append("import gclog.model.spi.GCLogRecordField;")
            .append("@GCLogDataRecord(header_marker = \"").append(marker).append("H\", data_marker = \"").append(marker).append("\")")
            .append("public final class ").append(recordClassName).append(" extends GCLogRecord {");
        StringBuilder tmp_buffer = new StringBuilder();
        Map<String, String> fields_map = new HashMap<>();
        Map<String, String> filters_map = new HashMap<>();
        // Names are visited from last to first and stored in maps by name. For "B:A", A's members
        // go in first, and a field or filter of B with the same name replaces A's.
        for (int i = recordClassNames.length - 1; i >= 0; i--) {
            String rn = recordClassNames[i].trim();
            for (Json fieldNode : fields.get(rn)) {
                Map<String, Object> fieldMap = fieldNode.asMap();
                tmp_buffer.setLength(0);
                String fld_name = String.valueOf(fieldMap.get("name"));
                // Units go through GCLogUnits.safeValueOf and are written as a constant name.
                // Header, type, name and filter expressions are copied into the source as given.
                tmp_buffer.append("@GCLogRecordField(header = \"")
                    .append(fieldMap.get("header")).append("\"")
                    .append(", units = GCLogUnits.").append(GCLogUnits.safeValueOf(fieldMap.get("units")).name()).append(") ")
                    .append("public ").append(fieldMap.get("type")).append(" ").append(fld_name).append(";");
                fields_map.put(fld_name, tmp_buffer.toString());
            }
            for (Json filterNode : filters.get(rn)) {
                Map<String, Object> filterMap = filterNode.asMap();
                tmp_buffer.setLength(0);
                String filter_name = String.valueOf(filterMap.get("name"));
                tmp_buffer.append("public boolean ").append(filter_name).append("()")
                    .append(" { return ").append(filterMap.get("expression")).append(";}");
                filters_map.put(filter_name, tmp_buffer.toString());
            }
        }
        for (String fld_def : fields_map.values()) {
            sb.append(fld_def);
        }
        for (String filter_def : filters_map.values()) {
            sb.append(filter_def);
        }
        sb.append("public static final class Parser extends SingleHeaderDataParser<").append(recordClassName).append(">")
            .append(" { public Parser() { super(").append(recordClassName).append(".class); }}}");
        try {
            compiler.compile(fullName, sb.toString());
            // The record class is defined before its Parser, so the Parser's reference to it finds
            // the class already loaded in the compiler's loader.
            compiler.loadClass(fullName);
            return (SingleHeaderDataParser)compiler.loadClass(fullName + "$Parser").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new IllegalStateException("Cannot load " + fullName, ex);
        }
    }
    
    /**
     * Closes the old compiler and creates a fresh one with an empty class store and loader, so
     * classes generated earlier can no longer be found through getClass. The stored definitions
     * are cleared as well.
     */
    public static void reset() {
        if (compiler != null) {
            try {
                compiler.close();
            } catch (IOException ex) {
                Logger.getLogger(CustomParsersSupport.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        try {
            compiler = new Compiler();
        } catch (UnsupportedOperationException ex) {
            compiler = null;
        }
        fields.clear();
        filters.clear();
    }
}
