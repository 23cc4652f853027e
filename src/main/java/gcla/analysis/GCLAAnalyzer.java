/*
 * Implements the log record handler callback with an empty body; the private constructor means
 * only this class can create instances.
 */
package gcla.analysis;

import gclog.model.spi.GCLogRecord;
import gclog.parser.api.GCLogInfo;
import gclog.parser.api.GCLogRecordHandler;

public final class GCLAAnalyzer implements GCLogRecordHandler {
    
    private GCLAAnalyzer(){
        
    }

    @Override
    public <T extends GCLogRecord> void processRecord(GCLogInfo gcLogInfo, T record) {
    }
}
