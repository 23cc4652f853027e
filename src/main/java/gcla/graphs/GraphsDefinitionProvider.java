/*
 * Builds chart definitions from the GraphsDescription annotations on a concrete subclass.
 * getGraphsDefinition reads each annotation, and createDefinitions expands it into plain graphs
 * plus one graph per distinct field value. createDefinition turns each GraphSeries into one or
 * more DataSeries: it looks up the record field by reflection, builds a unit converter, filters
 * and an optional aggregator, then asks GCLog for the matching records. The inner converter,
 * tooltip and aggregator classes carry per-series behavior into chart rendering. A static
 * initializer registers a FieldAccessor so chart elements can map a series back to the field it
 * reads.
 */
package gcla.graphs;

import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.ui.ColorPalette;
import gcla.util.Utilities;
import gcla.util.jfreechart.JFreeChartRecordElement;

import gclog.model.api.Aggregation;
import gclog.model.api.GCLogRecordInfoProvider;
import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataAggregator;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GraphsDefinitionProvider {

    static {
        // Runs once, when the class is initialized, so the accessor is available before any chart
        // element asks which field lies behind a series.
        JFreeChartRecordElement.GraphsDefinitionProviderAccessor.setInstance(new FieldAccessor());
    }

    /**
     * Gathers definitions from every GraphsDescription annotation on the runtime class, in the
     * order getAnnotations returns them; a class with no such annotation yields an empty list.
     */
    public Collection<? extends GraphDefinition> getGraphsDefinition(final GCLog gcLog) {
        final List<GraphDefinition> result = new LinkedList<>();

        for (Annotation description : this.getClass().getAnnotations()) {
            if (description instanceof GraphsDescription) {
                result.addAll(this.createDefinitions(gcLog, (GraphsDescription) description));
            }
        }

        return result;
    }

    /**
     * Every graph from one annotation shares a single GraphCategory. Plain graphs are added first,
     * then each distinct graph is expanded once per value.
     */
    protected List<GraphDefinition> createDefinitions(GCLog gcLog, GraphsDescription description) {
        List<GraphDefinition> result = new ArrayList<>();
        GraphCategory category = new GraphCategory(description);

        for (GraphDescription descr : description.graphs()) {
            result.add(this.createDefinition(gcLog, category, descr, null, null));
        }
        for (final DistinctGraphDescription descr : description.distinct_graphs()) {
            try {
                // Values are collected from the whole log with no converter, filter method or
                // field filters, then sorted as strings, so "10" comes before "2".
                String valuesArray[] = this.getDistinctValues(gcLog, descr.source(), descr.distinct_field(), null, null, null);
                for (String dv : valuesArray) {
                    // Delegates every attribute to descr except the title, where "{dv}" is
                    // replaced, e.g. "Heap {dv}" with dv "old" gives "Heap old".
                    GraphDescription graphDescription = new GraphDescription() {
                        @Override
                        public Class<? extends Annotation> annotationType() {
                            return descr.annotationType();
                        }

                        @Override
                        public int position() {
                            return descr.position();
                        }

                        @Override
                        public String title() {
                            return descr.title().replace("{dv}", dv);
                        }

                        @Override
                        public GraphSeries[] series() {
                            return descr.series();
                        }

                        @Override
                        public String xlabel() {
                            return descr.xlabel();
                        }

                        @Override
                        public String ylabel() {
                            return descr.ylabel();
                        }

                        @Override
                        public Class<? extends GCLogRecordLabelConverter> labelconverter() {
                            return descr.labelconverter();
                        }
                    };
                    // The distinct field and value are passed down as a field filter, so every
                    // series in this graph only sees records that hold this value.
                    result.add(this.createDefinition(gcLog, category, graphDescription, descr.distinct_field(), dv));
                }
            } catch (NoSuchFieldException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return result;
    }

    /**
     * Each series is resolved through Class.getField, so the named field must be public on the
     * record class or a superclass.
     */
    private GraphDefinition createDefinition(GCLog gcLog, GraphCategory category, GraphDescription descr, String filter_field, String filter_value) throws NumberFormatException, SecurityException {
        GraphSeries[] series = descr.series();
        List<DataSeries> graphData = new ArrayList<>(series.length);
        // A fresh palette iterator per graph, so automatic colors restart from the first palette
        // color in each graph.
        Iterator<Color> colorIterator = ColorPalette.iterator();

        for (GraphSeries ser : series) {
            Class<? extends GCLogRecord> klass = ser.source();
            String fieldName = ser.field();
            try {
                Field fld = klass.getField(fieldName);
                GCLogUnits sourceUnits = GCLogRecordInfoProvider.getFieldUnits(fld);
                GCLogUnits targetUnits = ser.inUnits();
                GCLogDataConverter converter = new GCLogDataConverterImpl(fld, ser, sourceUnits, targetUnits);
                Map<Field, String> fieldFilters = new HashMap<>();
                // The graph-level filter exists only for distinct graphs; filters are keyed by
                // Field, so a series filter on the same field, added next, replaces it.
                if (filter_value != null && !filter_value.isEmpty()) {
                    fieldFilters.put(klass.getField(filter_field), filter_value);
                }
                String seriesFilterField = ser.filter_field();
                String seriesFilterValue = ser.filter_value();
                if (!seriesFilterField.isEmpty()) {
                    fieldFilters.put(klass.getField(seriesFilterField), seriesFilterValue);
                }

                String filterMethodName = ser.filter();
                // The filter must be a public no-argument method of the record class; if it is not
                // found, the catch below drops only this series.
                Method filterMethod = filterMethodName.isEmpty() ? null : klass.getMethod(filterMethodName);
                String distinctFldName = ser.distinct_field();

                String color = ser.color();
                // Color.decode accepts forms such as "#FF0000" or "0xFF0000"; without a color, the
                // next palette color is used.
                Color definedColor = color != null && !color.isEmpty() ? Color.decode(color) : null;
                Color seriesColor = definedColor == null ? colorIterator.next() : definedColor;
                // A series with a distinct field splits into one DataSeries per value, each with
                // its own copy of the filters plus that value.
                if (!distinctFldName.isEmpty()) {
                    String label = ser.label();
                    String valuesArray[] = this.getDistinctValues(gcLog, klass, distinctFldName, null, filterMethod, fieldFilters);
                    assert seriesColor != null;
                    for (String dv : valuesArray) {
                        Map<Field, String> fieldFiltersDV = new HashMap<>(fieldFilters);
                        fieldFiltersDV.put(klass.getField(distinctFldName), dv);
                        // getAggregator is called per value, so each split series gets its own
                        // aggregator and running totals are not shared between series.
                        GCLARecordList<GCLogRecord> data = gcLog.getData(klass, this.getAggregator(ser), converter, filterMethod, fieldFiltersDV);
                        // The label gets the same "{dv}" substitution as graph titles.
                        graphData.add(new DataSeries(label.replace("{dv}", dv), seriesColor, data, converter));
                        // Without an explicit color, each split series takes the next palette
                        // color; with one, the first uses it exactly and each later one is one
                        // brighter() step lighter than the last.
                        seriesColor = definedColor == null ? colorIterator.next() : seriesColor.brighter();
                    }
                } else {
                    GCLARecordList<GCLogRecord> data = gcLog.getData(klass, this.getAggregator(ser), converter, filterMethod, fieldFilters);
                    graphData.add(new DataSeries(ser.label(), seriesColor, data, converter));
                }
            } catch (NoSuchFieldException | NoSuchMethodException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        GCLogRecordLabelConverter labelConverter = null;
        // Either default marker class means no custom converter, so labelConverter stays null; it
        // also stays null if instantiation fails.
        if (descr.labelconverter() != GraphDescription.DefaultLabelConverter.class
                && descr.labelconverter() != DistinctGraphDescription.DefaultLabelConverter.class) {
            try {
                labelConverter = descr.labelconverter().newInstance();
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        GraphTooltipProvider tooltipProvider = new GraphTooltipProviderImpl(graphData);
        return new GraphDefinition(category, descr, graphData, labelConverter, tooltipProvider);
    }

    /**
     * Maps the series aggregation to a new stateful aggregator. UNSPECIFIED returns null, meaning
     * raw values are used; any other constant throws InternalError.
     */
    private GCLogDataAggregator getAggregator(GraphSeries ser) throws InternalError {
        GCLogDataAggregator aggregator;

        switch (ser.aggregation()) {
            case COUNT:
                aggregator = new CountingAggregator();
                break;
            case SUM:
                aggregator = new SumAggregator();
                break;
            case UNSPECIFIED:
                aggregator = null;
                break;
            default:
                throw new InternalError("Unhandled aggregation type " + ser.aggregation());
        }
        return aggregator;
    }

    /**
     * Reads the field reflectively on each record and keeps its toString form in a set, so
     * duplicate values collapse to one.
     */
    private String[] getDistinctValues(GCLog gcLog, Class<? extends GCLogRecord> klass, String distinctFldName, GCLogDataConverter converter, Method filterMethod, Map<Field, String> fieldFilters) throws NoSuchFieldException {
        GCLARecordList<GCLogRecord> data = gcLog.getData(klass, null, converter, filterMethod, fieldFilters);
        Field distinctFld = klass.getField(distinctFldName);
        Set<String> values = new HashSet<>();

        Iterator<GCLogRecord> it = data.iterator();
        while (it.hasNext()) {
            GCLogRecord record = it.next();
            try {
                values.add(distinctFld.get(record).toString());
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(GraphsDefinitionProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Sorting gives a stable order for the generated graphs and series.
        String valuesArray[] = values.toArray(new String[0]);
        Arrays.sort(valuesArray);
        return valuesArray;
    }

    /**
     * Per-series converter: reads the record value of fld as a double and converts it from the
     * field's declared units to the series' target units. FieldAccessor also reads fld.
     */
    static class GCLogDataConverterImpl implements GCLogDataConverter {

        protected final Field fld;
        protected final GraphSeries ser;
        protected final GCLogUnits sourceUnits;
        protected final GCLogUnits targetUnits;
        private final NumberFormat valueFormat;
        private final boolean isIntegerValue;

        public GCLogDataConverterImpl(Field fld, GraphSeries ser, GCLogUnits sourceUnits, GCLogUnits targetUnits) {
            this.fld = fld;
            this.ser = ser;
            this.sourceUnits = sourceUnits;
            this.targetUnits = targetUnits;
            // Only int, long and short fields count as integers; their text keeps the format's
            // existing fraction settings.
            this.isIntegerValue = this.isIntegerType(fld);
            this.valueFormat = Utilities.getNumberFormat();
        }

        @Override
        public String getValueAsText(GCLogRecord record, int valueFractionDigits) {
            return getValueAsText(getValue(record), valueFractionDigits);
        }

        /**
         * Non-integer values always show at least three fraction digits, e.g. 1.5 with
         * valueFractionDigits 1 gives "1.500" followed by the units. This changes the settings of
         * valueFormat on each call.
         */
        public String getValueAsText(Double value, int valueFractionDigits) {
            if (!this.isIntegerValue) {
                // make sure that min 3 fracDigits are shown !
                valueFractionDigits = Math.max(3, valueFractionDigits);

                valueFormat.setMaximumFractionDigits(valueFractionDigits);
                valueFormat.setMinimumFractionDigits(valueFractionDigits);
            }
            return valueFormat.format(value) + " " + this.getValueUnits();
        }

        @Override
        public Double getValue(GCLogRecord record) {
            Double value = record.getDoubleValue(fld);
            
            // A record without a value yields null rather than a converted number.
            return value == null ? null : sourceUnits.convertTo(value, targetUnits);
        }

        @Override
        public final GCLogUnits getValueUnits() {
            // An UNSPECIFIED target means no conversion was asked for, so the source units are
            // reported.
            return targetUnits == GCLogUnits.UNSPECIFIED ? sourceUnits : targetUnits;
        }

        private boolean isIntegerType(Field fld) {
            return fld.getType() == int.class || fld.getType() == long.class || fld.getType() == short.class;
        }
    }

    /**
     * Builds the HTML tooltip for one chart item. When a different item of the same series is
     * selected, the tooltip also shows the time, value and item differences from that selection.
     */
    private static class GraphTooltipProviderImpl implements GraphTooltipProvider {

        private final List<DataSeries> graphData;
        private final static NumberFormat nf = Utilities.getNumberFormat();

        public GraphTooltipProviderImpl(List<DataSeries> graphData) {
            this.graphData = graphData;
        }

        @Override
        public String getTooltip(GraphDefinition graphDefinition, int seriesIndex, int itemIndex, int valueFractionDigits) {
            DataSeries ds = this.graphData.get(seriesIndex);
            GCLARecordList<GCLogRecord> recordsList = ds.getData();
            GCLogRecord record = recordsList.get(itemIndex);
            // The cast holds for series built by createDefinition, which always use
            // GCLogDataConverterImpl.
            GCLogDataConverterImpl c = (GCLogDataConverterImpl) ds.getConverter();
            Timestamp recordTime = record.getEventTimestamp();
            Aggregation aggregation = recordsList.getAggregation();
            // For aggregated series the running aggregate at this index is shown instead of the
            // record's own value.
            Double recordValue = aggregation == Aggregation.UNSPECIFIED ? c.getValue(record) : recordsList.getAggregatedValue(itemIndex);
            String valueUnits = c.getValueUnits().toString();
            String value;
            switch (aggregation) {
                case COUNT:
                    // A count is a plain integer, so it is shown without units.
                    value = "" + recordValue.intValue();
                    valueUnits = "";
                    break;
                case SUM:
                    value = c.getValueAsText(recordValue, valueFractionDigits);
                    break;
                case UNSPECIFIED:
                    value = c.getValueAsText(record, valueFractionDigits);
                    break;
                default:
                    throw new InternalError("Unhandled agregation");
            }
            StringBuilder sb = new StringBuilder("<html>");
            sb.append(ds.getLabel());
            if (aggregation != Aggregation.UNSPECIFIED) {
                // Aggregated series are tagged with the function name, e.g. "[ƒ(x) = SUM]"; raw GC
                // records are tagged with their type instead.
                sb.append(" <font color=#aaaaaa>[\u0192(x) = ").append(aggregation.name()).append("]</font>");
            } else if (record instanceof GCRecord) {
                sb.append(" <font color=#aaaaaa>[").append(((GCRecord) record).type).append("]</font>");
            }
            sb.append("<hr>");

            sb.append("<table cellpadding='0' border='0'>");
            DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
            DisplayTimeModel.Units units = dtm.getUnits();
            // The difference is formatted with AUTO in place of ABSOLUTE, since it is a duration
            // rather than a point in time.
            if (DisplayTimeModel.Units.ABSOLUTE == units) {
                units = DisplayTimeModel.Units.AUTO;
            }

            GCLAElement selection = GCLAElementSelectionModel.getInstance().getSelectedElement();
            JFreeChartRecordElement sel = selection instanceof JFreeChartRecordElement ? ((JFreeChartRecordElement) selection) : null;
            // Comparison applies only when the selection is in this very graph object (identity
            // check), in the same series, and on another item.
            if (sel != null && graphDefinition == sel.graphDefinition && sel.seriesIndex == seriesIndex && sel.itemIndex != itemIndex) {
                GCLogRecord selRecord = sel.getGCLogRecord();
                Timestamp selTime = selRecord.getEventTimestamp();
                // Difference in milliseconds; e.g. record at 1500 ms and selection at 1000 ms give
                // "+" and 500 ms formatted by units.fromMillis.
                long tdiff = recordTime.getInUnits(TimeUnit.MILLISECONDS) - selTime.getInUnits(TimeUnit.MILLISECONDS);
                String tsign = tdiff >= 0 ? "+" : "";
                sb.append(String.format("<tr><th>Time:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s)</td></tr>", dtm.convertToString(recordTime, DisplayTimeModel.TimeFormat.SIMPLE), tsign, units.fromMillis(tdiff, true)));
                Double selValue = aggregation != Aggregation.UNSPECIFIED ? recordsList.getAggregatedValue(sel.itemIndex) : c.getValue(selRecord);
                double vdiff = recordValue - selValue;
                String vsign = vdiff >= 0 ? "+" : "";
                // The percentage is skipped when the selected value is zero, to avoid dividing by
                // it; e.g. record 150 against selected 100 gives +50.00%.
                if (selValue != 0d) {
                    double percent = ((recordValue * 100) / selValue) - 100;
                    sb.append(String.format("<tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s %s, %s%.2f%%)</td></tr>",
                            value, vsign, c.valueFormat.format(vdiff), valueUnits, vsign, percent));
                } else {
                    sb.append(String.format("<tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td><td>(%s%s %s)</td></tr>",
                            value, vsign, c.valueFormat.format(vdiff), valueUnits));
                }
                if (GCLAConfig.isActive(GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP)) {
                    // Item numbers are shown 1-based, while the difference is taken between the
                    // raw indices.
                    int idiff = itemIndex - sel.itemIndex;
                    String isign = idiff >= 0 ? "+" : "";
                    sb.append(String.format("<tr><th style='padding: 10px 0px 0px 0px'><font color=#555555>Item#:</font></th><td align='right' style='padding: 10px 10px 0px 10px'><font color=#555555>%s</font></td><td style='padding: 10px 0px 0px 0px'><font color=#555555>(%s%s)</font></td></tr>",
                            nf.format(itemIndex + 1), isign, nf.format(idiff)));
                }
            } else {
                sb.append(String.format("<tr><th>Time:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td></tr><tr><th>Value:</th><td align='right' style='padding: 0px 10px 0px 10px'>%s</td></tr>",
                        dtm.convertToString(recordTime, DisplayTimeModel.TimeFormat.SIMPLE), value));
                if (GCLAConfig.isActive(GCLAConfig.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP)) {
                    sb.append(String.format("<tr><th style='padding: 10px 0px 0px 0px'><font color=#555555>Item#:</font></th><td style='padding: 10px 10px 0px 10px'; align='right'><font color=#555555>%s</font></td></tr>", nf.format(itemIndex + 1)));
                }
            }
            sb.append("</table>");

            return sb.toString();
        }

    }

    /**
     * Exposes the reflected field behind a series; converters of any other type yield null.
     */
    private static class FieldAccessor extends JFreeChartRecordElement.GraphsDefinitionProviderAccessor {

        @Override
        protected Field getField(GraphDefinition graphDefinition, int seriesIndex) {
            DataSeries series = graphDefinition.getGraphData().get(seriesIndex);
            GCLogDataConverter converter = series.getConverter();
            if (converter instanceof GCLogDataConverterImpl) {
                GCLogDataConverterImpl c = (GCLogDataConverterImpl) converter;
                return c.fld;
            }
            return null;
        }
    }

    /**
     * Each call returns the next count, 1, 2, 3 and so on, ignoring the record's value; the
     * counter lives in the instance, so each series needs its own aggregator.
     */
    private static class CountingAggregator extends GCLogDataAggregator {

        private final AtomicLong counter = new AtomicLong();

        public CountingAggregator() {
            super(Aggregation.COUNT);
        }

        @Override
        public Double aggregate(GCLogRecord record, GCLogDataConverter converter) {
            return (double) counter.incrementAndGet();
        }
    }

    /**
     * Keeps a running total of converted values, e.g. inputs 2.0 and 3.5 return 2.0 and then 5.5.
     */
    private static class SumAggregator extends GCLogDataAggregator {

        private double sum;

        public SumAggregator() {
            super(Aggregation.SUM);
        }

        @Override
        public Double aggregate(GCLogRecord record, GCLogDataConverter converter) {
            this.sum += converter.getValue(record);
            return this.sum;
        }
    }
}
