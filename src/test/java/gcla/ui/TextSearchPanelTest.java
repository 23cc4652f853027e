package gcla.ui;

import static gcla.ui.Edt.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.actions.SearchTextActions;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.TextSearchContext;
import gcla.util.GCLogFilesSupport;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Find in the log view and in the summary view, driven through Edit > Find actions and the keys
 * of the search panel's text field. In gc-unified.log "NewGC_pause1" is on lines 46 and 59.
 */
class TextSearchPanelTest {
    /**
     * Shared by all tests: replacing its content retargets the search actions without rebuilding
     * the context.
     */
    private static final InstanceContent context = new InstanceContent();
    private static GCLog gcLog;
    private JFrame frame;
    private JTable table;
    private TextSearchPanel panel;
    private JTextField field;

    @BeforeAll
    static void loadLog() throws Exception {
        gcLog = GCLog.loadFrom(Collections.singletonList(GCLogFilesSupport.GCLogFile.get(
                Paths.get(TextSearchPanelTest.class.getResource("/samples/gc-unified.log").toURI()))), null);
        // The fixed lookup holds the log and its display time model; the AbstractLookup over
        // context holds the search context, which changes per test.
        GCLAContext.init(new ProxyLookup(Lookups.fixed(gcLog, new DisplayTimeModel(gcLog)),
                new AbstractLookup(context)), false);
    }

    @AfterEach
    void close() throws Exception {
        // show opens a new frame in every test, so each one is disposed afterwards.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /** Shows the view in a frame, publishes its search context and runs Find. */
    private void show(boolean summary) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Both views are then cast to Lookup.Provider, so each must offer a TextSearchContext
            // in its lookup.
            final JComponent view = summary ? new GCLogSummaryView(gcLog) : new GCLogView(gcLog);
            frame = new JFrame();
            frame.add(view);
            frame.setSize(800, 600);
            frame.setVisible(true);
            // set replaces whatever an earlier test published; the null second argument is the
            // convertor, so the object is stored as is.
            context.set(Collections.singleton(((Lookup.Provider) view).getLookup()
                    .lookup(TextSearchContext.class)), null);
            // The first table, search panel and text field found under the view are the ones the
            // test works with.
            table = find(view, JTable.class);
            panel = find(view, TextSearchPanel.class);
            field = find(panel, JTextField.class);
        });
        // An empty round trip to the event dispatch thread lets work queued there by the context
        // change run before Find fires.
        SwingUtilities.invokeAndWait(() -> { }); // the actions pick up the context
        SwingUtilities.invokeAndWait(() -> SearchTextActions.FIND.actionPerformed(null));
        // Find has to move focus into the field, because type and key send their events to
        // whatever owns focus.
        waitFor(() -> field.isFocusOwner());
    }

    @Test
    void nextAndPreviousMoveTheSelectionAndWrap() throws Exception {
        show(false);
        type("NewGC_pause1");
        key(KeyEvent.VK_ENTER, 0);
        waitFor(() -> table.getSelectedRow() == 45);
        SwingUtilities.invokeAndWait(() -> SearchTextActions.FIND_NEXT.actionPerformed(null));
        waitFor(() -> table.getSelectedRow() == 58);
        key(KeyEvent.VK_ENTER, 0);
        waitFor(() -> table.getSelectedRow() == 45);
        key(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
        waitFor(() -> table.getSelectedRow() == 58);
        SwingUtilities.invokeAndWait(() -> SearchTextActions.FIND_PREV.actionPerformed(null));
        waitFor(() -> table.getSelectedRow() == 45);
    }

    @Test
    void typingHighlightsTheWordAndCaseToggleChangesWhatMatches() throws Exception {
        show(false);
        // The text is all lower case, so row 45 is highlighted only while the search ignores case;
        // row 44 holds no match.
        type("newgc_pause1");
        waitFor(() -> highlighted(45));
        assertFalse(highlighted(44));
        // The panel's first check box is taken as the case toggle. Once it is clicked, the
        // lower-case text no longer matches row 45.
        SwingUtilities.invokeAndWait(() -> find(panel, JCheckBox.class).doClick());
        waitFor(() -> !highlighted(45));
    }

    @Test
    void escapeHidesThePanelAndClearsTheHighlight() throws Exception {
        show(false);
        type("NewGC_pause1");
        waitFor(() -> highlighted(45));
        key(KeyEvent.VK_ESCAPE, 0);
        // Escape must both hide the panel and hand focus back to the table.
        waitFor(() -> !panel.isVisible() && table.isFocusOwner());
        assertFalse(highlighted(45));
    }

    @Test
    void summaryFindsRowsAndEscapeClears() throws Exception {
        show(true);
        type("build-host");
        key(KeyEvent.VK_ENTER, 0);
        // The row is read right after the key event without polling, so Enter must select it
        // before the event returns.
        final int row = table.getSelectedRow();
        assertEquals("Host Name", table.getValueAt(row, 0));
        assertTrue(highlighted(row));
        SwingUtilities.invokeAndWait(() -> SearchTextActions.FIND_NEXT.actionPerformed(null));
        assertEquals(row, table.getSelectedRow()); // the only row holding it: wrapped to itself
        key(KeyEvent.VK_ESCAPE, 0);
        waitFor(() -> !panel.isVisible());
        assertFalse(highlighted(row));
    }

    /**
     * Runs every cell of the row through the table's own renderer. It reports true if any label's
     * text contains the highlight marker string. The one-element array carries the result out of
     * the lambda.
     */
    private boolean highlighted(int row) throws Exception {
        final boolean[] result = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int col = 0; col < table.getColumnCount(); col++) {
                final Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                // The cast assumes every renderer is a JLabel; String.valueOf turns a null text
                // into "null", which never matches.
                result[0] |= String.valueOf(((JLabel) c).getText()).contains("#F8AF40");
            }
        });
        return result[0];
    }

    private void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Upper-case letters get the Shift modifier, as a keyboard would send them.
            final int mods = Character.isUpperCase(c) ? InputEvent.SHIFT_DOWN_MASK : 0;
            // Each character is a press with its extended key code, then a typed event carrying
            // the character itself, which is what a text field inserts.
            post(KeyEvent.KEY_PRESSED, mods, KeyEvent.getExtendedKeyCodeForChar(c), c);
            post(KeyEvent.KEY_TYPED, mods, KeyEvent.VK_UNDEFINED, c);
        }
    }

    private void key(int code, int mods) throws Exception {
        // Enter and Escape are sent only as a press, with no typed event.
        post(KeyEvent.KEY_PRESSED, mods, code, KeyEvent.CHAR_UNDEFINED);
    }

    private void post(int id, int mods, int code, char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Events go to whatever owns focus at that moment, so they follow focus changes the
            // panel makes, such as Escape moving focus to the table.
            final Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            owner.dispatchEvent(new KeyEvent(owner, id, System.currentTimeMillis(), mods, code, c));
        });
    }

    /**
     * Unlike BooleanSupplier, done may throw a checked exception, so a check can call
     * invokeAndWait.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    /**
     * Up to 100 polls at 50 ms, about five seconds, then one final check whose assertion fails the
     * test on timeout.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.done(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.done());
    }
}
