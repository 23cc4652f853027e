/*
 * Tracks the single selected GCLAElement and republishes it through its own lookup, which
 * GCLAContext.init places among the context delegates in UI mode. Previous and next navigation is
 * handed to whichever SelectionController the context lookup currently offers. A listener on that
 * lookup result refreshes the controller and fires a change whenever controllers come or go.
 */
package gcla.model;

import gcla.model.support.SimpleGCLAModel;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Defines selection model for GCLA records.
 */
public final class GCLAElementSelectionModel extends SimpleGCLAModel implements Lookup.Provider {

    private static final GCLAElementSelectionModel instance = new GCLAElementSelectionModel();
    private final ProxyLookupImpl lookup;
    private final Lookup.Result<SelectionController> lookupResult;
    /**
     * Stays null until the result listener first fires. While it is null, navigation does nothing
     * and hasNext and hasPrevious return false.
     */
    private SelectionController controller = null;
    private GCLAElement selection = null;

    public static GCLAElementSelectionModel getInstance() {
        return instance;
    }

    private GCLAElementSelectionModel() {
        this.lookup = new ProxyLookupImpl();
        // Calling GCLAContext here means GCLAContext is initialized before this singleton finishes
        // construction.
        lookupResult = GCLAContext.lookupResult(SelectionController.class);
        lookupResult.addLookupListener(new LookupListener() {
            @Override
            public void resultChanged(LookupEvent le) {
                controller = GCLAContext.lookup(SelectionController.class);
                fireChange();
            }
        });
        // query the result so that listener notifications start
        lookupResult.allClasses();
    }

    public GCLAElement getSelectedElement() {
        return selection;
    }

    /**
     * An element equal to the current one is ignored, and null clears the selection. The lookup is
     * updated before the field and before listeners are told.
     */
    public void setSelectedElement(GCLAElement element) {
        if (element == null) {
            clearSelection();
        } else if (!element.equals(selection)) {
            lookup.set(element);
            selection = element;
            fireChange();
        }
    }

    public void selectPrevious() {
        if (controller != null && controller.supports(selection)) {
            // If the controller returns null, the selection is cleared through setSelectedElement.
            setSelectedElement(controller.getPrevious(selection));
        }
    }

    public void selectNext() {
        if (controller != null && controller.supports(selection)) {
            setSelectedElement(controller.getNext(selection));
        }
    }

    public void clearSelection() {
        if (selection != null) {
            lookup.clear();
            selection = null;
            fireChange();
        }
    }

    public boolean hasNext() {
        return controller != null && controller.supports(selection) && controller.hasNext(selection);
    }

    public boolean hasPrevious() {
        return controller != null && controller.supports(selection) && controller.hasPrevious(selection);
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Unlike setSelectedElement, this republishes even an equal element and always fires, but it
     * leaves the selection field as it was.
     */
    public void update(GCLAElement element) {
        lookup.clear();
        lookup.set(element);
        fireChange();
    }

    private static class ProxyLookupImpl extends ProxyLookup {

        private void clear() {
            setLookups();
        }

        private void set(GCLAElement element) {
            // Both the element itself and its own lookup contents, such as its position provider,
            // become findable.
            setLookups(Lookups.fixed(element), element.getLookup());
        }
    }
}
