/*
 * Handles log lines with the CUSTOM_JSON prefix: it reads a location from the line and loads the
 * custom parsers and graph definitions in that JSON file through CustomJsonSupport. init calls
 * CustomJsonSupport.reset, which clears the registered graph descriptions and reloads the
 * configuration directory's custom.json.
 */
package gcla.impl.custom;

import gcla.ui.MainFrame;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = GCLogLineParser.class)
public final class CustomJsonLineParser implements GCLogLineParser {

    @Override
    public Collection<String> getPrefixes() {
        return Arrays.asList("CUSTOM_JSON");
    }

    @Override
    public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException {
        // The limit of three pieces keeps any further colons, such as a URI scheme's, inside the
        // third piece; a line with fewer than two colons is refused.
        String[] chunks = line.split(":", 3);
        if (chunks.length!=3) {
            return false;
        }
        try {
            // Takes the text before the last ']' and trims it, so a third piece of "
            // /cfg/custom.json]" gives "/cfg/custom.json". With no ']', lastIndexOf returns -1 and
            // substring throws, which lands in the RuntimeException handler below.
            String location = chunks[2].substring(0, chunks[2].lastIndexOf(']')).trim();
            URI uri = URI.create(location);
            try {
                CustomJsonSupport.registerCustomJson(new CustomJsonSupport.CustomJsonFile(uri));
            } catch (IOException ex) {
                // A read failure is shown in a dialog queued on the Swing event thread, and the
                // line still counts as parsed.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(MainFrame.get(), "Failed to process CUSTOM_JSON record: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            return true;
        } catch (RuntimeException ex) {
            Logger.getLogger(CustomJsonLineParser.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    public GCLogLineInfoProvider getLineDescriptionProvider() {
        return null;
    }

    @Override
    public void init() {
        CustomJsonSupport.reset();
    }
    
}
