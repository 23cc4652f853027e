/*
 * Provides shared Find, Find Next, Find Previous and Cancel actions that forward to whatever
 * TextSearchContext is present in the global context, plus a helper that wraps one in a menu item
 * with its shortcut. Each action carries an integer id that picks the TextSearchContext method to
 * call.
 */
package gcla.actions;

import gcla.model.GCLAContext;
import gcla.model.TextSearchContext;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class SearchTextActions {

    /**
     * The platform's menu shortcut modifier, so Find is that modifier plus F and Find Previous
     * adds Shift to the Find Next key.
     */
    private static final int MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    public static final AbstractAction FIND = new SearchTextAction("Find ...", 0, KeyStroke.getKeyStroke(KeyEvent.VK_F, MASK));
    public static final AbstractAction FIND_NEXT = new SearchTextAction("Find Next", 1, KeyStroke.getKeyStroke(KeyEvent.VK_G, MASK));
    public static final AbstractAction FIND_PREV = new SearchTextAction("Find Previous", 2, KeyStroke.getKeyStroke(KeyEvent.VK_G, MASK | KeyEvent.SHIFT_DOWN_MASK ));
    /**
     * No name and no key stroke, so a menu item made from it has no accelerator.
     */
    public static final AbstractAction CANCEL = new SearchTextAction(null, 3, null);
    
    private SearchTextActions() {
    }

    public static JComponent getMenuPresenter(AbstractAction action) {
        JMenuItem item = new JMenuItem(action);
        if (action instanceof SearchTextAction) {
            // The key stroke becomes the item's accelerator only; the action itself gets no
            // accelerator key.
            item.setAccelerator(((SearchTextAction) action).ks);
        }
        return item;
    }
    
    private final static class SearchTextAction extends ContextAction<TextSearchContext> {

        private final int id;
        private final KeyStroke ks;
        
        public SearchTextAction(String name, int id, KeyStroke ks) {
            super(GCLAContext.getLookup(), TextSearchContext.class);
            this.id = id;
            this.ks = ks;
            putValue(NAME, name);
        }

        @Override
        protected void actionPerformed(TextSearchContext context) {
            // Ids must match those passed to the constants above; any other value throws
            // InternalError.
            switch (id) {
                case 0:
                    context.find();
                    break;
                case 1:
                    context.findNext();
                    break;
                case 2:
                    context.findPrevious();
                    break;
                case 3:
                    context.cancel();
                    break;
                default:
                    throw new InternalError();
            }
        }
        
    }

}
