/*
 * Loads JSON files that define custom log record parsers under "records" and custom graphs under
 * "graphs", and registers the results with GCLogLineParserProvider and
 * CustomGraphsDefinitionProvider. CustomJsonFile resolves a URI to a local file, downloading it
 * first when the scheme is neither absent nor "file". reset clears the registered graph
 * descriptions, then loads custom.json from the configuration directory if that file is readable.
 * CustomJsonLineParser calls registerCustomJson for the locations named in a log.
 */
package gcla.impl.custom;

import gcla.api.GCLAConfig;
import gcla.graphs.GraphsDescription;
import gcla.graphs.custom.api.CustomGraphsSupport;
import gcla.graphs.custom.spi.CustomGraphsDescription;
import gcla.ui.MainFrame;
import gcla.util.Utilities;

import gclog.parser.api.GCLogLineParserProvider;
import gclog.parser.custom.api.CustomParsersSupport;
import gclog.parser.custom.spi.CustomRecordsDescription;
import gclog.parser.spi.GCLogLineParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import mjson.Json;

public final class CustomJsonSupport {

    private CustomJsonSupport() {
    }
    
    public final static class CustomJsonFile {

        private final URI uri;

        public CustomJsonFile(URI uri) {
            this.uri = uri;
        }
        
        /**
         * A non-local URI is downloaded into a temp file created for that URI. Every branch then
         * parses the JSON from the resulting path's URL.
         */
        public Json content() throws IOException {
            final Path path;
            if (uri.getScheme()==null || "file".equals(uri.getScheme())) {
                // a plain path has no scheme, and File(URI) takes only an absolute URI
                path = uri.isAbsolute() ? new File(uri).toPath() : new File(uri.getPath()).toPath();
            } else {
                path = gclog.util.Utilities.downloadFile(uri, gclog.util.Utilities.createTempFileForURI(uri), null);
            }
            return Json.read(path.toUri().toURL());
        }
        
    }

    static void reset() {
        // Graph descriptions are cleared before the configuration file is loaded again, so
        // repeated resets do not pile up copies of its graphs.
        CustomGraphsDefinitionProvider.reset();
        Path path = GCLAConfig.getConfigDir().resolve("custom.json");
        if (Files.isReadable(path)) {
            try {
                registerCustomJson(new CustomJsonFile(path.toUri()));
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(
                      MainFrame.get()
                    , "Failed to register custom parsers / graphs definitions from " + path + ": " + ex.getMessage()
                    , "Error"
                    , JOptionPane.ERROR_MESSAGE);
            }              
        }
    }

    static void registerCustomJson(CustomJsonFile file) throws IOException {
        // The file is read before anything is built, so an IOException here leaves all
        // registrations unchanged.
        final Json json = file.content();
        try {
            Collection<? extends GCLogLineParser> parsers = CustomParsersSupport.createParsers(new CustomRecordsDescription() {
                @Override
                public List<Json> asJsonList() {
                    // A missing or non-array "records" entry, or the same for "graphs" below,
                    // gives an empty list.
                    Json records = json.asJsonMap().get("records");
                    return records != null && records.isArray() ? records.asJsonList() : Collections.emptyList();
                }
            });
            Collection<? extends GraphsDescription> graphs = CustomGraphsSupport.createGraphsDescriptions(new CustomGraphsDescription() {
                @Override
                public List<Json> asJsonList() {
                    Json graphs = json.asJsonMap().get("graphs");
                    return graphs != null && graphs.isArray() ? graphs.asJsonList() : Collections.emptyList();
                }
            });
            // Parsers and graph descriptions are both created before either is registered, so an
            // UnsupportedOperationException from creation registers nothing from this file.
            GCLogLineParserProvider.registerParsers(parsers);
            CustomGraphsDefinitionProvider.registerDescriptions(graphs);
        } catch (UnsupportedOperationException ex) {
            // That exception is taken to mean the running JRE has no Java compiler, and the user
            // is told so in a dialog queued on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Utilities.showMessageWithURL(
                            "Error"
                          , "Custom parsers definition detected (" + file.uri + ")\n"
                          + "but the JRE running GCLogAnalyzer2 lacks of Java Compiler support.\n"
                          + "Please re-run with JDK - it can be downloaded from the"
                          , "Azul Download Page"
                          , "https://www.lanmeno.com/downloads/zulu-community/?version=java-11-lts&package=jdk-fx"
                          , JOptionPane.ERROR_MESSAGE
                          , null
                    );
                }
            });
        }
    }
    
}
