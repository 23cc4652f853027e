/*
 * Read access to a parsed log's header and covered time range.
 */
package gclog.parser.api;

import gclog.model.api.TimeRange;
import gclog.model.record.GCLogHeader;

public interface GCLogInfo {

    public GCLogHeader getHeader();

    public TimeRange getTimeRange();
}
