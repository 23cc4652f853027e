/*
 * Base class for stepping through elements of one GCLAElement subtype. Subclasses supply the
 * neighbours and return null at an end, and hasNext and hasPrevious follow from that.
 */
package gcla.model;

public abstract class SelectionController<T extends GCLAElement> {

    private final Class<? extends T> klass;

    protected SelectionController(Class<? extends T> klass) {
        this.klass = klass;
    }

    public final boolean supports(Object selection) {
        // A null selection is never supported.
        return selection != null && klass.isAssignableFrom(selection.getClass());
    }

    public abstract T getNext(T element);

    public abstract T getPrevious(T element);

    public boolean hasNext(T element) {
        return getNext(element) != null;
    }

    public boolean hasPrevious(T element) {
        return getPrevious(element) != null;
    }
}
