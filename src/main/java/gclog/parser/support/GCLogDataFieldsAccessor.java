/*
 * Holds the single accessor, registered once through setInstance, that the parsers use to set
 * record fields and then resolve them once all fields are set. When none is registered yet,
 * getInstance forces GCLogRecord to load and fails with IllegalStateException if the accessor is
 * still missing.
 */
package gclog.parser.support;

import gclog.model.spi.GCLogRecord;

import java.lang.reflect.Field;

public abstract class GCLogDataFieldsAccessor {

    private static volatile GCLogDataFieldsAccessor INSTANCE;

    static GCLogDataFieldsAccessor getInstance() {
        if (INSTANCE == null) {
            // loading GCLogRecord is expected to register the accessor
            try {
                Class.forName(GCLogRecord.class.getName());
            } catch (ClassNotFoundException e) {
            }
            if (INSTANCE == null) {
                throw new IllegalStateException("Accessor not set");
            }
        }
        return INSTANCE;
    }

    /**
     * Rejects null and any second registration, so the first accessor stays fixed.
     */
    public static void setInstance(GCLogDataFieldsAccessor instance) {
        if (instance == null) {
            throw new IllegalArgumentException();
        }
        if (INSTANCE != null) {
            throw new IllegalStateException("Accessor already set");
        }
        INSTANCE = instance;
    }

    public abstract void setFieldValue(GCLogRecord record, Field field, CharSequence value) throws IllegalArgumentException;

    public abstract void resolveDefinedFields(GCLogRecord record);
}
