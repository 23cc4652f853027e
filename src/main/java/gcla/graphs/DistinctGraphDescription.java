/*
 * Runtime annotation on a type that describes a graph whose series are split by the distinct
 * values of one record field. It gives the title, the source record class, the series, the axis
 * labels and an optional label converter.
 */
package gcla.graphs;

import gclog.model.spi.GCLogRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to specify and delivery custom graph definition for
 parsed log data source of concrete type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DistinctGraphDescription {
    /**
     * Defaults to the largest int value.
     */
    int position() default Integer.MAX_VALUE;
    String title();
    Class<? extends GCLogRecord> source();
    String distinct_field();
    GraphSeries[] series();
    String xlabel() default "Time";
    String ylabel() default "Value";
    /**
     * The default converter throws InternalError whenever it is called, so it must never be
     * invoked as a real converter.
     */
    Class<? extends GCLogRecordLabelConverter> labelconverter() default DefaultLabelConverter.class;
    
    final static class DefaultLabelConverter implements GCLogRecordLabelConverter {

        @Override
        public String convert(double data) {
            throw new InternalError("Shoud not be called");
        }
    }
}
