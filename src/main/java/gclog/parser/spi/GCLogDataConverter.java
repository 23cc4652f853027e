/*
 * Reads a numeric value from a record, reports its units, and formats the value as text of a given
 * width.
 */
package gclog.parser.spi;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;

public interface GCLogDataConverter {

    public Double getValue(GCLogRecord rec);

    public GCLogUnits getValueUnits();

    public String getValueAsText(GCLogRecord rec, int width);

}
