/*
 * Toolbar button action that calls save on the Saveable found by ContextAction in the given
 * lookup; an IOException from saving is only logged.
 */
package gcla.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.openide.util.Lookup;

public final class SnapshotAction extends ContextAction<Saveable> {

    private SnapshotAction(Lookup context) {
        super(context, Saveable.class);
    }
    
    /**
     * Each call makes a new action and button bound to the given lookup.
     */
    public static Component getToolbarPresenter(Lookup context) {
        JButton button = new JButton(new SnapshotAction(context));
        button.setIcon(new ImageIcon(SnapshotAction.class.getResource("/gcla/resources/snapshot.png")));
        button.setToolTipText("Export Active Graph to PNG");
        button.setPreferredSize(new Dimension(52, 44));
        button.putClientProperty("autoscale", Boolean.TRUE);
        return button;
    }
    

    @Override
    protected void actionPerformed(Saveable item) {
        try {
            item.save();
        } catch (IOException ex) {
            // The failure is logged, not shown to the user.
            Logger.getLogger(SnapshotAction.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
