/*
 * Checks that the summary's -XX flags take their descriptions from the flags repository named by
 * the ZVM_FLAGS_URL setting: known, ignored and unknown flags, the major-version fallback, and
 * plain text once the repository is gone.
 */
package gcla.zvmoptions;

import com.sun.net.httpserver.HttpServer;
import gcla.api.GCLAConfig;
import gcla.markup.api.HTMLMarkup;
import gcla.model.GCLog;
import gcla.model.GCLogSummary;
import gcla.util.GCLogFilesSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VMFlagsTest {
    /**
     * Marker the summary markup puts inside a flag whose description came through the fallback.
     */
    private static final String FALLBACK = "<font color='#cd6155'><sup><small>*</small></sup></font>";

    @Test
    void summaryFlagsFollowTheConfiguredRepository(@TempDir Path dir) throws Exception {
        // serves src/test/resources/flags by file name, 404 for anything else
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Maps each request path onto the flags test resources: a request for /x reads resource
        // /flags/x.
        server.createContext("/", ex -> {
            try (InputStream is = VMFlagsTest.class.getResourceAsStream("/flags" + ex.getRequestURI().getPath())) {
                // A missing resource gives a null stream, answered with 404 and length -1, which
                // HttpServer takes as no body.
                byte[] body = is == null ? null : is.readAllBytes();
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                // The response body is closed in both cases, which ends the exchange.
                try (OutputStream os = ex.getResponseBody()) {
                    if (body != null) {
                        os.write(body);
                    }
                }
            }
        });
        server.start();
        // Port 0 above let the system pick a free port; the setting points at it.
        GCLAConfig.setProperty("ZVM_FLAGS_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // Build b3, for which the repository holds an exact entry.
            List<VMFlags.VMFlagEntry> exact = summaryFlags(dir, "11.0.21-zing_23.10.0.0-b3-product");
            // AlwaysPreTouch gets the known-flag style. The other two flags are struck out, and
            // MaxGCPauseMillis keeps its value inside the strike.
            assertEquals(List.of("<font color='#0a0ae7'>-XX:+AlwaysPreTouch</font>",
                    "<font color='#d48c21'><strike>-XX:MaxGCPauseMillis</font>=50</strike>",
                    "<font color='#d48c21'><strike>-XX:+UseG1GC</font></strike>"), html(exact));
            VMFlags.VMFlag known = exact.get(0).getFlag();
            // Kind, type and doc all come from the repository entry.
            assertEquals("product bool Touches every heap page at startup", known.kind + " " + known.type + " " + known.doc);

            List<VMFlags.VMFlagEntry> fallback = summaryFlags(dir, "11.0.21-zing_23.10.0.0-b9-product");
            // Build b9 takes its description through the fallback, so the flag carries the
            // FALLBACK marker and a different doc.
            assertEquals("<font color='#0a0ae7'>-XX:+AlwaysPreTouch" + FALLBACK + "</font>", html(fallback).get(0));
            assertEquals("Pre-touches heap pages during startup", fallback.get(0).getFlag().doc);
        } finally {
            // Stopped before the third lookup so the repository can no longer be reached.
            server.stop(0);
        }
        try {
            // With the server gone, a build not asked for before comes back as plain flag text
            // without markup.
            assertEquals(List.of("-XX:+AlwaysPreTouch", "-XX:MaxGCPauseMillis=50", "-XX:+UseG1GC"),
                    html(summaryFlags(dir, "11.0.21-zing_23.10.0.0-b11-product")));
        } finally {
            // Cleared in finally so this URL does not leak into later tests.
            GCLAConfig.setProperty("ZVM_FLAGS_URL", null);
        }
    }

    /** Opens a one-header log with the release and returns the summary's flag entries once loaded. */
    private static List<VMFlags.VMFlagEntry> summaryFlags(Path dir, String release) throws Exception {
        // A two-line log: the release header, then the JVM arguments; the file is named after the
        // release, so each call gets its own file.
        Path log = Files.writeString(dir.resolve(release + ".log"), "[GCHH : Zing release: " + release + "]\n"
                + "[GCHH : jvm arguments: -Xmx1g -XX:+AlwaysPreTouch -XX:MaxGCPauseMillis=50 -XX:+UseG1GC]\n");
        GCLog gcLog = GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(log), null);
        List<VMFlags.VMFlagEntry> flags = new ArrayList<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // Only VMFlagEntry values are kept from the label and value pairs; the third callback
        // counts the latch down when processing ends.
        GCLogSummary.process(gcLog, (label, value) -> {
            if (value instanceof VMFlags.VMFlagEntry) {
                flags.add((VMFlags.VMFlagEntry) value);
            }
        }, e -> loaded.countDown());
        // Waits up to ten seconds; the list is returned only after the latch opens.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        return flags;
    }

    /** The summary cells' HTML between the markup's fixed head and tail. */
    private static List<String> html(List<VMFlags.VMFlagEntry> flags) {
        HTMLMarkup markup = new HTMLMarkup();
        List<String> result = new ArrayList<>();
        for (VMFlags.VMFlagEntry e : flags) {
            String html = markup.highlight(e, e.toString(), false).html;
            // Keeps the text between <pre> and </pre>; 5 is the length of "<pre>".
            result.add(html.substring(html.indexOf("<pre>") + 5, html.indexOf("</pre>")));
        }
        return result;
    }
}
