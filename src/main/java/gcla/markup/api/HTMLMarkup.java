/*
 * Renders one display line as an HTML document string for a list cell, plus an optional background
 * color. Every registered MarkupProvider is asked for markups on a log line: style markups become
 * span elements around character ranges, and the last highlight markup with a color sets the
 * background. VM flag entries take a separate path that colors the flag name by whether the flag
 * is known, ignored or from an unknown release. One StringBuilder holding the fixed HTML prefix is
 * cut back to that prefix at the start of every render, so each call overwrites the buffer used by
 * the previous one.
 */
package gcla.markup.api;

import gcla.markup.spi.MarkupProvider;
import gcla.zvmoptions.VMFlags;

import gclog.model.spi.GCLogRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openide.util.Lookup;

/**
 * Holds the spans and manages the highlights.
 *
 */
public final class HTMLMarkup {

    /**
     * Providers are found once, when this object is built; providers registered later are not seen
     * by it.
     */
    private final Collection<? extends MarkupProvider> impls = Lookup.getDefault().lookupAll(MarkupProvider.class);

    private final StringBuilder content = new StringBuilder("<html><body style=\"font-family:monospace;font-variant: small-caps;\"><pre>");
    /**
     * Length of the fixed prefix; calling setLength with it discards the previous line while
     * keeping the opening tags.
     */
    private final int contentMinSize = content.length();

    private static final String WARNING_COLOR = "#cd6155";
    private static final String UNKNOWN_FLAG_COLOR = "#d48c21";
    private static final String KNOWN_FLAG_COLOR = "#0a0ae7";

    /**
     * Concatenates markups in provider lookup order without sorting, so ranges from different
     * providers are not merged by position.
     */
    private List<MarkupProvider.Markup> getMarkups(GCLogRecord record, String line) {
        List<MarkupProvider.Markup> result = new ArrayList<>();

        for (MarkupProvider impl : impls) {
            result.addAll(impl.getMarkups(record, line));
        }

        return Collections.unmodifiableList(result);
    }

    public static class FormattedHTML {

        public final String html;
        public final Color highlight;

        private FormattedHTML(Color highlight, String html) {
            this.html = html;
            this.highlight = highlight;
        }
    }

    /**
     * Determine the highlight of the current line
     */
    public FormattedHTML highlight(Object record, String text, boolean isSelected) {
        if (record instanceof GCLogRecord) {
            return highlight((GCLogRecord) record, text, isSelected);
        }
        if (record instanceof VMFlags.VMFlagEntry) {
            return highlight((VMFlags.VMFlagEntry) record, text, isSelected);
        }
        // A null record or a plain String is rendered as a log line with no record, so only
        // providers that handle a null record contribute: GCLogLineMarkupProvider returns none,
        // while text search matches still apply.
        if (record == null || record instanceof String) {
            return highlight((GCLogRecord) null, text, isSelected);
        }

        // Any other record type gets the text inside the document wrapper with no markup and no
        // background.
        content.setLength(contentMinSize);
        content.append(text);
        content.append("</pre></body></html>");
        return new FormattedHTML(null, content.toString());
    }


    private FormattedHTML highlight(VMFlags.VMFlagEntry flagEntry, String text, boolean isSelected) {

        content.setLength(contentMinSize);
        VMFlags.VMFlag flag = flagEntry.getFlag();
        if (flag == null) {
            content.append(text);
        } else {
            // Splits at the first '=' and keeps it in the value: "Xmx=4g" gives name "Xmx" and
            // value "=4g". A leading '=' (index 0) or no '=' leaves the whole text as the name.
            int idx = text.indexOf('=');
            String flagName;
            String flagvalue;
            if (idx > 0) {
                flagName = text.substring(0, idx);
                flagvalue = text.substring(idx);
            } else {
                flagName = text;
                flagvalue = "";
            }
            // Flags not confirmed for the detected release get a superscript asterisk appended to
            // the name.
            if (!flagEntry.isKnownZVMRelease()) {
                flagName = flagName + addHTMLColor(WARNING_COLOR, "<sup><small>*</small></sup>",!isSelected);
            }
            // A flag with no type, or whose doc contains "IGNORED!", is struck through in the
            // unknown color; any other flag gets the known color on its name only.
            if (flag.type == null || flag.doc.contains("IGNORED!")) {
                // Existing but IGNORED or Unknown
                content.append(addHTMLColor(UNKNOWN_FLAG_COLOR, "<strike>" + flagName,!isSelected)).append(flagvalue).append("</strike>");
            } else {
                content.append(addHTMLColor(KNOWN_FLAG_COLOR, flagName,!isSelected)).append(flagvalue);
            }
        }
        content.append("</pre></body></html>");
        return new FormattedHTML(null, content.toString());

    }
    
    /**
     * With addColor false the fragment is returned bare; callers pass !isSelected, so selected
     * rows carry no font colors.
     */
    private static String addHTMLColor(String color, String txt,boolean addColor){
        if(!addColor)
            return txt;
        return "<font color='" + color + "'>" + txt + "</font>";
    }

    /**
     * Determine the highlight of the current line
     */
    private FormattedHTML highlight(GCLogRecord record, String text, boolean isSelected) {
        content.setLength(contentMinSize);
        int idx = 0;
        List<MarkupProvider.Markup> markups = getMarkups(record, text);
        Color highlight = null;

        // Style markups must arrive with ascending, non-overlapping ranges within the text: idx
        // only moves forward, and a start below idx or an end past the text length makes substring
        // throw.
        for (MarkupProvider.Markup mkp : markups) {
            String style = mkp.getStyle();
            if (style != null) {
                int start = mkp.getStart();
                int end = mkp.getEnd();
                // Example: for text "pause GC end" and a range 6..8, this appends "pause ", then a
                // span holding "GC", and idx becomes 8 so the tail " end" is added after the loop.
                content.append(text.substring(idx, start));
                content.append("<span style=\"").append(mkp.getStyle()).append("\">");
                idx = start;
                content.append(text.substring(idx, end));
                content.append("</span>");
                idx = end;
            } else {
                Color bg = mkp.getHighlightColor();
                if (bg != null) {
                    highlight = bg;
                }
            }
        }

        content.append(text.substring(idx));
        content.append("</pre></body></html>");

        return new FormattedHTML(highlight, content.toString());
    }

}
