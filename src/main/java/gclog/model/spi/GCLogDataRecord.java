/*
 * Runtime-visible class annotation tying a record type to its header and data line markers, an
 * ordering position and an optional property file path.
 */
package gclog.model.spi;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface GCLogDataRecord {
    
    // Fixed instance for use where a class has no annotation: position -1, null strings, and null
    // from annotationType as well.
    public static final GCLogDataRecord NULL=new GCLogDataRecord() {
        @Override
        public int position() {
            return -1;
        }

        @Override
        public String header_marker() {
            return null;
        }

        @Override
        public String data_marker() {
            return null;
        }

        @Override
        public String propertyFile() {
            return null;
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return null;
        }
    };
    
    // When it is not given, the position is Integer.MAX_VALUE, while NULL reports -1.
    public int position() default Integer.MAX_VALUE;
    public String header_marker();
    public String data_marker();
    public String propertyFile() default "";
    
}
