/*
 * Shared listener handling for GCLAModel implementations: listeners register through the final add
 * and remove methods, and subclasses call fireChange to notify them, all via one ChangeSupport
 * that has this model as its source.
 */
package gcla.model.support;

import gcla.model.GCLAModel;
import gcla.util.jfreechart.ChangeSupport;

import javax.swing.event.ChangeListener;

/**
 * General bits that shall be copied to each GCLAModel implementation
 */
public abstract class SimpleGCLAModel implements GCLAModel{
    private final ChangeSupport cs;

    public SimpleGCLAModel() {
        cs = new ChangeSupport(this);
    }
    
    @Override
    public final void addChangeListener(final ChangeListener listener){
        cs.addChangeListener(listener);
    }

    @Override
    public final void removeChangeListener(final ChangeListener listener){
        cs.removeChangeListener(listener);
    }

    protected final void fireChange(){
        cs.fireChange();
    }
}
