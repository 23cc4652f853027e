/*
 * Panel that also serves as a Lookup provider. It merges objects that a subclass adds to ic with a
 * lookup supplied by the component, and it exposes the result through getLookup.
 */
package gcla.ui;

import javax.swing.JPanel;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

abstract public class ContentPanel extends JPanel implements Lookup.Provider {
    private final Lookup lookup;
    protected final InstanceContent ic = new InstanceContent();

    protected ContentPanel(Lookup compLookup) {
        // The panel's own content comes first in the proxy, so it is found before entries from
        // compLookup.
        lookup = new ProxyLookup(new AbstractLookup(ic), compLookup);
    }

    @Override
    final public Lookup getLookup() {
        return lookup;
    }
}
