/*
 * Checks that a quick search panel on a tree hides again when Escape follows a typed character
 * that matches no node. The test creates no frame and gives no window focus. Instead it calls the
 * tree's and the search field's key listeners directly on the event dispatch thread.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

/**
 * Typing in a tree opens its quick search field; Escape closes it.
 */
class QuickSearchPanelTest {

    @Test
    void escapeClosesTheSearchAfterNoMatchWhileTheFirstLeafIsCollapsed() throws Exception {
        // Building the components, calling the listeners and the assertion all happen inside one
        // invokeAndWait, so every Swing call runs on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            DefaultMutableTreeNode gc = new DefaultMutableTreeNode("GC");
            // The leaf's user object is a Node shown as "GC Duration", and the leaf sits under the
            // GC branch, which the new tree leaves collapsed; the typed "x" matches neither name.
            gc.add(new DefaultMutableTreeNode(node("GC Duration")));
            root.add(gc);
            JTree tree = new JTree(root);
            QuickSearchPanel panel = new QuickSearchPanel(tree);
            // The cast assumes the panel's first child is its search field.
            JTextField field = (JTextField) panel.getComponent(0);
            // Every tree key listener gets a press and then a typed event for 'x', the pair a real
            // keystroke delivers.
            for (KeyListener l : tree.getKeyListeners()) {
                l.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'x'));
                l.keyTyped(new KeyEvent(tree, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
            }
            for (KeyListener l : field.getKeyListeners()) {
                // Escape is sent only as a key press.
                l.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
            assertFalse(panel.isVisible());
        });
    }

    /**
     * A Node with a first argument of 0 and an empty lookup whose display name is the given text;
     * it serves as a tree leaf's user object.
     */
    private static Node node(String name) {
        return new Node(0, Lookup.EMPTY) {
            @Override
            protected String getDisplayName() {
                return name;
            }
        };
    }
}
