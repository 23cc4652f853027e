/*
 * Provides an endless sequence of colors for charts. The iterator picks the plain or the contrast
 * palette from the "palette" config property when it is created, then cycles through that palette.
 * Each full pass returns darker shades than the last, and after three passes the cycle starts
 * over.
 */
package gcla.ui;

import gcla.api.GCLAConfig;

import java.awt.Color;
import java.util.Iterator;

public final class ColorPalette {
    private static final Color[] colors_default = new Color[]{
        Color.decode("#3774A6"), Color.decode("#92AB61"), Color.decode("#AC3E39"),
        Color.decode("#826B9A"), Color.decode("#47A7B9"), Color.decode("#9EB6D2"),
        Color.decode("#DF833E"), Color.decode("#D9A09F"), Color.decode("#00A000"),

        Color.decode("#0ABCC8"), Color.decode("#15EBEB"), Color.decode("#185888"),
        Color.decode("#28DC8E"), Color.decode("#6B9A82"), Color.decode("#808080"),
        Color.decode("#AC4B5C"), Color.decode("#D20A3E"), Color.decode("#DCA7A6"),

        Color.decode("#FF00FF"), Color.decode("#FF7F00"), Color.decode("#7FFF00")
    };
    private static final Color[] colors_contrast = new Color[]{
        Color.decode("#808080"), Color.decode("#C0C0C0"), Color.decode("#FF00FF"),
        Color.decode("#800080"), Color.decode("#FF0000"), Color.decode("#800000"),
        Color.decode("#808000"), Color.decode("#00FF00"), Color.decode("#008000"),
        Color.decode("#00FFFF"), Color.decode("#008080"), Color.decode("#0000FF"),
        Color.decode("#000080")
    };

    public static Iterator<Color> iterator() {
        return new IteratorImpl();
    }
    
    private static class IteratorImpl implements Iterator<Color> {
        private final Color[] colors;
        private int idx = 0;
        
        public IteratorImpl() {
            // Only the exact value "contrast" selects the contrast palette; any other value,
            // including a missing one, falls back to the default palette.
            String palette = GCLAConfig.getProperty("palette");
            colors = "contrast".equals(palette) ? colors_contrast : colors_default;
        }
        
        @Override
        public boolean hasNext() {
            // The sequence has no end, so callers must stop asking for colors on their own.
            return true;
        }

        @Override
        public Color next() {
            // With the 21 default colors, idx 0 to 20 return the base colors, 21 to 41 return them
            // darker, 42 to 62 return them darker twice, and 63 returns the first base color
            // again.
            int i = idx % colors.length;
            Color c = colors[i];
            int mode = (idx / colors.length) % 3;
            idx++;
            switch (mode) {
                case 0: return c;
                case 1: return c.darker();
                case 2: return c.darker().darker();
            }
            throw new InternalError();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
