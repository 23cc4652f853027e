/*
 * Holds one plotted series: its label, its color, its records and the converter used to read
 * values from those records. It also has a replaceable soft reference slot that callers can use to
 * attach their own data.
 */
package gcla.graphs;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.lang.ref.SoftReference;

/**
 * This object stores data series or statistical metrics
 *
 */
public final class DataSeries {

    private final String label;
    private final Color color;
    private final GCLARecordList<GCLogRecord> data;

    private final GCLogDataConverter converter;

    /**
     * Starts as null; the referent can also be cleared by the garbage collector under memory
     * pressure, so readers must handle both cases.
     */
    private SoftReference<? extends Object> objRef = null;

    DataSeries (String label, Color color, GCLARecordList<GCLogRecord> data, GCLogDataConverter converter) {
        this.label = label;
        this.color = color;
        this.data = GCLARecordList.unmodifiableList(data);
        this.converter = converter;
    }

    public String getLabel() {
        return label;
    }

    public GCLARecordList<GCLogRecord> getData() {
        return data;
    }

    public GCLogDataConverter getConverter() {
        return converter;
    }

    public Color getColor() {
        return color;
    }

    public void setUserObjectRef(SoftReference<? extends Object> objRef) {
        this.objRef = objRef;
    }
    public SoftReference<? extends Object> getUserObjectRef(){
        return this.objRef;
    }

    /**
     * Callback that maps one boxed Double value to another.
     */
    public interface SeriesValuesAggregator {
        public Double process(Double data);
    }

}
