/*
 * Describes one table: its title, the record class that fills it, and the name of an optional
 * filter method. TableDefinitionImpl reads these values when it builds the table, and the
 * annotation is kept at runtime so they can be read by reflection.
 */
package gcla.tables;

import gclog.model.spi.GCLogRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableDescription {
    /**
     * Title of this table
     * @return Title of this table
     */
    String title();
    /**
     * Class of the records which should be used to populate this table.
     * @return Class of the records which should be used to populate this table.
     */
    Class<? extends GCLogRecord> source();
    /**
     * If filter is provided only data matching the predicate will be included
     * in the table.
     * @return Predicate matching the data which should be included in the table.
     */
    String filter() default "";
}
