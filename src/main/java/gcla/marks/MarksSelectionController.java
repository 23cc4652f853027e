/*
 * Singleton navigation over marks, moving to the next or previous mark in the same category by
 * line order, using the per-category sets of the model found in GCLAContext.
 */
package gcla.marks;

import gcla.model.GCLAContext;
import gcla.model.SelectionController;

import java.util.Iterator;
import java.util.SortedSet;

public final class MarksSelectionController extends SelectionController<Mark> {

    private final static MarksSelectionController instance = new MarksSelectionController();

    static MarksSelectionController getInstance() {
        return instance;
    }

    private MarksSelectionController() {
        super(Mark.class);
    }

    private SortedSet<Mark> marks(Mark element) {
        MarksModel model = GCLAContext.lookup(MarksModel.class);
        return model == null ? MarksModel.EMPTY : model.getMarks(element.getCategory());        
    }
    
    @Override
    public boolean hasNext(Mark element) {
        // Compares by identity against the category's last mark. Falls back to EMPTY when no model
        // is present.
        return element != marks(element).last();
    }

    @Override
    public boolean hasPrevious(Mark element) {
        return element != marks(element).first();
    }

    @Override
    public Mark getNext(Mark element) {
        // tailSet includes the element itself, so the first next() skips it and the second returns
        // the following mark. Callers check hasNext first.
        Iterator<Mark> it = marks(element).tailSet(element).iterator();
        it.next();
        return it.next();
    }

    @Override
    public Mark getPrevious(Mark element) {
        // headSet excludes the element, so its last entry is the mark on the nearest lower line.
        return marks(element).headSet(element).last();
    }
}
