/*
 * Holds a category name and position, copied once from a GraphsDescription at construction.
 */
package gcla.graphs;

public final class GraphCategory {

    public final String name;
    public final int position;

    GraphCategory(GraphsDescription gd){
        this.name = gd.category();
        this.position = gd.position();
    }
}
