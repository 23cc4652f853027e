/*
 * Runtime field annotation for values read from a log column: header gives the column name, which
 * may differ from the field name.
 */
package gclog.model.spi;

import gclog.model.api.GCLogUnits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface GCLogRecordField {
    public String group() default "";
    public GCLogUnits units() default GCLogUnits.UNSPECIFIED;
    public String header();
}
