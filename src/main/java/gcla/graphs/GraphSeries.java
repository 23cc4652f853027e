package gcla.graphs;

import gclog.model.api.Aggregation;
import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to specify and delivery custom graph series
 definitions for parsed log data source of concrete type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphSeries {
    String label();
    String color() default "";
    Class<? extends GCLogRecord> source();
    String field();
    String filter() default "";
    String filter_field() default "";
    String filter_value() default "";
    String distinct_field() default "";
    Aggregation aggregation() default Aggregation.UNSPECIFIED;
    GCLogUnits inUnits() default GCLogUnits.UNSPECIFIED;
}
