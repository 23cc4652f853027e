/*
 * Base for actions tied to a lookup. Construction subscribes to the lookup result for one type,
 * and every change to that result is re-read on the event dispatch thread. That read caches the
 * first instance and sets the enabled flag to match. Firing must also happen on that thread, and
 * it hands the cached item to the subclass.
 */
package gcla.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * An action whose enabled state follows the content of a lookup. The action is enabled only while
 * the lookup holds an instance of the requested type; the first such instance is handed to
 * {@link #actionPerformed(Object)} when the action fires.
 */
public abstract class ContextAction<T> extends AbstractAction {

  /**
   * This is the live result for the requested type; update reads it again on every change instead
   * of keeping a copy of its items.
   */
  private final Lookup.Result<T> result;
 

  /**
   * Written only by the runnable posted in update and read only in actionPerformed, both on the
   * event dispatch thread, so no locking is used; it is null while the result is empty.
   */
  private T item;

  public ContextAction(Lookup actionContext, Class<T> type) {
    //translate the context to the Result object using the requested type class:
    result = actionContext.lookupResult(type);
    //listen for action context changes:
    result.addLookupListener(new LookupListener() {
      @Override
      public void resultChanged(LookupEvent ev) {
        update();
      }
    });
    // The first read is posted too, so item stays null until the event queue runs that runnable.
    update();
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    // The item and the enabled flag are kept on the event dispatch thread, so a call from any
    // other thread is rejected with InternalError.
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new InternalError();
    }
    //invoke our abstract method on the resolved item:
    if (isEnabled()) {
      actionPerformed(item);
    }
  }

  /**
   * Performs the action on the item currently in context.
   * 
   * @param item the item in context, of the type given on construction
   */
  protected abstract void actionPerformed(T item);

  /**
   * Picks the first item of the lookup result on the event dispatch thread and enables the action
   * only when such an item is present.
   */
  private void update() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        Collection<? extends Lookup.Item<T>> items = result.allItems();
        // When several instances match, only the first in the result's order is used.
        item = items.isEmpty() ? null : items.iterator().next().getInstance();
        setEnabled(item != null);
      }
    });
  }
}
