/*
 * Callback receiving each record submitted to the parser state, with its info.
 */
package gclog.parser.api;

import gclog.model.spi.GCLogRecord;

public interface GCLogRecordHandler {

    public <T extends GCLogRecord> void processRecord(GCLogInfo info, T record);
}
