/*
 * Base for aggregators that hold a fixed Aggregation and reduce one record, read through a
 * GCLogDataConverter, to a single Double.
 */
package gclog.parser.spi;

import gclog.model.api.Aggregation;
import gclog.model.spi.GCLogRecord;

public abstract class GCLogDataAggregator {

    private final Aggregation aggregation;

    protected GCLogDataAggregator(Aggregation aggregation) {
        this.aggregation = aggregation;
    }

    public final Aggregation getAggregation() {
        return aggregation;
    }

    public abstract Double aggregate(GCLogRecord rec, GCLogDataConverter rec_conv);

}
