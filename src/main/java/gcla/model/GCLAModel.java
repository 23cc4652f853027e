package gcla.model;

import javax.swing.event.ChangeListener;

public interface GCLAModel {

    /**
     * Adds a ChangeListener to the model.  The listener will receive a {@link
     * javax.swing.event.ChangeEvent} when results of the model change.
     * @param listener the listener to be added
     */
    void addChangeListener(ChangeListener listener);

    /**
     * Removes a ChangeListener from the model.
     * @param listener the listener to be removed
     */
    void removeChangeListener(ChangeListener listener);
}
