/*
 * Shared action that shows a GCLogSummaryView of the current GCLog in the main frame, enabled only
 * while the global context holds a log; a listener keeps the cached log and enabled state in step
 * with the context.
 */
package gcla.actions;

import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.ui.GCLogSummaryView;
import gcla.ui.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

public final class ViewGCLogSummaryAction extends AbstractAction {

    private final static ViewGCLogSummaryAction INSTANCE = new ViewGCLogSummaryAction();

    private final Lookup.Result<GCLog> res;
    /**
     * Null until a GCLog is found; replaced on every lookup change and may become null again when
     * no log is present.
     */
    private GCLog gcLog = null;

    private ViewGCLogSummaryAction() {
        res = GCLAContext.getLookup().lookupResult(GCLog.class);
        res.addLookupListener(new GCLogListener());
        setEnabled(false);
    }

    public static Component getToolbarPresenter(Lookup lookup) {
        // Every button made here shares the one instance, so all of them enable and disable
        // together.
        JButton button = new JButton(INSTANCE);
        button.setIcon(new ImageIcon(SnapshotAction.class.getResource("/gcla/resources/info.png")));
        button.setToolTipText("View GC Log Summary");
        button.setPreferredSize(new Dimension(52, 44));
        button.putClientProperty("autoscale", Boolean.TRUE);
        return button;
    }

    public static ViewGCLogSummaryAction getAction() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh summary view is built from the cached log each time.
        MainFrame.get().setContentPanel(new GCLogSummaryView(gcLog));
    }

    private class GCLogListener implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            gcLog = GCLAContext.lookup(GCLog.class);
            setEnabled(gcLog != null);
        }

    }

}
