/*
 * Defines what a table view needs from a table of log records. It covers row and column counts,
 * per-cell values, column names, tooltips and types, the record behind a row, a row lookup by
 * timestamp, and a stable numeric ID.
 */
package gcla.tables;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;

/**
 * Definitions of table content
 */
public interface TableDefinition {
    /**
     * Unique name of this table
     * @return The name of this table
     */
    public String getName();

    GCLogRecord getInfo(int rowIndex);

    /**
     * Gives the index of the row nearest to the given timestamp, for jumping to a point in time.
     */
    int getClosestRow(Timestamp timestamp);

    String getColumnTooltip(int column);

    Class<?> getColumnType(int column);
    
    /**
     * Give the unique ID of this table. The value will persist between multiple
     * runs of the application so it is suitable to use as the key when storing
     * persistent information about fields.
     * 
     * @return The unique ID of this table
     */
    int getID();

    int getRowCount();
    int getColumnCount();
    Object getValueAt(int rowIndex, int columnIndex);
    String getColumnName(int columnIndex);
    boolean hasData();
}
