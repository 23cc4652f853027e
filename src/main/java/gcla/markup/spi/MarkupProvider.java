package gcla.markup.spi;

import gclog.model.spi.GCLogRecord;

import java.awt.Color;
import java.util.List;

/**
 * Allows to specify an HTML fragment which bounds can be determined dynamically
 * from a record and line.
 *
 */
public interface MarkupProvider {

    public abstract class Markup {

        private Markup() {
        }

        public String getStyle() {
            return null;
        }

        public java.awt.Color getHighlightColor() {
            return null;
        }

        public int getStart() {
            return -1;
        }

        public int getEnd() {
            return -1;
        }
    }

    public final class HighlightMarkup extends Markup {

        private final java.awt.Color color;

        public HighlightMarkup(java.awt.Color color) {
            this.color = color;
        }

        @Override
        public java.awt.Color getHighlightColor() {
            return color;
        }

    }

    public final class StyleMarkup extends Markup {

        private final int start;
        private final int end;
        private final String style;

        public StyleMarkup(int start, int end, String style) {
            this.start = start;
            this.end = end;
            this.style = style;
        }

        @Override
        public String getStyle() {
            return style;
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getEnd() {
            return end;
        }

    }

    /**
     * Look up markups for a particular line.
     *
     * @param record can be <code>null</code>
     * @param line
     *
     * @return a list of markups for this line.
     */
    public List<? extends Markup> getMarkups(GCLogRecord record, String line);
}
