/*
 * Routes the lines of a log section that has one header line followed by data lines. Lines tagged
 * with the header marker go to header parsing, and lines tagged with the data marker go to
 * data-line parsing. Public fields of the record class annotated with GCLogRecordField are indexed
 * by their annotated header name. A header line is split into column names, and each name is
 * looked up in that index to build the column-to-field list passed to defineFields.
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

/**
 * A data parser handling a single header line and the data lines that follow it.
 *
 */
public abstract class SingleHeaderDataParser<T extends GCLogRecord> extends DataLineParser<T> {

    public SingleHeaderDataParser(Class<T> klass) {
        super(klass);
    }

    @Override
    public final Collection<String> getPrefixes() {
        return Arrays.asList(new String[]{header_marker, data_marker});
    }

    @Override
    protected final Map<String, Field> init_fields() {
        Map<String, Field> map = new HashMap<String, Field>();
        // getFields sees only public fields, inherited ones included. If two fields share a header
        // name, the one iterated later replaces the earlier in the map.
        for (Field field : klass.getFields()) {
            if (field.isAnnotationPresent(GCLogRecordField.class)) {
                map.put(field.getAnnotation(GCLogRecordField.class).header(), field);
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
        // Any prefix other than the two markers is reported as not handled.
        return false;
    }

    @Override
    protected boolean parseHeader(String header) throws ParserException {
        // The header must end with ']'. That bracket is stripped before the column names are
        // split.
        if (header.charAt(header.length() - 1) != ']') {
            throw new ParserException("No closing bracket");
        }
        // Trimming and splitting on runs of tabs or spaces turns "a  b\tc]" into ["a", "b", "c"].
        String[] fields = header.substring(0, header.length() - 1).trim().split("[\t ]+");
        List<Field> header_arr = new ArrayList<Field>();
        for (String field : fields) {
            // An unknown column name adds a null entry, so the list index still equals the column
            // position.
            header_arr.add(hdr_to_fld.containsKey(field) ? hdr_to_fld.get(field) : null);
        }
        defineFields(header_arr);
        return true;
    }
}
