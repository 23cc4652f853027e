/*
 * Base for parsed log records: keeps the log line number and log timestamp, and uses two bitmaps
 * to track which annotated fields hold a value. For a subclass, init builds one FieldInfo per
 * annotated public field, holding a setter chosen by field type, a bit index and the fields it
 * depends on. Parsers reach the private state through two accessors installed when this class
 * loads. LineAccessor sets the line data, and FieldsAccessor writes field values from text and
 * sets their bits. resolveDefinedFields then marks calculated fields whose dependencies are all
 * defined, and getDoubleValue returns a value only when its bit is set.
 */
package gclog.model.spi;

import gclog.model.api.Timestamp;
import gclog.parser.api.ParserState;
import gclog.parser.support.FieldSetterSupport;
import gclog.parser.support.GCLogDataFieldsAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GCLogRecord implements Cloneable {

    /**
     * Keyed by concrete record class; every lookup goes through getClass(), so a record whose
     * class has no entry fails with NullPointerException.
     */
    private static final Map<Class, DataClassData> dataMap = new HashMap();

    static {
        // With null, init adds nothing; the lasting effect of this block is installing the two
        // accessors that parser code uses to reach private fields.
        init(null);
        ParserState.GCLogDataLineAccessor.setInstance(new LineAccessor());
        GCLogDataFieldsAccessor.setInstance(new FieldsAccessor());
    }

    public GCLogRecord() {
        bitmap1 = 0;
    }

    /**
     * Indices follow the order getFields returns, which Java does not specify, and count only
     * annotated fields; indices 0 to 63 go to bitmap1 and later ones to bitmap2.
     */
    private static void init(Class<? extends GCLogRecord> klass) {

        if (klass != null) {
            final DataClassData classData = new DataClassData();
            int idx = 0;
            for (Field field : klass.getFields()) {
                if ((field.getAnnotation(GCLogRecordField.class) != null
                        || field.getAnnotation(GCLogRecordCalculatedField.class) != null)) {

                    classData.put(field, new FieldInfo(klass, field, idx++));
                }
            }
            dataMap.put(klass, classData);
        }

    }

    /**
     * Logs at SEVERE and returns null when the field is missing or not accessible.
     */
    protected static Field getField(Class<? extends GCLogRecord> klass, String name) {
        try {
            return klass.getField(name);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(GCLogRecord.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private int logLineNumber;
    private Timestamp logTimestamp;

    /**
     * One bit per annotated field, where a set bit means a value was parsed or resolved; a fresh
     * record has every bit clear.
     */
    private long bitmap1;
    private long bitmap2 = 0;

    public final int getLogLineNumber() {
        return logLineNumber;
    }

    public final Timestamp getLogTimestamp() {
        return logTimestamp;
    }

    /**
     * Relies on LineAccessor having set the timestamp, because it is null before then.
     */
    public final double getLogTimestamp(TimeUnit timeUnit) {
        return getLogTimestamp().getAs(timeUnit);
    }

    protected PhaseInfoList getEventPhasesImpl() {
        return UnmodifiablePhaseInfoList.EMPTY;
    }

    /**
     * Copies the subclass's list into a new wrapper on each call.
     */
    public final PhaseInfoList getEventPhases() {
        return new UnmodifiablePhaseInfoList(getEventPhasesImpl());
    }

    /**
     * Defaults to the log line time; record types with their own end column override this.
     */
    public Timestamp getEventTimestamp() {
        return logTimestamp;
    }

    /**
     * Throws NullPointerException when getEventTimestamp returns null.
     */
    public final double getEventTimestamp(TimeUnit timeUnit) {
        return getEventTimestamp().getAs(timeUnit);
    }

    private boolean isDefined(Field field) {
        return dataMap.get(getClass()).isDefined(this, field);
    }

    /**
     * Returns null both for null and for objects that are not records.
     */
    public static GCLogRecord cast(Object record) {
        return (record instanceof GCLogRecord) ? (GCLogRecord) record : null;
    }

    /**
     * Returns null when the field's bit is clear, when the value is not a Number, or when
     * reflection fails; int and long fields arrive boxed and are widened to double.
     */
    public Double getDoubleValue(Field field) {

        if (isDefined(field)) {
            try {
                final Object num = field.get(this);
                if (!(num instanceof Number)) {
                    return null;
                }
                return ((Number) num).doubleValue();
            } catch (IllegalArgumentException | IllegalAccessException e) {
                return null;
            }

        }

        return null;
    }

    private static final class LineAccessor extends ParserState.GCLogDataLineAccessor {

        @Override
        protected void setLineNumberAndLogTimestamp(GCLogRecord record, int logLineNumber, Timestamp logTimestamp) {
            // A missing log timestamp becomes zero, so getLogTimestamp never returns null after
            // this runs.
            record.logTimestamp = logTimestamp == null ? Timestamp.of(0.0, TimeUnit.MINUTES) : logTimestamp;
            record.logLineNumber = logLineNumber;
        }

    }

    private static final class FieldsAccessor extends GCLogDataFieldsAccessor {

        @Override
        public void resolveDefinedFields(GCLogRecord inst) {

            final Class<? extends GCLogRecord> klass = inst.getClass();

            final DataClassData classData = dataMap.get(klass);

            for (Field field : classData.keySet()) {
                classData.setDefined(inst, field, resolveField(inst, klass, classData, field));
            }
        }

        /**
         * A field already defined counts as true, and an unset parsed field counts as false. A
         * calculated field counts as true only if every dependency resolves, so one with no deps
         * is always true. Example: cacheUseTotal resolves only when all four cache columns were
         * set.
         */
        private boolean resolveField(GCLogRecord inst, Class<? extends GCLogRecord> klass, DataClassData classData, Field field) {

            if (inst.isDefined(field)) {
                return true;
            }
            final GCLogRecordField lfAnnotation = field.getAnnotation(GCLogRecordField.class);
            if (lfAnnotation != null) {
                return false;
            }

            final FieldInfo info = classData.get(field);

            for (Field f : info.dependson) {
                final boolean resolved = resolveField(inst, klass, classData, f);

                if (!resolved) {
                    return false;
                }
            }

            return true;

        }

        @Override
        public void setFieldValue(GCLogRecord record, Field field, final CharSequence value) throws IllegalArgumentException {

            try {
                final DataClassData classData = dataMap.get(record.getClass());
                final FieldInfo info = classData.get(field);

                if (info.setter.setField(record, field, value)) {
                    classData.setDefined(record, field, true);
                }
            } catch (SecurityException ex) {
                throw new InternalError("Should not happen");
            }
        }

    }

    private static class DataClassData extends HashMap<Field, FieldInfo> {

        /**
         * Sets or clears this field's bit in bitmap1, or in bitmap2 when the index is negative.
         */
        public void setDefined(GCLogRecord record, Field field, boolean defined) {
            final int idx = get(field).idx;
            if (defined) {
                if (idx >= 0) {
                    record.bitmap1 |= (1L << idx);
                } else {
                    record.bitmap2 |= (1L << (-idx));
                }
            } else {
                if (idx >= 0) {
                    record.bitmap1 &= ~(1L << idx);
                } else {
                    record.bitmap2 &= ~(1L << (-idx));
                }
            }
        }

        /**
         * Uses the same index-to-bitmap mapping as setDefined.
         */
        private Boolean isDefined(GCLogRecord record, Field field) {
            final int idx = get(field).idx;
            if (idx >= 0) {
                return (record.bitmap1 & (1L << idx)) != 0;
            }
            return (record.bitmap2 & (1L << (-idx))) != 0;
        }

    }

    private static class FieldInfo {

        private final FieldSetterSupport.FieldSetter setter;
        private final int idx;
        private final Field[] dependson;

        private FieldInfo(Class<? extends GCLogRecord> klass, Field field, int idx) {
            // Indices above 63 become negative: idx 64 gives -1, which is bit 1 of bitmap2.
            this.idx = (idx <= 63 ? idx : 63 - idx);
            // Each field type needs a setter, and an unsupported type fails here with
            // InternalError when the class data is built.
            setter = FieldSetterSupport.getSetterFor(field.getType());

            if (setter == null) {
                throw new InternalError("Unhandled type " + field.getType() + " of a field " + field.getName());
            }

            final GCLogRecordCalculatedField annotation = field.getAnnotation(GCLogRecordCalculatedField.class);
            if (annotation == null) {
                dependson = new Field[]{};
            } else {
                // Deps are looked up by Java field name, not by header; a name that is not found
                // is logged and its slot left null.
                final String[] deps = annotation.deps();
                dependson = new Field[deps.length];
                int i = 0;
                for (String fName : deps) {
                    try {
                        dependson[i++] = klass.getField(fName);
                    } catch (NoSuchFieldException | SecurityException ex) {
                        Logger.getLogger(GCLogRecord.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Checks direct deps only, not deps of deps. Example: cacheUseTotal depends on
     * cacheActiveAnon, but not the other way round.
     */
    public boolean isFieldDependsOn(Field field1, Field field2) {
        final DataClassData classData = dataMap.get(this.getClass());

        final FieldInfo fieldInfo = classData.get(field1);

        if (fieldInfo != null) {
            for (Field f : fieldInfo.dependson) {
                if (field2.equals(f)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static final class PhaseInfo {

        public final Timestamp start;
        public final Timestamp end;
        public final String name;

        public PhaseInfo(Timestamp start, Timestamp end, String name) {
            this.start = start;
            this.end = end;
            this.name = name;
        }

    }

    /**
     * A phase list that also carries a description and the time unit for its timestamps.
     */
    public static class PhaseInfoList extends ArrayList<PhaseInfo> {

        private final TimeUnit timeUnits;
        private final String description;

        public PhaseInfoList(String description, TimeUnit timeUnits) {
            this.description = description;
            this.timeUnits = timeUnits;
        }

        public TimeUnit getTimeUnits() {
            return timeUnits;
        }

        public String getDescription() {
            return description;
        }

    }

    private static final class UnmodifiablePhaseInfoList extends PhaseInfoList {

        /**
         * One shared empty list returned by the default getEventPhasesImpl.
         */
        private static final UnmodifiablePhaseInfoList EMPTY = new UnmodifiablePhaseInfoList();

        /**
         * The modCount snapshot taken once construction has finished adding elements.
         */
        private final int expectedModCount;

        private UnmodifiablePhaseInfoList() {
            super("", TimeUnit.MILLISECONDS);
            this.expectedModCount = modCount;
        }

        private UnmodifiablePhaseInfoList(PhaseInfoList list) {
            super(list.description, list.timeUnits);
            addAll(list);
            expectedModCount = modCount;
        }

        /**
         * Only get is checked: any add or remove raises modCount, and every later get then throws.
         */
        @Override
        public PhaseInfo get(int index) {
            if (expectedModCount != modCount) {
                throw new IllegalStateException("PhaseInfoList cannot be modified");
            }
            return super.get(index);
        }

    }

}
