/*
 * Gathers stateless static helpers for the Swing interface. They cover platform detection from
 * os.name, a case-insensitive substring test, and clipboard and cut/copy/paste key bindings.
 * Others build a modal message whose link opens the system browser, format numbers and time units
 * without regard to locale, and mirror a GCLAConfig flag in a menu item. Another summarizes a
 * JFreeChart time series within a visible range.
 */
package gcla.util;

import gcla.api.GCLAConfig;
import gcla.model.spi.DataSeriesStatistics;
import gcla.ui.MainFrame;

import gclog.model.api.TimeRange;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;

import org.jfree.data.statistics.BoxAndWhiskerCalculator;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Container for miscellaneous methods and values.
 *
 */
public final class Utilities {

    /**
     * Read and lower-cased once at class initialization; isLinux matches anywhere in the name,
     * isMacOSX only at its start.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    public static boolean isMacOSX() {
        return OS.startsWith("mac os x");
    }

    private Utilities() {
        // no instances 
    }

    /**
     * Simple-minded string search without regular expressions.
     *
     * @param haystack
     * @param needle
     * @param needleLength
     * @return
     */
    public static boolean findIgnoreCase(String haystack, String needle, int needleLength) {
        // An empty needle never matches, unlike String.contains; only the first needleLength
        // characters of needle are compared.
        if (needleLength == 0) {
            return false;
        }
        // Both cases of the first needle character are precomputed so regionMatches runs only at
        // candidate positions.
        char c1_lo = Character.toLowerCase(needle.charAt(0));
        char c1_hi = Character.toUpperCase(needle.charAt(0));

        // The last start index leaves room for the whole needle: a haystack of length 5 and a
        // needleLength of 3 tries i = 0, 1 and 2.
        for (int i = 0; i <= haystack.length() - needleLength; i++) {
            char ch = haystack.charAt(i);
            if (ch == c1_lo || ch == c1_hi) {
                if (haystack.regionMatches(true, i, needle, 0, needleLength)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the passed text to the system clipboard.
     * <p>
     *
     * @param text
     */
    public static void copyTextToClipboard(String text) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is registered, so nothing is notified when other content later
        // replaces the text.
        clipboard.setContents(new StringSelection(text), null);
    }

    /**
     * Binds the menu shortcut key combined with X, C and V to the cut, copy and paste actions of the component.
     *
     * @param comp
     */
    public static void fixCopyPasteActionHotKeys(JComponent comp) {
        ActionListener cutAction;
        ActionListener copyAction;
        ActionListener pasteAction;
        // Tables get the TransferHandler actions, which work through the component's transfer
        // handler; everything else gets the editor-kit actions, which act on the focused text
        // component.
        if (comp instanceof JTable) {
            cutAction = TransferHandler.getCutAction();
            copyAction = TransferHandler.getCopyAction();
            pasteAction = TransferHandler.getPasteAction();
        } else {
            cutAction = new DefaultEditorKit.CutAction();
            copyAction = new DefaultEditorKit.CopyAction();
            pasteAction = new DefaultEditorKit.PasteAction();
        }

        // The menu shortcut mask is Command on macOS and Control elsewhere, and
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while comp or any child of it has
        // focus.
        comp.registerKeyboardAction(cutAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        comp.registerKeyboardAction(copyAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        comp.registerKeyboardAction(pasteAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * JOptionPane.showMessage with clickable/copyable JURL label.
     *
     * @param title
     * @param message
     * @param link
     * @param url
     * @param type
     * @param icon
     */
    public static void showMessageWithURL(String title, String message, String link,
            final String url, int type, Icon icon) {
        JPanel panel = new JPanel(new GridBagLayout());
        Color bg = panel.getBackground();
        // Binding the keys on the panel lets the read-only message text be copied with the
        // shortcut while it has focus.
        fixCopyPasteActionHotKeys(panel);

        JTextArea msg = new JTextArea(message);
        msg.setEditable(false);
        msg.setBorder(null);
        msg.setCaretPosition(0);
        msg.setBackground(new Color(bg.getRed(), bg.getGreen(), Math.min(bg.getBlue() + 1, 255)));

        JLabel downloadURL = new JLabel(link);
        // Blue, underlined text with a hand cursor makes the label look like a hyperlink; the
        // shown link text may differ from the url that is opened.
        downloadURL.setForeground(Color.blue);
        downloadURL.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Font font = downloadURL.getFont();
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.putAll(font.getAttributes());
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        downloadURL.setFont(font.deriveFont(attributes));
        downloadURL.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop desktop = Desktop.getDesktop();
                    // A malformed url throws MalformedURLException, which is an IOException, and
                    // is therefore only logged like a failed browse.
                    URI uri = new URL(url).toURI();
                    if (uri != null) {
                        desktop.browse(uri);
                    }
                } catch (UnsupportedOperationException ex) {
                    // Reached when the desktop API or browsing is unsupported on this platform;
                    // the user may then copy the url instead.
                    int answer = JOptionPane.showConfirmDialog(MainFrame.get(), ex.getMessage() + "\n"
                            + "Copy URL to the system clipboard?",
                            "Unable to open external Browser", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (answer == JOptionPane.YES_OPTION) {
                        Utilities.copyTextToClipboard(url);
                    }
                } catch (IOException | URISyntaxException ex) {
                    Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panel.add(msg, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        panel.add(downloadURL, gridBagConstraints);

        // The dialog is modal, so setVisible blocks until the user closes it, and dispose then
        // releases its resources.
        JOptionPane pane = new JOptionPane(panel, type, JOptionPane.YES_NO_OPTION, icon, new String[]{}, null);
        JDialog dialog = pane.createDialog(MainFrame.get(), title);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Returns an english suffix for a time unit, e.g. "min." for minutes.
     *
     * @param timeUnit
     * @return
     */
    public static String getTimeUnitSuffix(TimeUnit timeUnit) {
        switch (timeUnit) {
            case DAYS:
                return "d.";
            case HOURS:
                return "h.";
            case MICROSECONDS:
                return "us.";
            case MILLISECONDS:
                return "ms.";
            case MINUTES:
                return "min.";
            case NANOSECONDS:
                return "ns.";
            case SECONDS:
                return "sec.";
            default:
                // Only reached for a TimeUnit constant not listed above.
                throw new InternalError("Unknown TimeUint " + timeUnit);

        }
    }

    /**
     * Number format that uses '.' as decimal separator and a HAIR SPACE (U+200A) as grouping separator, regardless of
     * the default locale.
     *
     * @return
     */
    public static NumberFormat getNumberFormat() {
        // Starts from the root locale, then swaps in symbols whose decimal separator is '.' and
        // grouping separator is a hair space, while other symbols still come from the default
        // locale; for example 1234567.891 formats as 1 234 567.891 with hair spaces between the
        // groups.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ROOT);
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormatSymbols custom = new DecimalFormatSymbols();
            custom.setDecimalSeparator('.');
            custom.setGroupingSeparator('\u200a');
            ((DecimalFormat) numberFormat).setDecimalFormatSymbols(custom);
        }
        return (NumberFormat) numberFormat.clone();
    }

    /**
     * The item starts in the configured state, and each click, which toggles it, writes the new
     * state back through GCLAConfig.setActive.
     */
    public static JMenuItem createGCLAPropertyActivationMenuItem(String label, final String propertyName) {
        final JRadioButtonMenuItem item = new JRadioButtonMenuItem(label);
        item.setSelected(GCLAConfig.isActive(propertyName));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GCLAConfig.setActive(propertyName, item.isSelected());
            }
        });
        return item;
    }

    /**
     * Returns null when the series is empty or no item falls in the range. Items are visited in
     * time order, skipping those before the start and stopping at the first one after the end. For
     * each kept value the exact min and max are tracked, while JFreeChart's box-and-whisker
     * calculation supplies the mean, median, quartiles, regular range, outlier bounds and outlier
     * count.
     */
    public static DataSeriesStatistics calculateStatistics(TimeSeries ds, TimeRange visibleTimeRange) {
        if (ds.isEmpty()) {
            return null;
        }
        // Starting at the extremes makes the first kept value replace both; -Double.MAX_VALUE is
        // needed because Double.MIN_VALUE is the smallest positive double, not the most negative.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        List<Double> values = new ArrayList<>(ds.getItemCount());
        for (Object item : ds.getItems()) {
            TimeSeriesDataItem tsdi = (TimeSeriesDataItem) item;
            RegularTimePeriod period = tsdi.getPeriod();
            long from = visibleTimeRange.getStart().getInUnits(TimeUnit.NANOSECONDS);
            long to = visibleTimeRange.getEnd().getInUnits(TimeUnit.NANOSECONDS);
            if (period.getMiddleMillisecond() < from) {
                continue;
            }
            if (period.getMiddleMillisecond() > to) {
                break;
            }
            double v = tsdi.getValue().doubleValue();
            values.add(v);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (values.isEmpty()) {
            return null;
        }
        BoxAndWhiskerItem s = BoxAndWhiskerCalculator.calculateBoxAndWhiskerStatistics(values);
        return new DataSeriesStatistics(
                values.size(),
                s.getMean().doubleValue(),
                max,
                min,
                s.getMedian().doubleValue(),
                s.getQ1().doubleValue(),
                s.getQ3().doubleValue(),
                s.getMinRegularValue().doubleValue(),
                s.getMaxRegularValue().doubleValue(),
                s.getMinOutlier().doubleValue(),
                s.getMaxOutlier().doubleValue(),
                s.getOutliers().size()
        );
    }

}
