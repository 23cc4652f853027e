/*
 * Writes a static HTML report into a directory. It creates the directory if needed, then copies
 * the `all-graphs.html` resource line by line, replacing placeholder lines with the log summary or
 * the footer and `@TITLE@` with the log file name. It then writes `graphs.js`, which lists one
 * entry per graph from the `PlotDataProvider`, and copies `scripts.js` and `style.css` beside it.
 * Entries name PNG files, but this class writes no images.
 */
package gcla;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLog;
import gcla.model.GCLogSummary;
import gcla.model.api.PlotDataProvider;
import gcla.util.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class HTMLDumper {

    private HTMLDumper() {
    }

    static void dump(final GCLog gcLog, final PlotDataProvider plotDataProvider,
            final String gcLogFileName, final String dirName) throws IOException {

        File dir = new File(dirName);
        // An existing directory is reused. Each output file is truncated or replaced, so repeated
        // runs overwrite earlier reports.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dirName);
        }

        final Path dirPath = Paths.get(dir.getAbsolutePath());

        // The template is read and the page is written in the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(HTMLDumper.class.getResourceAsStream("/gcla/resources/all-graphs.html"), Charset.defaultCharset()))) {
            try (BufferedWriter bw = Files.newBufferedWriter(dirPath.resolve("all-graphs.html"), Charset.defaultCharset())) {
                String line;
                while ((line = br.readLine()) != null) {
                    // A placeholder is recognised only when it is the whole trimmed line, and the
                    // line is then replaced by generated content. `@TITLE@` is substituted
                    // anywhere within other lines.
                    switch (line.trim()) {
                        case "@SUMMARY@":
                            writeSummary(gcLog, bw);
                            break;
                        case "@FOOTER@":
                            writeFooter(bw);
                            break;
                        default:
                            bw.append(line.replace("@TITLE@", gcLogFileName));
                            break;
                    }
                    // A line break follows every template line, including the replaced ones.
                    bw.newLine();
                }
            }
        }
        try (BufferedWriter bw = Files.newBufferedWriter(dirPath.resolve("graphs.js"), Charset.defaultCharset())) {
            final int count = plotDataProvider.getGraphsCount();
            // Built by hand as a JavaScript assignment. A comma is written before every entry
            // except the first, so two graphs give `[` then `{...},` and `{...}` on separate
            // lines, then `]}`.
            bw.append("var graphs = {\"graphs\": [");
            boolean firstEntry = true;
            for (int i = 0; i < count; i++) {
                final GraphDefinition gd = plotDataProvider.getGraphDefinition(i);
                if (!firstEntry) {
                    bw.append(',');
                } else {
                    firstEntry = false;
                }
                bw.newLine();
                bw.append("{\"id\": \"")
                        .append(Integer.toHexString(gd.getID()));
                bw.append("\", \"category\": \"")
                        .append(plotDataProvider.getGraphCategory(i));
                bw.append("\", \"title\": \"")
                        .append(plotDataProvider.getGraphName(i));
                bw.append("\", \"fname\": \"")
                        .append(gd.hasData() ? gd.getDefaultSaveAsFileName() + ".png" : "nodata");
                bw.append("\"}");
            }
            bw.newLine();
            bw.append("]}");
        }
        copy("scripts.js", dirPath);
        copy("style.css", dirPath);
    }

    private static void writeSummary(GCLog gcLog, final BufferedWriter bw) throws IOException {
        bw.append("<pre><table class=\"info\">");
        final IOException[] error = new IOException[1]; // the first write error, thrown after the rows
        // The callback's `add` cannot throw a checked exception, so write failures are stored and
        // rethrown once `process` returns. Later rows are still attempted after the first failure.
        GCLogSummary.process(gcLog,
                new GCLogSummary.Callback() {
                    @Override
                    public void add(String attribute, Object value) {
                        try {
                            bw.append("<tr>");
                            // A null value marks a section heading, which spans both columns.
                            if (value == null) {
                                bw.append("<td class=\"section\" colspan=\"2\">");
                                bw.append(attribute).append("</td>");
                            } else {
                                bw.append("<td>").append(attribute).append("</td>");
                                bw.append("<td>")   .append(value.toString()).append("</td>");
                            }
                            bw.append("</tr>");
                            bw.newLine();
                        } catch (IOException x) {
                            if (error[0] == null) {
                                error[0] = x;
                            }
                        }
                    }
                },
                null);
        if (error[0] != null) {
            throw error[0];
        }
        // The closing tags are written only when every row succeeded; otherwise the stored
        // exception has already been thrown.
        bw.append("</table></pre>");
    }

    private static void writeFooter(BufferedWriter bw) throws IOException {
        bw.append("Generated using " + Version.VERSION);
    }

    private static void copy(final String fname, final Path path) throws IOException {
        // Copies the named file from `/gcla/resources/` into the output directory and replaces any
        // existing copy.
        Files.copy(HTMLDumper.class.getResourceAsStream("/gcla/resources/" + fname),
                path.resolve(fname),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
