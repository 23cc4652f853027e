/*
 * Defines a source of menu entries, each pairing a Swing menu item with a path and a numeric
 * position. SimpleMenuEntry is a fixed-value implementation that just returns the three values its
 * constructor received.
 */
package gcla.actions.spi;

import java.util.Collection;

import javax.swing.JMenuItem;

public interface MenuEntriesProvider {

    Collection<MenuEntry> getEntries();
    
    final static class SimpleMenuEntry implements MenuEntry {

        private final String path;
        private final int position;
        private final JMenuItem menuItem;

        public SimpleMenuEntry(String path, int position, JMenuItem menuItem) {
            this.path = path;
            this.position = position;
            this.menuItem = menuItem;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public JMenuItem getMenuItem() {
            return menuItem;
        }

        @Override
        public int getPosition() {
            return position;
        }
    }

    public interface MenuEntry {

        String getPath();

        int getPosition();
        
        JMenuItem getMenuItem();

    }
}
