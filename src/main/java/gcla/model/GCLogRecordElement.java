/*
 * Wraps a parsed GC log record as a GCLAElement placed at the record's event timestamp and log
 * line, and exposes the record's phases and info-panel content.
 */
package gcla.model;

import gcla.model.spi.InfoPanelContentProvider;
import gcla.model.spi.PhasesInfoProvider;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.spi.GCLogRecord;

/**
 * GCLAElement that is a decorator to a GCLogRecord element.
 */
public class GCLogRecordElement extends GCLAElement implements GCLogRecordProvider, InfoPanelContentProvider, PhasesInfoProvider {
    protected final GCLogRecord record;

    public GCLogRecordElement(GCLogRecord record) {
        super(record.getEventTimestamp(), record.getLogLineNumber());
        this.record = record;
    }

    @Override
    public final GCLogRecord getGCLogRecord() {
        return record;
    }

    @Override
    public GCLogRecord.PhaseInfoList getPhases() {
        return record.getEventPhases();
    }

    @Override
    public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
        return new InfoPanelContentProvider.InfoPanelContent() {
            @Override
            public String getAsHtml() {
                // Looks up the GCLog registered in GCLAContext at call time and returns the
                // record's log line, trimmed; an unavailable line yields an empty string.
                final GCLog gcLog = GCLAContext.lookup(GCLog.class);
                CharSequence cs = gcLog.getLine(record.getLogLineNumber());
                return cs == null ? "" : cs.toString().trim();
            }

            @Override
            public String getTooltipAtChar(String plain, int idx) {
                return GCLogLineInfoProvider.getFieldDescriptionStringAtChar(plain, idx);
            }
        };
    }
}
