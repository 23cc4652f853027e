/*
 * Checks that graphs defined in a custom.json reach the "Application Queues" category in two ways:
 * from a custom.json copied into the config dir, and from a CUSTOM_JSON line added at the top of
 * the log while no config file exists. customSeries loads a log through GCLog.loadFrom and wraps
 * it in a PlotDataProvider. It then flattens every series in that category into a "title/label"
 * key that maps to the converter's value for each of the series' records. withConfigCustomJson
 * keeps the config file only for the length of one load.
 */
package gcla.impl.custom;

import gcla.api.GCLAConfig;
import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gclog.model.spi.GCLogRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * Graphs from custom.json as the program joins them: the config dir's custom.json or a CUSTOM_JSON
 * log line, the log parsed by GCLog, the definitions made by the registered providers.
 */
class CustomGraphsTest {

    /**
     * JUnit makes a fresh directory for each test, so the log with the added line is written there
     * and the sample resource is left unchanged.
     */
    @TempDir
    Path dir;

    private static Path resource(String name) throws Exception {
        // Paths.get on the resource URI needs the test resources to lie on disk as files, not
        // inside a jar.
        return Paths.get(CustomGraphsTest.class.getResource("/custom/" + name).toURI());
    }

    // "graph/series" -> values of the series in the custom graphs' category
    private static Map<String, List<Double>> customSeries(Path log) throws Exception {
        PlotDataProvider plots = new PlotDataProvider(GCLog.loadFrom(List.of(GCLogFile.get(log)), null));
        // A TreeMap keeps the keys sorted; a second series with the same title and label would
        // overwrite the first.
        Map<String, List<Double>> result = new TreeMap<>();
        for (int i = 0; i < plots.getGraphsCount(); i++) {
            GraphDefinition gd = plots.getGraphDefinition(i);
            if ("Application Queues".equals(gd.getCategoryName())) {
                for (DataSeries ds : gd.getGraphData()) {
                    List<Double> values = new ArrayList<>();
                    for (GCLogRecord record : ds.getData()) {
                        // The converter turns each record into the plotted value, so each list
                        // holds the y-values in the series' record order.
                        values.add(ds.getConverter().getValue(record));
                    }
                    result.put(gd.getTitle() + "/" + ds.getLabel(), values);
                }
            }
        }
        return result;
    }

    private static Map<String, List<Double>> withConfigCustomJson() throws Exception {
        Path config = GCLAConfig.getConfigDir().resolve("custom.json");
        Files.createDirectories(config.getParent());
        // Files.copy without REPLACE_EXISTING throws if a custom.json is already there, so the
        // test fails rather than overwriting that file.
        Files.copy(resource("custom.json"), config);
        try {
            return customSeries(resource("gc-custom-graphs.log"));
        } finally {
            // Deleted even when the load throws, so a later load in the same JVM does not pick up
            // this definition.
            Files.delete(config);
        }
    }

    @Test
    void configDirGraphsOverCustomAndBuiltInRecordFields() throws Exception {
        Map<String, List<Double>> series = withConfigCustomJson();
        assertEquals(List.of(12d, 148d), series.get("Queue Depth/Depth"));
        assertEquals(List.of(0.0008, 0.0064), series.get("Queue Wait/Wait"));
        assertEquals(List.of(4432d, 4502d), series.get("VMA Count/VMAs"));
        // Backlogged Depth holds only the second of the two depth samples, 148, while Depth holds
        // both 12 and 148.
        assertEquals(List.of(148d), series.get("Queue Depth/Backlogged Depth"));
    }

    @Test
    void customJsonLogLineWorksWithoutConfigFile() throws Exception {
        // the location as a file: URI and as a plain path
        for (Object location : new Object[]{resource("custom.json").toUri(), resource("custom.json")}) {
            List<String> lines = new ArrayList<>(Files.readAllLines(resource("gc-custom-graphs.log")));
            // Index 0 puts the CUSTOM_JSON line before every line of the sample. The URI prints as
            // a file: URI and the Path prints as a plain path.
            lines.add(0, "[2023-11-14T10:00:00.100+0000][0.100s] [CUSTOM_JSON : location: " + location + "]");
            Path log = Files.write(dir.resolve("gc.log"), lines);
            Map<String, List<Double>> series = customSeries(log);
            // The message names the form of the location that failed.
            assertEquals(List.of(12d, 148d), series.get("Queue Depth/Depth"), location.toString());
            assertEquals(List.of(4432d, 4502d), series.get("VMA Count/VMAs"), location.toString());
        }
    }
}
