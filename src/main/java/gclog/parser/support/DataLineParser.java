/*
 * Reflective base that turns bracketed header and data log lines into record objects of type T.
 * The constructor reads the header and data markers from the class's GCLogDataRecord annotation,
 * builds the header-to-field map through the subclass, and runs GCLogRecord's init for the class.
 * Subclasses parse header lines and call defineFields, which registers a column-ordered field list
 * and replays any data lines that ParseReplaySupport buffered before a header existed.
 * parseDataLine splits each data line, picks the field list whose size equals its word count, sets
 * each field through GCLogDataFieldsAccessor and submits the record to ParserState. A rejected
 * header deactivates data parsing until init is called; init also forgets the headers learned, since
 * the same parser instances read every log.
 */
package gclog.parser.support;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class DataLineParser<T extends GCLogRecord> implements GCLogLineParser {

    protected final Class<T> klass;
    protected final String header_marker;
    protected final String data_marker;
    protected final Map<String, Field> hdr_to_fld;
    /**
     * Field lists keyed by column count, so headers of different widths coexist; a later header
     * with the same count replaces the earlier list.
     */
    private final Map<Integer, List<Field>> fieldsMap = new HashMap<Integer, List<Field>>();
    private final GCLogLineInfoProviderImpl lineDescriptionProvider = new GCLogLineInfoProviderImpl();
    private final GCLogDataFieldsAccessor accessor;
    /**
     * Cleared when a header is rejected; while false, every data line is refused.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(true);

    public DataLineParser(Class<T> klass) {

        accessor = GCLogDataFieldsAccessor.getInstance();

        this.klass = klass;

        // The record class must carry GCLogDataRecord, or annotation is null and reading the
        // markers throws.
        GCLogDataRecord annotation = klass.getAnnotation(GCLogDataRecord.class);
        header_marker = annotation.header_marker();
        data_marker = annotation.data_marker();

        hdr_to_fld = _init_fields();

        // invoke GCLogRecord's non-public static init(Class) for this record class
        try {
            Method method = GCLogRecord.class.getDeclaredMethod("init", Class.class);
            method.setAccessible(true);
            // A static method ignores the receiver, so passing klass as the first argument only
            // satisfies invoke; any reflective failure is logged at SEVERE and construction still
            // completes.
            method.invoke(klass, klass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            Logger.getLogger(DataLineParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private Map<String, Field> _init_fields() {
        return init_fields();
    }

    protected abstract Map<String, Field> init_fields();

    /**
     * The header is trimmed before the subclass sees it; a false result also turns this parser
     * off, so later data lines return false instead of being buffered.
     */
    protected final boolean parseHeader(ParserState parserState, String header) throws ParserException {
        boolean result = parseHeader(header.trim());
        if (!result) {
            isActive.set(false);
        }
        return result;
    }

    protected abstract boolean parseHeader(String header) throws ParserException;

    protected boolean parseDataLine(ParserState parserState, String line) throws ParserException {

        if (!isActive.get()) {
            return false;
        }

        // No header defined yet: the current line is buffered under data_marker for replay, and
        // true is returned so the line counts as handled.
        if (fieldsMap.isEmpty()) {
            ParseReplaySupport.push_unparsed(parserState, data_marker);
            return true;
        }

        // Everything from the last ']' onward is dropped, so "1 2 3] tail" yields the three words
        // 1, 2, 3; a line with no ']' is refused.
        int closingIdx = line.lastIndexOf(']');
        if (closingIdx < 0) {
            return false;
        }

        CharSequence data = line.subSequence(0, closingIdx);

        Utilities.WordsList fields = Utilities.splitWords(data);
        int fieldsCount = fields.size();

        // Only a header with exactly this many columns can describe the line; otherwise it is
        // buffered and retried when the next header for this marker is defined.
        List<Field> header = fieldsMap.get(fieldsCount);
        if (header == null) {
            ParseReplaySupport.push_unparsed(parserState, data_marker);
            return true;
        }

        Field f = null;
        int i = 0;
        T info = null;
        CharSequence field = null;

        try {
            // Needs an accessible no-argument constructor on T.
            info = klass.newInstance();

            for (; i < fieldsCount; i++) {
                f = header.get(i);
                field = fields.get(i);

                // Null columns (unknown names or group separators) and literal ":" words are
                // skipped, leaving those fields at their defaults.
                if (f != null && !field.equals(":")) {
                    accessor.setFieldValue(info, f, field);
                }
            }

        } catch (IllegalAccessException | IllegalArgumentException | InstantiationException | java.lang.InternalError ex) {
            // The message names the value and field being set when the failure occurred.
            throw new ParserException("Cannot assign value '" + field + "' to field " + f + ". " + ex.getMessage());
        }

        // Order matters: calculated fields are filled before the accessor resolves defined fields
        // and before the record is submitted. A ParserException passes through unchanged; any
        // other throwable is wrapped with the parser state.
        try {
            computeCalculatedFields(parserState, info);
            accessor.resolveDefinedFields(info);
            parserState.submit(info);
            return true;
        } catch (ParserException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ParserException(parserState, ex);
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void computeCalculatedFields(ParserState state, T record) throws ParserException {
    }

    /**
     * Registering the list immediately replays buffered lines for this marker, which may now match
     * and be submitted.
     */
    protected void defineFields(List<Field> fields) throws ParserException {
        fieldsMap.put(fields.size(), Collections.unmodifiableList(fields));
        ParseReplaySupport.replay_unparsed(data_marker);
    }

    @Override
    public final GCLogLineInfoProvider getLineDescriptionProvider() {
        return lineDescriptionProvider;
    }

    @Override
    public void init() {
        isActive.set(true);
        fieldsMap.clear();
    }

    private class GCLogLineInfoProviderImpl extends GCLogLineInfoProvider {

        @Override
        protected GCLogFieldDescription getFieldDescriptionImpl(String line, int fieldIndex) {
            if (fieldIndex < 0) {
                return null;
            }

            int closingIdx = line.lastIndexOf(']');
            if (closingIdx < 0) {
                return null;
            }

            int words = Utilities.countWords(line.substring(0, closingIdx));

            List<Field> fields = fieldsMap.get(words);
            if (fields == null || fieldIndex >= fields.size()) {
                return null;
            }

            return new GCLogFieldDescriptionImpl(fields.get(fieldIndex));
        }
    }

    private static class GCLogFieldDescriptionImpl implements GCLogLineInfoProvider.GCLogFieldDescription {

        private final Field field;

        public GCLogFieldDescriptionImpl(Field field) {
            this.field = field;
        }

        @Override
        public String getFieldName() {
            if (field == null) {
                return null;
            }
            return field.getName();
        }

        @Override
        public String getFieldHeaderMarker() {
            if (field != null) {
                GCLogRecordField a = field.getAnnotation(GCLogRecordField.class);
                if (a != null) {
                    // Gives "group / header", or just the header when the group is empty; for
                    // example group "Heap" and header "used" give "Heap / used".
                    return (a.group().isEmpty() ? "" : a.group() + " / ") + a.header();
                }
            }
            return null;
        }

        @Override
        public String getShortDescription() {
            return GCLogRecordInfoProvider.getFieldShortDescription(field);
        }

        @Override
        public String getLongDescription() {
            return GCLogRecordInfoProvider.getFieldLongDescription(field);
        }

        @Override
        public GCLogUnits getFieldUnits() {
            return GCLogRecordInfoProvider.getFieldUnits(field);
        }

        @Override
        public Field getField() {
            return field;
        }
    }
}
