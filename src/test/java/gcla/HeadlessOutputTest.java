/*
 * Runs the headless jobs in child JVMs through MainProcess and checks the files they write. All
 * tests share one static temporary directory. dumpUnifiedLog writes html and raw from
 * gc-unified.log once before any test. htmlPageWithOnePngPerGraphWithData, rawDataOneJsonPerGraph
 * and logFromUrl read or compare against that output, while the other tests write their own
 * subdirectories. Sample logs come from the test resources under /samples.
 */
package gcla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import mjson.Json;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The headless jobs run as a user runs them: --generate-html (page, graphs.js, PNGs),
 * --image-size, --dump-raw-data, --time-units / --time-zone, a log given as a URL, and a rotated
 * series with -m yes / -m no.
 */
class HeadlessOutputTest {

    @TempDir
    static Path dir;
    private static Path log;

    /** One run writes both the HTML page and the raw data of gc-unified.log. */
    @BeforeAll
    static void dumpUnifiedLog() throws Exception {
        log = sample("gc-unified.log");
        // A single run produces both the HTML output and the raw data that several tests rely on.
        MainProcess main = MainProcess.run(dir, "--generate-html", "html", "--dump-raw-data", "raw", log.toString());
        assertEquals(0, main.exitCode, main.output);
    }

    @Test
    void htmlPageWithOnePngPerGraphWithData() throws Exception {
        Path html = dir.resolve("html");
        String page = Files.readString(html.resolve("all-graphs.html"));
        assertTrue(page.contains("<title>gc-unified.log</title>") && page.contains("<h1>gc-unified.log</h1>"), page);
        assertTrue(page.contains("<table class=\"info\">") && page.contains("<td class=\"section\""), page);
        assertTrue(page.contains(gcla.util.Version.VERSION), page);
        for (String file : new String[]{"graphs.js", "scripts.js", "style.css"}) {
            assertTrue(page.contains("\"" + file + "\"") && Files.exists(html.resolve(file)), file);
        }
        List<String> pngs = new ArrayList<>();
        // graphs.js names each graph's image in an "fname" entry; graphs without data are listed
        // as "nodata" and get no PNG.
        Matcher m = Pattern.compile("\"fname\": \"([^\"]+)\"").matcher(Files.readString(html.resolve("graphs.js")));
        while (m.find()) {
            if (!m.group(1).equals("nodata")) {
                pngs.add(m.group(1));
            }
        }
        // a distinct graph gets a PNG for each of its values
        assertTrue(pngs.contains("NUMA_Numa_Node_0_Counters.png"), pngs.toString());
        // png-files must hold exactly the named PNGs, no more and no fewer; both lists are sorted
        // so that order does not matter.
        assertEquals(pngs.stream().sorted().collect(Collectors.toList()), list(html.resolve("png-files")));
        BufferedImage image = ImageIO.read(html.resolve("png-files/GC_GC_Duration.png").toFile());
        // Without --image-size the images are 1024 by 768.
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
    }

    @Test
    void imageSize() throws Exception {
        // With -m no only gc.log.0 of the rotated series is read.
        MainProcess main = MainProcess.run(dir, "--generate-html", "small", "--image-size", "800x600",
                "-m", "no", sample("rotated/gc.log.0").toString());
        assertEquals(0, main.exitCode, main.output);
        List<String> pngs = list(dir.resolve("small/png-files"));
        assertFalse(pngs.isEmpty());
        for (String png : pngs) {
            BufferedImage image = ImageIO.read(dir.resolve("small/png-files").resolve(png).toFile());
            // Only the area is compared: 800 by 600 gives 480000, which a 600 by 800 image would
            // also pass.
            assertEquals(800 * 600, image.getWidth() * image.getHeight(), png);
        }
    }

    @Test
    void rawDataOneJsonPerGraph() throws Exception {
        Path graphs = dir.resolve("raw/graphs");
        String graphsJs = Files.readString(dir.resolve("html/graphs.js"));
        // Splitting on "fname" gives one piece more than the number of entries, for example 3
        // entries give 4 pieces. Because "nodata" entries are counted too, every graph must have a
        // JSON file, including those without data.
        assertEquals(graphsJs.split("\"fname\"").length - 1, list(graphs).size());
        for (String file : list(graphs)) {
            // Each file is read as JSON; the parsed value is not checked further.
            Json.read(Files.readString(graphs.resolve(file)));
        }
        Json point = firstPoint(graphs.resolve("GC_GC_Duration.json"));
        // t is the point's time in UTC, e its elapsed time (10:00:03.712 minus the 10:00:00 start
        // gives 3.712 s) and v its value.
        assertEquals("2023-11-14T10:00:03.712Z[UTC]", point.at("t").asString());
        assertEquals(3.712, point.at("e").asDouble(), 1e-6);
        assertEquals(0.212, point.at("v").asDouble(), 1e-6);
        assertTrue(points(graphs.resolve("NUMA_Numa_Node_0_Counters.json")) > 0);
    }

    @Test
    void timeUnitsAndTimeZone() throws Exception {
        // the same log with its header in CET: its file time zone is then not UTC
        Path cetLog = dir.resolve("gc-cet.log");
        // 11:00 CET is the same instant as 10:00 UTC, so with --time-zone utc the timestamps must
        // match those of the original log.
        Files.writeString(cetLog, Files.readString(log).replace("start time: Tue Nov 14 10:00:00 UTC 2023",
                "start time: Tue Nov 14 11:00:00 CET 2023"));
        MainProcess main = MainProcess.run(dir, "--dump-raw-data", "minutes-utc",
                "--time-units", "minutes", "--time-zone", "utc", cetLog.toString());
        assertEquals(0, main.exitCode, main.output);
        Path file = dir.resolve("minutes-utc/graphs/GC_GC_Duration.json");
        assertEquals("minutes", Json.read(Files.readString(file)).at("graph").at("elapsed_time_units").asString());
        Json point = firstPoint(file);
        assertEquals("2023-11-14T10:00:03.712Z[UTC]", point.at("t").asString());
        // With --time-units minutes the elapsed time becomes 3.712 / 60, about 0.0619.
        assertEquals(3.712 / 60, point.at("e").asDouble(), 1e-6);
    }

    @Test
    void logFromUrl() throws Exception {
        // Port 0 lets the system choose a free port; the server listens on the loopback address
        // only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves the bytes of gc-unified.log for any path with status 200 and the exact content
        // length.
        server.createContext("/", exchange -> {
            byte[] content = Files.readAllBytes(log);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gc-unified.log";
            MainProcess main = MainProcess.run(dir, "--dump-raw-data", "from-url", url);
            assertEquals(0, main.exitCode, main.output);
        } finally {
            // Stops at once without waiting for open exchanges.
            server.stop(0);
        }
        Path expected = dir.resolve("raw/graphs");
        Path actual = dir.resolve("from-url/graphs");
        // The run from the URL must produce the same file names and identical contents as the raw
        // output that dumpUnifiedLog wrote from the local file.
        assertEquals(list(expected), list(actual));
        for (String file : list(expected)) {
            assertEquals(Files.readString(expected.resolve(file)), Files.readString(actual.resolve(file)), file);
        }
    }

    @Test
    void rotatedSeriesYesAndNo() throws Exception {
        String first = sample("rotated/gc.log.0").toString();
        // With -m yes the files that follow gc.log.0 in the series are read as well.
        assertEquals(0, MainProcess.run(dir, "--dump-raw-data", "rotated-yes", "-m", "yes", first).exitCode);
        assertEquals(0, MainProcess.run(dir, "--dump-raw-data", "rotated-no", "-m", "no", first).exitCode);
        // gc.log.0 holds two GCs, gc.log.1 and gc.log.2.current one each
        assertEquals(4, points(dir.resolve("rotated-yes/graphs/GC_GC_Duration.json")));
        // With -m no only the two GCs of gc.log.0 appear.
        assertEquals(2, points(dir.resolve("rotated-no/graphs/GC_GC_Duration.json")));
    }

    private static Path sample(String name) throws Exception {
        // Converts the resource URL to a Path, which requires the samples to be plain files on the
        // test class path.
        return Paths.get(HeadlessOutputTest.class.getResource("/samples/" + name).toURI());
    }

    private static List<String> list(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so that comparisons do not depend on the order in which the directory is
            // listed.
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static Json firstPoint(Path graphJson) throws Exception {
        // The first data point of the first series in a graph's JSON file.
        return Json.read(Files.readString(graphJson)).at("graph").at("series").at(0).at("data").at(0);
    }

    /** The number of data points of all series of a graph. */
    private static int points(Path graphJson) throws Exception {
        int count = 0;
        // Sums the data points of every series, so a graph with several series, such as the NUMA
        // counters, counts them all.
        for (Json series : Json.read(Files.readString(graphJson)).at("graph").at("series").asJsonList()) {
            count += series.at("data").asJsonList().size();
        }
        return count;
    }
}
