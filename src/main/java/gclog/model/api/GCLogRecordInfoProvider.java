package gclog.model.api;

import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GCLogRecordInfoProvider {
    
    /**
     * Gets the long description of the given GCLogRecord class.
     * @param recordClass - class that extends GCLogRecord (should be annotated
     * with GCLogDataRecord annotation providing the descriptions).
     * @return long description, the class name if no description key is found,
     * or null if the class has no property file.
     */
    public static String getLongDescription(Class<? extends GCLogRecord> recordClass) {
        return getDescription(recordClass, "long");
    }
    
    /**
     * Gets the short description of the given GCLogRecord class.
     * @param recordClass - class that extends GCLogRecord (should be annotated
     * with GCLogDataRecord annotation providing the descriptions).
     * @return short description, the class name if no description key is found,
     * or null if the class has no property file.
     */
    public static String getShortDescription(Class<? extends GCLogRecord> recordClass) {
        return getDescription(recordClass, "short");
    }
    
    /**
     * Gets the description of the given GCLog record (short or full).
     * @param recordClass
     * @param suffix - suffix to be appended to description key ("short" or
     * "long" typically).
     * @return description, the class name if no description key is found,
     * or null if the class has no property file.
     */
    private static String getDescription(Class<? extends GCLogRecord> recordClass, String suffix) {
        GCLogDataRecord annotation = recordClass.getAnnotation(GCLogDataRecord.class);
        String propertyFile = null;
        if (annotation == null || (propertyFile = annotation.propertyFile()).isEmpty()) {
            return null;
        }
        
        ResourceBundle bundle = ResourceBundle.getBundle(propertyFile, Locale.getDefault());
        
        if (bundle != null) {
            if (bundle.containsKey("record.description." + suffix)) {
                return bundle.getString("record.description." + suffix);
            } else if (bundle.containsKey("record.description")) {
                return bundle.getString("record.description");
            }
        }
                
        return recordClass.getSimpleName();
    }
    
    /**
     * Provides the long description of the field
     * @param f class field
     * @return description if the field's class has the appropriate annotation
     *   and descriptor resource, the field name if no corresponding key exists,
     *   or {@code null} otherwise.
     */
    public static String getFieldLongDescription(Field f) {
        return getFieldDescription(f, "long");
    }
    
    /**
     * Provides the short description of the field
     * @param f class field
     * @return description if the field's class has the appropriate annotation
     *   and descriptor resource, the field name if no corresponding key exists,
     *   or {@code null} otherwise.
     */
    public static String getFieldShortDescription(Field f) {
        return getFieldDescription(f, "short");
    }
    
    /**
     * Provides the description for the specified field.
     * @param f
     * @param suffix - suffix to be appended to description key (short, long).
     * @return description, the field name if no description key is found,
     * or null if the field or its class property file is missing.
     */
    private static String getFieldDescription(Field f, String suffix) {
        if (f == null) {
            return null;
        }
        
        GCLogDataRecord annotation = f.getDeclaringClass().getAnnotation(GCLogDataRecord.class);
        String propertyFile = null;
        if (annotation == null || (propertyFile = annotation.propertyFile()).isEmpty()) {
            return null;
        }
        
        ResourceBundle bundle = ResourceBundle.getBundle(propertyFile, Locale.getDefault());
        
        if (bundle != null) {
            if (bundle.containsKey(f.getName() + '.' + suffix)) {
                return bundle.getString(f.getName() + '.' + suffix);
            } else if (bundle.containsKey(f.getName())) {
                return bundle.getString(f.getName());
            }            
        }
        
        return f.getName();
    }
    
    /**
     * Get field's units.
     * @param fld
     * @return units from the field annotation or UNSPECIFIED.
     */
    public static GCLogUnits getFieldUnits(Field fld) {
        if (fld == null) {
            return GCLogUnits.UNSPECIFIED;
        }
        GCLogRecordField fieldAnnotation = fld.getAnnotation(GCLogRecordField.class);
        if (fieldAnnotation != null) {
            return fieldAnnotation.units();
        } else {
            GCLogRecordCalculatedField calculatedAnnotation = fld.getAnnotation(GCLogRecordCalculatedField.class);
            if (calculatedAnnotation != null) {
                return calculatedAnnotation.units();
            } else {
                return GCLogUnits.UNSPECIFIED;
            }
        }
    }
    
    /**
     * Get name of the field to be used in UI and in CSV.
     * @param fld
     * @return field header or the field's own name if it has no header.
     */
    public static String getFieldName(Field fld) {
        String name = getFieldHeader(fld);
        
        return name == null ? fld.getName() : name;
    }
    
    /**
     * Get field header in UI and in CSV.
     * @param fld
     * @return header or null if the field is not a GCLogRecordField.
     */
    public static String getFieldHeader(Field fld) {
        if (fld.isAnnotationPresent(GCLogRecordField.class)) {
            GCLogRecordField recordField = fld.getAnnotation(GCLogRecordField.class);

            return (recordField.group().isEmpty() ? "" : recordField.group() + " / ") + recordField.header();
        }
        return null;
    }
    
    /**
     * Gets headers of the fields that must be processed
     * to calculate the dependent field (typically will be shown to the user, so
     * both fixed and calculated fields may be returned as this function provides
     * dependency trace if possible).
     * @param fld field must be with @see GCLogRecordCalculatedField annotation.
     * @return collection of the field headers. 
     */
    public static String[] getDepFieldHeaders(Field fld) {
        // Non-calculated filed doesn't have dependencies and hence
        // no dependent field headers.
        if (!fld.isAnnotationPresent(GCLogRecordCalculatedField.class)) {
            return null;
        }

        GCLogRecordCalculatedField fldAnnotation = fld.getAnnotation(GCLogRecordCalculatedField.class);
        String[] deps = fldAnnotation.deps();
        List<String> res = new ArrayList<>();
        Class<?> klass = fld.getDeclaringClass();
        
        for (String dep: deps) {
            try {
                Field fld2 = klass.getDeclaredField(dep);
                String fh = getFieldHeader(fld2);
                if (fh != null) {
                    res.add(fh);
                }
            } catch (NoSuchFieldException | SecurityException ex) {
                Logger.getLogger(GCLogRecordInfoProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return res.toArray(new String[0]);
    }
}
