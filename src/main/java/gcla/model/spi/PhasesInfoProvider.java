/*
 * Exposes a GC record's list of phases through one getter.
 */
package gcla.model.spi;

import gclog.model.spi.GCLogRecord;

public interface PhasesInfoProvider{
    GCLogRecord.PhaseInfoList getPhases();
}
