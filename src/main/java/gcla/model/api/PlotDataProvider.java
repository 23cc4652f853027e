/*
 * Gathers graph definitions from every GraphsDefinitionProvider registered in the default Lookup
 * for one log, keeps a single definition per ID and sorts them into a fixed display order. The
 * list is built once in the constructor and never changed afterwards. getGraphName,
 * getGraphCategory and getGraphDefinition take a position in that sorted list, while the ByID
 * methods search it for a definition ID.
 */
package gcla.model.api;

import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.model.GCLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * Helper class to get plot definitions from all registered in the system providers.
 * Provides access to know available plots and get plot labels.
 */
public final class PlotDataProvider{

    private final List<GraphDefinition> definitions;
    
    public PlotDataProvider(GCLog gcLog){
        List<GraphDefinition> tmp = new ArrayList<>();
        // A null log skips the provider lookup, so the provider is empty and getGraphsCount
        // returns 0.
        if ( gcLog != null){
            Collection<? extends GraphsDefinitionProvider> providers = Lookup.getDefault().lookupAll(GraphsDefinitionProvider.class);
            for(final GraphsDefinitionProvider provider: providers){
                tmp.addAll(provider.getGraphsDefinition(gcLog));
            }
        }
        //remove duplicate IDs; a definition with data replaces an earlier one with the same ID
        Map<Integer, GraphDefinition> map = new HashMap<>();
        for (GraphDefinition d: tmp){
            // When several definitions with data share an ID, the last one in provider order wins;
            // one without data only fills an ID that is still free.
            if (d.hasData() || !map.containsKey(d.getID())){
                map.put(d.getID(), d);
            }
        }
        
        // HashMap values come out in no set order, so the sort below is what makes positions
        // stable between runs.
        definitions = new ArrayList<>(map.values());
        Collections.sort(definitions, new ComparatorImpl());
    }

    public int getGraphsCount(){
        return definitions.size();
    }

    public String getGraphName(int id){
        return getGraphDefinition(id).getTitle();
    }

    public String getGraphCategory(int id){
        return getGraphDefinition(id).getCategoryName();
    }

    /**
     * The argument is a position in the sorted list, not a definition ID; a value outside
     * 0..getGraphsCount()-1 throws IndexOutOfBoundsException.
     */
    public GraphDefinition getGraphDefinition(int id){
        return definitions.get(id);
    }

    public String getGraphNameByID(int id){
        GraphDefinition gd = getGraphDefinitionByID(id);
        
        return gd == null? null: gd.getTitle();
    }

    /**
     * Linear scan over the sorted list; returns null when no definition has this ID.
     */
    public GraphDefinition getGraphDefinitionByID(int id){
        for (GraphDefinition d: definitions){
            if ( d.getID() == id){
                return d;
            }
        }
        return null;
    }

    private static class ComparatorImpl implements Comparator<GraphDefinition>, Serializable {

        @Override
        public int compare(GraphDefinition o1, GraphDefinition o2) {
            // Sort keys in order: category position, category name, definition position, then
            // title; for example two graphs in the same category at equal position fall back to
            // alphabetical title.
            int d = o1.getCategory().position - o2.getCategory().position;
            if ( d != 0 ){
                return d;
            }
            d = o1.getCategoryName().compareTo(o2.getCategoryName());
            if ( d != 0 ){
                return d;
            }
            d = o1.getPosition() - o2.getPosition();
            if ( d != 0 ){
                return d;
            }
            return o1.getTitle().compareTo(o2.getTitle());
        }
    }
}
