/*
 * Builds a read-only table from the log records of one record class, with the records optionally
 * filtered. It takes its settings from a TableDescription annotation. Column 0 always holds the
 * record's log timestamp. The other columns come from a GCLAInfoDescriptionProvider, and each
 * row's values are computed once and then kept in a cache tied to the log's lifetime.
 */
package gcla.tables;

import gcla.model.GCLAInfoDescriptionProvider;
import gcla.model.GCLog;
import gcla.util.Cache;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class TableDefinitionImpl implements TableDefinition {
    final private String name;
    final private GCLARecordList<GCLogRecord> data;
    final private GCLAInfoDescriptionProvider provider;
    final private Cache<Integer,Object[]> cache;
    final private int id;

    TableDefinitionImpl(GCLog gcLog, TableDescription description) {
        name = description.title();
        // String.hashCode is fixed by the Java specification, so the ID stays the same between
        // runs for a given title; two tables with the same title share an ID.
        id = name.hashCode();
        Class klass = description.source();
        String filterMethodName = description.filter();
        Method filterMethod = null;
        if (filterMethodName != null && !filterMethodName.isEmpty()) {
            try {
                // The filter must be a public method with no parameters on the source class; if it
                // is absent, the error is logged and filterMethod stays null, so every record of
                // the class is included.
                filterMethod = klass.getMethod(filterMethodName);
            } catch (NoSuchMethodException | SecurityException ex) {
                Logger.getLogger(TableDefinitionImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        data = gcLog.getData(klass, null, null, filterMethod, null);
        provider = new GCLAInfoDescriptionProvider(data);
        // The cache is registered with the log so that it is torn down together with it.
        cache = gcLog.registerDestroyable(Cache.<Integer,Object[]>create("TableDefinition: " + name));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column indexes are shifted by one: column 0 is the timestamp, and column c reads element
        // c-1 of the provider's values.
        if (columnIndex == 0) {
            return data.get(rowIndex).getLogTimestamp();
        } else {
            // A cache miss computes all of the row's values at once, so later reads of other
            // columns in the same row hit the cache.
            Object[] row = cache.get(rowIndex);
            if (row != null) {
                return row[columnIndex-1];
            } else {
                GCLogRecord record = data.get(rowIndex);
                Object[] values = provider.getValues(record);
                cache.put(rowIndex, values);
                return values[columnIndex-1];
            }
        }
    }

    @Override
    public GCLogRecord getInfo(int rowIndex) {
        return data.get(rowIndex);
    }

    @Override
    public int getColumnCount() {
        return provider.getFieldsCount() + 1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return provider.getName(columnIndex);
    }

    @Override
    public String getColumnTooltip(int column) {
        return provider.getTooltip(column);
    }

    @Override
    public Class<?> getColumnType(int column) {
        // The type is taken from the first record, so this needs at least one row; hasData reports
        // whether there is one.
        GCLogRecord record = data.get(0);
        return provider.getFieldType(record, column);
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getClosestRow(Timestamp timestamp) {
        // Does a linear scan that returns the first row whose timestamp is at or after the given
        // one. For example, with rows at 1, 3 and 5, asking for 4 returns 2, and asking for 6
        // returns the row count.
        int idx = 0;
        for (GCLogRecord record : data) {
            if (record.getLogTimestamp().compareTo(timestamp) >= 0) {
                break;
            }
            idx++;
        }
        return idx;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public boolean hasData() {
        return !data.isEmpty();
    }
}
