/*
 * Holds the single application-wide choice between showing all graphs or only favorites, and
 * persists it by enum name. It keeps two shared Swing actions in step with that choice. Choosing a
 * mode through either action or through setActiveMode disables the action for the mode now active
 * and notifies listeners.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public final class GraphsSelectorModel extends SimpleGCLAModel implements GCLAPersistentModel {

    /**
     * Created before the two actions below; nothing reads those actions until setActiveMode runs.
     */
    private static final GraphsSelectorModel model = new GraphsSelectorModel();

    public static final Action favoriteGraphs = new GraphsSelectorAction("Favorite Graphs", Mode.FAVORITES);
    public static final Action allGraphs = new GraphsSelectorAction("All Graphs", Mode.ALL);

    private Mode active;

    public static GraphsSelectorModel getModel() {
        return model;
    }

    public enum Mode {
        ALL,
        FAVORITES
    }

    private GraphsSelectorModel() {
    }

    /**
     * The actions are updated before the change fires, so listeners already see enabled states
     * that match the new mode.
     */
    public void setActiveMode(Mode mode) {
        this.active = mode;
        updateActionsState();
        fireChange();
    }

    public Mode getActiveMode() {
        return active;
    }

    // PersistentModel

    @Override
    public String getPersistentID() {
        return "ActiveGraphsSelectorMode";
    }

    @Override
    public void initFromExternalString(String mode) {
        // A null, empty or unrecognized stored name falls back to ALL, and any parse failure is
        // swallowed.
        Mode m = Mode.ALL;
        if (mode != null && !mode.isEmpty()) {
            try {
                m = Mode.valueOf(mode);
            } catch (Exception e) {
                // ignore
            }
        }
        setActiveMode(m);
    }

    @Override
    public String toExternalString() {
        return active.name();
    }

    private static void updateActionsState() {
        favoriteGraphs.setEnabled(model.active != Mode.FAVORITES);
        allGraphs.setEnabled(model.active != Mode.ALL);
    }

    private static class GraphsSelectorAction extends AbstractAction {

        private final Mode mode;

        public GraphsSelectorAction(String name, Mode mode) {
            super(name);
            this.mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            model.setActiveMode(mode);
        }

    }
}
