/*
 * Parses records whose header spans two consecutive lines: a first line of group names separated
 * by ':' and a second line of field names separated by spaces. Both header lines and data lines
 * reach parseLine, which routes them by prefix. Public fields of T annotated with GCLogRecordField
 * are keyed as "group header". The two header lines are then combined into one column-ordered
 * field list, which is passed to defineFields.
 */
package gclog.parser.support;

import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DoubleHeaderDataParser<T extends GCLogRecord> extends DataLineParser<T> {

    private String first_header_line;
    /**
     * Alternates 0 and 1 across header lines, so the group line must always be followed by its
     * field-name line.
     */
    private int header_line_idx = 0;

    public DoubleHeaderDataParser(Class<T> klass) {
        super(klass);
    }

    @Override
    public final Collection<String> getPrefixes() {
        return Arrays.asList(header_marker, data_marker);
    }

    @Override
    protected final Map<String, Field> init_fields() {
        Map<String, Field> map = new HashMap<String, Field>();

        // getFields sees only public fields, including inherited ones.
        for (Field field : klass.getFields()) {
            if (field.isAnnotationPresent(GCLogRecordField.class)) {
                GCLogRecordField anno = field.getAnnotation(GCLogRecordField.class);

                map.put(anno.group() + ' ' + anno.header(), field);
            }
        }

        return Collections.unmodifiableMap(map);
    }

    @Override
    public final boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException {
        if (header_marker.equals(prefix)) {
            return parseHeader(parserState, line);
        } else if (data_marker.equals(prefix)) {
            return parseDataLine(parserState, line);
        }
        return false;
    }

    @Override
    protected boolean parseHeader(String header) throws ParserException {

        if (header.charAt(header.length() - 1) != ']') {
            throw new ParserException("No closing bracket");
        } else {
            header = header.substring(0, header.length() - 1).trim();
        }

        // headers come in pairs: first the group line, then the field names line
        if (header_line_idx == 0) {
            first_header_line = header;
        } else {
            String[] line1 = get_fields(first_header_line, ":");
            String[] line2 = get_fields(header, " +");

            List<Field> header_arr = new ArrayList<Field>();

            // The index into the second line carries across groups: each group takes field names
            // up to the next ":", which becomes a null column. For "A : B" over "x y : z" this
            // gives [A x, A y, null, B z], four columns that match four-word data lines whose ":"
            // is skipped.
            int h2_idx = 0;
            StringBuilder sb = new StringBuilder();
            for (String group : line1) {
                sb.setLength(0);
                sb.append(group).append(' ');
                int group_len = sb.length();

                for (; h2_idx < line2.length; h2_idx++) {
                    String value_fld = line2[h2_idx];
                    if (":".equals(value_fld)) {
                        h2_idx++;
                        header_arr.add(null);
                        break;
                    }

                    sb.setLength(group_len);
                    sb.append(value_fld);

                    // An unknown name still gets a null entry so later columns keep their
                    // positions.
                    header_arr.add(hdr_to_fld.containsKey(sb.toString()) ? hdr_to_fld.get(sb.toString()) : null);
                }
            }
            defineFields(header_arr);
        }

        // Toggles between expecting the group line and the field-name line.
        header_line_idx = (header_line_idx + 1) % 2;

        return true;
    }

    @Override
    public void init() {
        super.init();
        header_line_idx = 0;
    }

    /**
     * Splits on a regex and trims each piece.
     */
    private String[] get_fields(String line, String re) {
        String[] split = line.split(re);

        String[] result = new String[split.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = split[i].trim();
        }

        return result;
    }
}
