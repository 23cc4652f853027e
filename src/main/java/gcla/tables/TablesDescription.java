package gcla.tables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for defining tables subclasses of {@link TablesDefinitionProvider}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TablesDescription {
    /**
     * Set of table descriptions
     * @return Set of table descriptions
     */
    TableDescription[] value();
    /**
     * Name of the "package" this group of tables which should belong to.
     * @return Name of the "package" this group of tables which should belong to.
     */
    String group_name();
}
