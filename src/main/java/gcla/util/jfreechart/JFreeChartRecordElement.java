/*
 * Represents a selected chart point, identified by its graph definition, series index and item
 * index, and wraps the GC log record behind that point. It supplies a one-line text form. It also
 * supplies HTML for an info panel showing the record's log line with the charted field in bold,
 * plus tooltips that explain the markers added to it. The field behind a series is obtained
 * through GraphsDefinitionProviderAccessor, which the graphs provider registers once. Each element
 * carries a JFreeChartElementSelectionController for its graph, so the selection can step to
 * neighbouring items.
 */
package gcla.util.jfreechart;

import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;
import gcla.model.spi.InfoPanelContentProvider;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.Timestamp;
import gclog.parser.spi.GCLogDataConverter;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.StringTokenizer;

public final class JFreeChartRecordElement extends GCLogRecordElement {

    /**
     * The number of items in the series; navigation uses it to clamp the index to the range
     * 0..totalItems-1.
     */
    final public int totalItems;
    final public int itemIndex;
    final public int seriesIndex;
    final public GraphDefinition graphDefinition;
    

    JFreeChartRecordElement(GraphDefinition graphDefinition, int seriesIndex, int itemIndex, int totalItems) {
        // The record is looked up by series and item index, so both must be valid for the graph
        // definition.
        super(graphDefinition.getRecord(seriesIndex, itemIndex));
        this.graphDefinition = graphDefinition;
        this.seriesIndex = seriesIndex;
        this.itemIndex = itemIndex;
        this.totalItems = totalItems;
        // Registers a controller bound to this element's graph definition, so navigation from this
        // element stays within the same graph.
        ic.add(JFreeChartElementSelectionController.get(graphDefinition));
    }

    @Override
    public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
        // The field from which this series takes its values; getAsHtml uses it to decide which
        // tokens of the log line to highlight.
        Field fld = GraphsDefinitionProviderAccessor.getInstance().getField(graphDefinition, seriesIndex);
        return new InfoPanelContentImpl(fld);
    }
    
    public String getAsText() {
        DataSeries series = graphDefinition.getGraphData().get(seriesIndex);
        Timestamp eventTimestamp = record.getEventTimestamp();
        DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        GCLogDataConverter converter = series.getConverter();
        final StringBuilder text = new StringBuilder();
        text.append(series.getLabel()).append(": [");
        // Builds text of the form label: [zoned timestamp; value], with the value formatted by the
        // series converter.
        text.append(dtm.convertToString(eventTimestamp, DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME)).append("; ");
        text.append(converter.getValueAsText(record, 4)).append("]");
        return text.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JFreeChartRecordElement) {
            JFreeChartRecordElement that = (JFreeChartRecordElement) obj;
            // Two elements are equal when their series index, item index and graph definition ID
            // agree; totalItems plays no part.
            return this.seriesIndex == that.seriesIndex && this.itemIndex == that.itemIndex && this.graphDefinition.getID() == that.graphDefinition.getID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + this.itemIndex;
        hash = 79 * hash + this.seriesIndex;
        hash = 79 * hash + Objects.hashCode(this.graphDefinition);
        return hash;
    }

    private class InfoPanelContentImpl implements InfoPanelContentProvider.InfoPanelContent {
        
        /**
         * Appended after a token whose field the charted value is derived from; getTooltipAtChar
         * looks for this marker and strips it.
         */
        private static final String DEPENDENT_FIELD = "*";
        /**
         * Opens a wrapper around the highlighted token when the series has an aggregated value;
         * the wrapper is closed with ")".
         */
        private static final String AGGREGATION_FIELD = "ƒ(";
        
        private final Field fld;

        public InfoPanelContentImpl(Field fld) {
            this.fld = fld;
        }

        @Override
        public String getAsHtml() {
            GCLog gcLog = GCLAContext.lookup(GCLog.class);
            // Returns empty HTML when the log has no line for the record's line number.
            CharSequence cs = gcLog.getLine(record.getLogLineNumber());
            if (cs == null) {
                return "";
            }
            String line = cs.toString().trim();
            int p1, word_idx = 1;
            // Finds where the bracketed payload starts: first at the first ": ", then at a second
            // ": " if the first is not followed by '['. word_idx counts the leading words so that
            // field lookups line up. For example, in "1.5: [GC 10K]" p1 is 3 and '[' follows, so
            // word_idx stays 1 and the copied prefix is "1.5: [".
            p1 = line.indexOf(": ");
            if (p1 < 0) {
                return line;
            }
            if (line.charAt(p1 + 2) != '[') {
                p1 = line.indexOf(": ", p1 + 2);
                word_idx++;
            }
            if (p1 < 0 || line.charAt(p1 + 2) != '[') {
                // Fallback for lines with no ": [": the payload starts after the first "] [", and
                // word_idx becomes the word count before that point plus one.
                p1 = line.indexOf("] [");
                if (p1 < 0) {
                    return line;
                }
                word_idx = Utilities.countWords(cs.subSequence(0, p1)) + 1;
            }
            StringBuilder sb = new StringBuilder(line.substring(0, p1 + 3));
            int p2 = p1 + 3;
            // Adding a space before each colon splits name:value pairs into separate tokens, so
            // each gets its own field lookup. Each token is then found in the original line from
            // p2 onward, so the exact whitespace between tokens is copied through.
            StringTokenizer st = new StringTokenizer(line.substring(p2).replaceAll(":", " :"), " ");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                p1 = line.indexOf(token, p2);
                sb.append(line.substring(p2, p1));
                // word_idx advances once per token, whether or not a description is found.
                GCLogLineInfoProvider.GCLogFieldDescription fd = GCLogLineInfoProvider.getFieldDescription(line, word_idx++);
                if (fd == null || fd.getFieldHeaderMarker() == null) {
                    sb.append(token);
                } else {
                    // A token whose field the series field depends on is bolded and followed by
                    // the dependent marker. The series field itself is only bolded. Either one is
                    // wrapped in the aggregation marker when the series has an aggregated value at
                    // index 0.
                    if (record.isFieldDependsOn(fld, fd.getField())) {
                        Double value = graphDefinition.getGraphData().get(seriesIndex).getData().getAggregatedValue(0);
                        if (value != null) sb.append(AGGREGATION_FIELD);
                        sb.append("<b>").append(token).append("</b>");
                        if (value != null) sb.append(")");
                        sb.append(DEPENDENT_FIELD);
                    } else if (fld.equals(fd.getField())) {
                        Double value = graphDefinition.getGraphData().get(seriesIndex).getData().getAggregatedValue(0);
                        if (value != null) sb.append(AGGREGATION_FIELD);
                        sb.append("<b>").append(token).append("</b>");
                        if (value != null) sb.append(")");
                    } else {
                        sb.append(token);
                    }
                }
                p2 = p1 + token.length();
            }
            return sb.toString();
        }

        @Override
        public String getTooltipAtChar(String plain, int idx) {
            // Tooltips are looked up in the marked plain text, so any markers found there are
            // stripped and replaced by an explanatory note.
            String tooltip = GCLogLineInfoProvider.getFieldDescriptionStringAtChar(plain, idx);
            if (tooltip != null && tooltip.contains(DEPENDENT_FIELD)) {
                tooltip = stripMarkup(tooltip, DEPENDENT_FIELD)+"<br><font color='gray'><i>The selected value on the chart is derived from this field</i></font>";
            }
            if (tooltip != null && tooltip.contains(AGGREGATION_FIELD)) {
                tooltip = stripMarkup(tooltip, AGGREGATION_FIELD)+"<br><font color='gray'><i>This field was used for the aggregation</i></font>";
            }
            return tooltip;
        }
        
        private String stripMarkup(String tooltip, String markup) {
            switch (markup) {
                case AGGREGATION_FIELD: {
                    // Removes the marker and the first ')' after it, keeping the text in between:
                    // "ƒ(12K)" becomes "12K". Both callers check that the marker is present before
                    // calling this.
                    int idx1 = tooltip.indexOf(AGGREGATION_FIELD);
                    int idx2 = tooltip.indexOf(')', idx1);
                    StringBuilder sb = new StringBuilder();
                    sb.append(tooltip.substring(0, idx1));
                    sb.append(tooltip.substring(idx1+AGGREGATION_FIELD.length(), idx2));
                    sb.append(tooltip.substring(idx2+1));
                    return sb.toString();
                } 
                // Removes every occurrence of the marker.
                case DEPENDENT_FIELD: return tooltip.replace(DEPENDENT_FIELD, "");
            } 
            return tooltip;
        }        
    }        
    
    /**
     * A one-time registry through which this package asks the graphs provider for the Field of a
     * series, using the abstract getField method. INSTANCE is volatile, so a value set on one
     * thread is visible to readers on other threads.
     */
    public static abstract class GraphsDefinitionProviderAccessor {

        private static volatile GraphsDefinitionProviderAccessor INSTANCE;

        private static GraphsDefinitionProviderAccessor getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
             
            // Loading the provider class is expected to register the accessor
            try {
                // A failed class load is ignored here; the null check that follows raises the
                // error instead.
                Class.forName(GraphsDefinitionProvider.class.getName());
            } catch (ClassNotFoundException ex) {
            }
            if (INSTANCE != null) {
                return INSTANCE;
            }
            throw new IllegalStateException("Accessor not set");

        }
        
        /**
         * May be called only once, with a non-null accessor; passing null or calling a second time
         * throws.
         */
        public static void setInstance(GraphsDefinitionProviderAccessor instance) {
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;
        }
        
        protected abstract Field getField(GraphDefinition graphDefinition, final int seriesIndex);
    }        
}
