package gcla.ui;

import gcla.api.GCLAConfig;
import gcla.model.support.GCLAPersistentModel;

import javax.swing.JSplitPane;

/**
 * A {@link JSplitPane} that stores its divider location to configuration.
 */
public final class PersistentJSplitPane extends JSplitPane{

    private final GCLAPersistentModel model;

    /**
     * Initial divider location will be restored from configuration.
     * @param id configuration ID for the divider location
     */
    public PersistentJSplitPane(String id){
        model = new PersistentModelImpl(id + ".sliderPosition");
    }
    /**
     * Defaults initial divider location to constant value.
     * @param id configuration ID for the divider location
     * @param defaultPosition constant defult divider location
     */
    public PersistentJSplitPane(String id, int defaultPosition){
        model = new PersistentModelImpl(id + ".sliderPosition", defaultPosition);
    }

    /**{@inheritDoc} */
    @Override
    public void addNotify(){
        super.addNotify();
        GCLAConfig.bind(this, "dividerLocation", model);
    }

    private final class PersistentModelImpl implements GCLAPersistentModel {
        private final String id;
        private PersistentModelImpl(String id){
            this.id = id;
        }
        private PersistentModelImpl(String id, int defaultPosition){
            this.id = id;
            PersistentJSplitPane.this.setDividerLocation(defaultPosition);
        }

        /**{@inheritDoc} */
        @Override
        public String getPersistentID() {
            return id;
        }
        /**{@inheritDoc} */
        @Override
        public void initFromExternalString(String data) {
            PersistentJSplitPane.this.setDividerLocation(Integer.parseInt(data));
        }
        /**{@inheritDoc} */
        @Override
        public String toExternalString() {
            return "" + PersistentJSplitPane.this.getDividerLocation();
        }
    }
}
