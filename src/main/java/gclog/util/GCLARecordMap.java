/*
 * Maps each record class to its record list, which is used while collecting records and when
 * handing out filtered copies. getOrCreateRecordList lazily adds an unaggregated list for a class.
 * getRecords returns the stored list unchanged when there is nothing to filter or convert.
 * Otherwise it copies the records that pass every filter into a new list built with the given
 * aggregator and converter, so aggregated values are computed during the copy.
 */
package gclog.util;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataAggregator;
import gclog.parser.spi.GCLogDataConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps record lists by record class */
public final class GCLARecordMap
        extends HashMap<Class<? extends GCLogRecord>, GCLARecordList<? extends GCLogRecord>> {

    private static final long serialVersionUID = 0;

    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord> GCLARecordList<T> getOrCreateRecordList(Class<T> klass) {
        // The unchecked cast relies on each class key mapping to a list of that same class.
        GCLARecordList<T> result = (GCLARecordList<T>) get(klass);
        if (result == null) {
            result = new GCLARecordList<T>(null, null);
            put(klass, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord> GCLARecordList<T> getRecords(
            Class<? extends GCLogRecord> klass,
            GCLogDataAggregator aggregator,
            GCLogDataConverter converter,
            Method filterMethod,
            Map<Field, String> fieldFilters) {
        GCLARecordList<T> records = (GCLARecordList<T>) get(klass);
        if (records == null) {
            // An unknown class gets the shared immutable empty list.
            return GCLARecordList.emptyList();
        }
        // An aggregator on its own does not trigger a copy, so the returned list keeps whatever
        // aggregator it was stored with.
        if (converter == null
                && filterMethod == null
                && (fieldFilters == null || fieldFilters.isEmpty())) {
            return records;
        }
        // we need to filter something ...
        GCLARecordList<T> filteredRecords = new GCLARecordList<T>(aggregator, converter);
        recordLoop:
        for (T record : records) {
            if (filterMethod != null) {
                try {
                    // The filter method is called with no arguments on each record and must return
                    // a Boolean. A reflective failure logs the error and drops the record.
                    if (!(Boolean) filterMethod.invoke(record)) {
                        continue;
                    }
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                }
            }
            if (fieldFilters != null) {
                // Every field filter must match: the field's toString must contain the filter
                // text. For example, "Full" matches "Full GC", and a null field value rejects the
                // record.
                for (Map.Entry<Field, String> fieldFilter : fieldFilters.entrySet()) {
                    Field filterField = fieldFilter.getKey();
                    String filterValue = fieldFilter.getValue();
                    try {
                        Object value = filterField.get(record);
                        if (value == null || !value.toString().contains(filterValue)) {
                            continue recordLoop;
                        }
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                        continue recordLoop;
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(GCLARecordMap.class.getName()).log(Level.SEVERE, null, ex);
                        continue recordLoop;
                    }
                }
            }
            // Records for which the converter yields no value are dropped, so the aggregator never
            // receives them.
            if (converter != null && converter.getValue(record) == null) {
                continue;
            }
            // add also computes the record's aggregated value when an aggregator was given.
            filteredRecords.add(record);
        }
        return filteredRecords;
    }
}
