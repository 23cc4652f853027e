/*
 * Marks every occurrence of a global search string in a line with a bold orange style, as set
 * through the static setText.
 */
package gcla.markup.impl;

import gcla.markup.spi.MarkupProvider;

import gclog.model.spi.GCLogRecord;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

// Register in the default lookup so Netbeans knows this provider exists
@ServiceProvider(service = MarkupProvider.class)
public class TextHighlightProvider implements MarkupProvider {

    /**
     * Search state is static, so one setText call affects the markups of every instance and every
     * line rendered afterwards.
     */
    private static String text;
    private static int length;
    private static boolean caseSensitive;

    /**
     * With caseSensitive false the search string is stored lowercased, and each line is lowercased
     * before matching.
     */
    public static void setText(String text, boolean caseSensitive) {
        length = text.length();
        TextHighlightProvider.text = caseSensitive ? text : text.toLowerCase();
        TextHighlightProvider.caseSensitive = caseSensitive;
    }

    @Override
    public List<? extends Markup> getMarkups(GCLogRecord record, String line) {
        List<StyleMarkup> res = new ArrayList<>();
        // An empty search string, or no setText call yet, leaves length at zero and yields no
        // markups.
        if (length > 0) {
            if (!caseSensitive) {
                line = line.toLowerCase();
            }
            int idx = 0;
            while ((idx = line.indexOf(text, idx)) >= 0) {

                res.add(new StyleMarkup(idx, idx + length, "font-weight:bold;color:black;background-color:#F8AF40;"));
                // Skipping past the whole match keeps matches non-overlapping and ascending:
                // searching "aa" in "aaaa" yields 0..2 and 2..4.
                idx += length;
            }
        }
        return res;
    }

}
