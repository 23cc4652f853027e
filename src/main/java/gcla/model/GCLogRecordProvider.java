package gcla.model;

import gclog.model.spi.GCLogRecord;

/**
 * Provides a GCLogRecord instance.
 */
public interface GCLogRecordProvider {
    GCLogRecord getGCLogRecord();
}
