/*
 * Describes GC log records as table columns by reflecting over the public instance fields declared
 * on the class of the first record in the list. Column i is the i-th such field, in
 * getDeclaredFields order, for names, tooltips, types and values alike. An empty list yields zero
 * columns.
 */
package gcla.model;

import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GCLAInfoDescriptionProvider {

    private final List<Field> fields;

    public GCLAInfoDescriptionProvider(GCLARecordList<GCLogRecord> data) {
        this.fields = new ArrayList<Field>();
        if (!data.isEmpty()) {
            Class klass = data.get(0).getClass();
            Field[] flds = klass.getDeclaredFields();
            for (Field fld : flds) {
                // Only fields declared directly on that class count, not inherited ones. Static
                // and non-public fields are skipped.
                if (Modifier.isPublic(fld.getModifiers()) && !Modifier.isStatic(fld.getModifiers())) {
                    fields.add(fld);
                }
            }
        }
    }

    /**
     * Reading a field that the record's class does not declare throws IllegalArgumentException.
     * That value is logged and left out, so the array then has fewer entries than getFieldsCount.
     */
    public Object[] getValues(GCLogRecord record) {
        List<Object> result = new ArrayList<Object>();
        for (Field fld : this.fields) {
            try {
                result.add(fld.get(record));
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(GCLAInfoDescriptionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result.toArray(new Object[0]);
    }

    public String getName(int columnIndex) {
        return GCLogRecordInfoProvider.getFieldName(fields.get(columnIndex));
    }

    public String getTooltip(int columnIndex) {
        Field fld = fields.get(columnIndex);
        return GCLogRecordInfoProvider.getFieldShortDescription(fld);
    }

    public int getFieldsCount() {
        return fields.size();
    }

    public Class<?> getFieldType(GCLogRecord record, int columnIndex) {
        final Field fld = fields.get(columnIndex);
        // The column type is the field's declared type, taken from the shared field list.
        return fld.getType();
    }
}
