/*
 * Runtime-visible type annotation that groups plain and per-distinct-value graph descriptions
 * under a category name, with an optional ordering position.
 */
package gcla.graphs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface GraphsDescription {

    GraphDescription[] graphs();

    DistinctGraphDescription[] distinct_graphs() default {};

    String category();

    int position() default 0;
    
}
