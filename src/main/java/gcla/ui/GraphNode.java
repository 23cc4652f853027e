/*
 * Tree node for one graph: the superclass gets the definition's ID and a lookup holding only that
 * definition, while the given graph name is shown as the display name.
 */
package gcla.ui;

import gcla.graphs.GraphDefinition;

import org.openide.util.lookup.Lookups;

public final class GraphNode extends Node {
    private final String graphName;
    private final GraphDefinition graphDefinition;

    public GraphNode(String graphName, GraphDefinition graphDefinition) {
        super(graphDefinition.getID(), Lookups.fixed(graphDefinition));
        this.graphDefinition = graphDefinition;
        this.graphName = graphName;
    }

    @Override
    protected String getDisplayName() {
        return graphName;
    }
    
    GraphDefinition getGraphDefinition() {
        return graphDefinition;
    }
}
