package gcla.ui;

import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

/**
 * Base class for tree nodes.
 */
public abstract class Node implements Lookup.Provider{

    private final ProxyLookup lookup;
    private final int id;
    /**
     * Constructor.
     * @param id internal node ID
     * @param lookup any lookup contents
     */
    protected Node(int id, Lookup lookup){
        this.lookup = new ProxyLookup(lookup);
        this.id = id;
    }
    /**{@inheritDoc} */
    @Override
    public Lookup getLookup(){
        return lookup;
    }
    /**{@inheritDoc} */
    @Override
    public String toString(){
        return getDisplayName();
    }
    /**
     * @return internal ID of this node;
     */
    public int getID(){
        return id;
    }
    /**
     * @return node display name
     */
    protected abstract String getDisplayName();
}
