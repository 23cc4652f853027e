package gcla.model.api;

import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLog;

/**
 * Persistent {@link DisplayTimeModel}.
 * Persists currently set time units and current time-zone.
 *
 */
public final class PersistentDisplayTimeModel extends DisplayTimeModel{

    private static final String TIME_UNITS_PROPERTY = "DisplayTimeModel.Units";
    private static final String TIME_TZONE_PROPERTY = "DisplayTimeModel.TZone";
    
    /**
     * Constructor. Initialize model from persistent storage.
     * @param gclog gclog to construct model for. Model can be used only with provided log.
     */
    public PersistentDisplayTimeModel(GCLog gclog){
        super(gclog);
        setTZone(GCLAConfig.loadEnum(TIME_TZONE_PROPERTY, TZone.FILE));
        setUnits(GCLAConfig.loadEnum(TIME_UNITS_PROPERTY, Units.AUTO));
    }

    @Override
    public final void setTZone(TZone timePrintMode){
        super.setTZone(timePrintMode);
        GCLAConfig.storeEnum(TIME_TZONE_PROPERTY, timePrintMode);
    }
    
    @Override
    public final void setUnits(Units timeUnits){
        super.setUnits(timeUnits);
        GCLAConfig.storeEnum(TIME_UNITS_PROPERTY, timeUnits);
    }
}
