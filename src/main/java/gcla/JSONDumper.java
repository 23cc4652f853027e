/*
 * Writes every graph's data series as a separate JSON file in a directory. The static `dump`
 * creates the directory and hands off to an instance that loops over the graphs of the
 * `PlotDataProvider`. Each file is named after the graph's default save-as name with ".json"
 * added, and a failure on one graph is logged without stopping the rest. `dumpJSON` formats each
 * record, taking the elapsed-time unit and the absolute timestamp format from the
 * `DisplayTimeModel` found in `GCLAContext`.
 */
package gcla;

import gcla.graphs.DataSeries;
import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDefinition;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.api.PlotDataProvider;

import gclog.model.spi.GCLogRecord;
import gclog.parser.spi.GCLogDataConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JSONDumper {

    private final PlotDataProvider plotDataProvider;

    private JSONDumper(PlotDataProvider plotDataProvider) {
        this.plotDataProvider = plotDataProvider;
    }

    /**
     * Only a failure to create the directory reaches the caller; errors writing individual files
     * are handled inside the loop.
     */
    static void dump(PlotDataProvider plotDataProvider, final String dirName) throws IOException {

        File dir = new File(dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dirName);
        }
        JSONDumper dumper = new JSONDumper(plotDataProvider);
        dumper.dump(dir);
    }

    private void dump(File dir) {
        // One dot is printed per graph as progress, then " done" after the last one.
        System.out.print("Writing JSON files to: " + dir + " ");
        int count = plotDataProvider.getGraphsCount();
        for (int i = 0; i < count; i++) {
            try {
                System.out.print(".");
                GraphDefinition gd = plotDataProvider.getGraphDefinition(i);
                String fileName = gd.getDefaultSaveAsFileName() + ".json";
                try (PrintWriter out = new PrintWriter(new File(dir, fileName), Charset.defaultCharset().name())) {
                    dumpJSON(gd, out);
                }
            } catch (IOException ex) {
                // The error is logged under `Main`'s logger, and the loop moves on to the next
                // graph.
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println(" done");
    }

    private void dumpJSON(final GraphDefinition gd, final PrintWriter out) {
        // A `DisplayTimeModel` must be available from `GCLAContext` before dumping, because it
        // supplies both the unit choice and the timestamp formatting.
        DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        DisplayTimeModel.Units units = dtm.getUnits();
        TimeUnit timeUnits;
        // Only MINUTES and HOURS are kept; every other unit, such as AUTO or ABSOLUTE, falls back
        // to seconds, so "e" is always a plain number. For example, AUTO writes
        // "elapsed_time_units": "seconds".
        switch (units) {
            case MINUTES:
            case HOURS:
                timeUnits = units.toTimeUnit();
                break;
            default:
                timeUnits = TimeUnit.SECONDS;
                break;
        }

        out.println("{");
        out.println("  \"graph\": {");
        out.println("    \"category\": \"" + gd.getCategoryName() + "\",");
        out.println("    \"name\": \"" + gd.getTitle() + "\",");
        out.println("    \"elapsed_time_units\": \"" + timeUnits.name().toLowerCase() + "\",");
        out.println("    \"series\": [");
        List<DataSeries> graphData = gd.getGraphData();
        boolean first_series = true;
        for (DataSeries ser : graphData) {
            // Separators are written as ",\n" before every series except the first; records use
            // the same scheme, which keeps the output valid JSON.
            if (!first_series) {
                out.println(",");
            } else {
                first_series = false;
            }
            // The label converter belongs to the graph, so every series of a graph shares it.
            GCLogRecordLabelConverter labelConverter = gd.getLabelConverter();
            GCLogDataConverter converter = ser.getConverter();

            out.println("      {");
            out.println("        \"name\": \"" + ser.getLabel() + "\",");
            out.println("        \"units\": \"" + converter.getValueUnits() + "\",");
            out.println("        \"data\": [");
            boolean first_record = true;
            for (GCLogRecord record : ser.getData()) {
                if (!first_record) {
                    out.println(",");
                } else {
                    first_record = false;
                }

                // "t" is always an absolute ISO zoned timestamp, whatever unit is chosen, while
                // "e" is elapsed time in `timeUnits`.
                String timestamp = dtm.convertToString(DisplayTimeModel.Units.ABSOLUTE,
                        record.getEventTimestamp(), DisplayTimeModel.TimeFormat.ISO_ZONED_DATE_TIME);
                double elapsed = record.getEventTimestamp(timeUnits);
                Double value = converter.getValue(record);
                // The "l" label field is added only when the graph has a label converter; each
                // label is built from the same value written as "v".
                if (labelConverter == null) {
                    // Both numbers use six decimal places; for example, an elapsed time of 1.5
                    // prints as 1.500000.
                    out.printf("          {\"t\": \"%s\", \"e\": %.6f, \"v\": %.6f}",
                            timestamp, elapsed, value);
                } else {
                    out.printf("          {\"t\": \"%s\", \"e\": %.6f, \"v\": %.6f, \"l\": \"%s\"}",
                            timestamp, elapsed, value, labelConverter.convert(value));
                }
            }
            // Ends the last record's line, because records are written with `printf` and no
            // newline.
            out.println("");
            out.println("        ]");
            out.print("      }");
        }
        out.println("");
        out.println("    ]");
        out.println("  }");
        out.println("}");
    }
}
