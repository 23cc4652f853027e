/*
 * Maps a Java field type to a FieldSetter that parses text and stores it reflectively on a target
 * object. Setters for primitive and boxed numbers, boolean, char, String, Timestamp and
 * GCLAInfoType are built once in a static map. Enum setters are created on first request and
 * cached there. Primitive setters return false and leave the field unchanged when Utilities yields
 * null, while boxed setters store that null. Reflective access failures are rethrown as
 * IllegalArgumentException.
 */
package gclog.parser.support;

import gclog.model.api.Timestamp;
import gclog.model.infotype.GCLAInfoType;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FieldSetterSupport {

    public static interface FieldSetter {

        /**
         * Returns false when a primitive value could not be parsed; throws
         * IllegalArgumentException when the value cannot be stored.
         */
        public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException;
    }

    /**
     * Shared by all callers; getSetterFor adds an entry for each enum type it meets.
     */
    private final static Map<Class, FieldSetter> setters = initSetters();

    public static FieldSetter getSetterFor(Class<?> type) {
        // An exact type match wins.
        FieldSetter result = setters.get(type);

        if (result == null) {
            // Every GCLAInfoType subtype shares one setter, which is not cached per type; that
            // setter passes the field's real type on to GCLAInfoType.parse.
            if (GCLAInfoType.class.isAssignableFrom(type)) {
                result = setters.get(GCLAInfoType.class);
            } else if (type.isEnum()) {
                // Created on first request and cached, so later lookups hit the exact match.
                result = EnumSetter.get(type);
                setters.put(type, result);
            }
        }

        // Null for any other type.
        return result;
    }

    /**
     * Static helpers only; never instantiated.
     */
    private FieldSetterSupport() {
    }

    private static Map<Class, FieldSetter> initSetters() {
        Map<Class, FieldSetter> map = new HashMap<Class, FieldSetter>();

        // Null from the parser means unparseable; a primitive cannot hold null, so the field is
        // left unchanged and false is returned.
        map.put(int.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Integer parsedValue = Utilities.parseInt(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setInt(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Unlike the primitive case, an unparseable value is stored as null and still reported as
        // success.
        map.put(Integer.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseInt(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Same handling as int: null means not set and false.
        map.put(double.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Double parsedValue = Utilities.parseDouble(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setDouble(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a null Double when parsing fails.
        map.put(Double.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseDouble(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Same handling as int: null means not set and false.
        map.put(long.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Long parsedValue = Utilities.parseLong(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setLong(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a null Long when parsing fails.
        map.put(Long.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseLong(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Same handling as int: null means not set and false.
        map.put(float.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Float parsedValue = Utilities.parseFloat(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setFloat(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a null Float when parsing fails.
        map.put(Float.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseFloat(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Same handling as int: null means not set and false.
        map.put(short.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Short parsedValue = Utilities.parseShort(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setShort(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a null Short when parsing fails.
        map.put(Short.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseShort(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Same handling as int: null means not set and false.
        map.put(boolean.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    Boolean parsedValue = Utilities.parseBoolean(value);
                    if (parsedValue == null) {
                        return false;
                    }
                    field.setBoolean(target, parsedValue);
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a null Boolean when parsing fails.
        map.put(Boolean.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, Utilities.parseBoolean(value));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Keeps only the first character, so "abc" stores 'a'.
        map.put(char.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.setChar(target, value.charAt(0));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Boxed form of the char setter: the first character only.
        map.put(Character.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, value.charAt(0));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Stores a String copy of the character sequence.
        map.put(String.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    field.set(target, value.toString());
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        // Milliseconds is the default; units on the field's GCLogRecordField annotation replace it
        // when they map to a TimeUnit, so a field in seconds parses "1.5" as 1.5 seconds.
        map.put(Timestamp.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    TimeUnit units = TimeUnit.MILLISECONDS;

                    GCLogRecordField annotation = field.getAnnotation(GCLogRecordField.class);
                    if (annotation != null) {
                        TimeUnit time_units = annotation.units().toTimeUnits();
                        if (time_units != null) {
                            units = time_units;
                        }
                    }
                    field.set(target, Timestamp.parse(value, units));
                    return true;
                } catch (IllegalAccessException | ParserException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        map.put(GCLAInfoType.class, new FieldSetter() {
            @Override
            public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
                try {
                    // The field's declared type tells GCLAInfoType.parse which concrete type to
                    // build.
                    field.set(target, GCLAInfoType.parse(value.toString(), field.getType().asSubclass(GCLAInfoType.class)));
                    return true;
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        });

        return map;
    }

    /**
     * Upper-cases the text with the US locale and looks up the constant, so "young" maps to YOUNG;
     * the fixed locale avoids locale-specific case rules such as the Turkish dotless i.
     */
    private static class EnumSetter implements FieldSetter {

        private final Class<? extends Enum> type;

        private static FieldSetter get(Class<?> type) {
            return new EnumSetter((Class<? extends Enum>) type);
        }

        private EnumSetter(Class<? extends Enum> type) {
            this.type = type;
        }

        @Override
        public boolean setField(Object target, Field field, CharSequence value) throws IllegalArgumentException {
            try {
                field.set(target, Enum.valueOf(type, value.toString().toUpperCase(Locale.US)));
                return true;
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                // The underlying message is replaced by one that names only the enum type.
                throw new IllegalArgumentException("Unable to parse " + type.getSimpleName());
            }
        }
    }
}
