/*
 * Keeps graph descriptions registered at run time in one static set shared by every instance, and
 * turns them into graph definitions for a parsed GC log when asked. Descriptions are added through
 * registerDescriptions and dropped by reset. getGraphsDefinition reads whatever the set holds when
 * it runs.
 */
package gcla.impl.custom;

import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;
import gcla.model.GCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = GraphsDefinitionProvider.class)
public final class CustomGraphsDefinitionProvider extends GraphsDefinitionProvider {
    
    /**
     * A HashSet, so an equal description registered twice is kept once, and the iteration order
     * need not match the registration order.
     */
    private final static Set<GraphsDescription> descriptions = new HashSet<>();

    static void registerDescriptions(Collection<? extends GraphsDescription> graphsDescriptions) {
        descriptions.addAll(graphsDescriptions);
    }

    @Override
    public Collection<? extends GraphDefinition> getGraphsDefinition(GCLog gcLog) {
        List<GraphDefinition> result = new ArrayList<>();
        for (GraphsDescription description : descriptions) {
            // Any Throwable from one description is logged and skipped, so the other descriptions
            // still yield their graphs.
            try {
                result.addAll(createDefinitions(gcLog, description));
            } catch (Throwable ex) {
                Logger.getLogger(CustomGraphsDefinitionProvider.class.getName()).log(Level.SEVERE, "Failed to instantiate custom graphs.", ex);
            }
        }
        return result;
    }

    static void reset() {
        descriptions.clear();
    }
    
    
    
}
