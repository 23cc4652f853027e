/*
 * Starts the program with the unified sample log and then adds, edits and deletes user marks
 * through the Edit > Marks menu, the toolbar button and the mark dialog. After each step,
 * awaitLines polls the marks file, named by the log's UID, until its lines match the expected
 * patterns. Reopening the log through OpenFileAction must give a new MarksModel that holds only
 * the remaining user mark. click queues the button press and fills in any dialog that opens. menu
 * walks the menu bar's popups to find an item.
 */
package gcla.ui;

import static gcla.ui.Edt.await;
import static gcla.ui.Edt.find;
import static gcla.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.Main;
import gcla.actions.MarksActions;
import gcla.actions.OpenFileAction;
import gcla.api.GCLAConfig;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * User marks added, edited and deleted through the toolbar, Edit > Marks and the mark dialog are
 * kept in the config dir's marks/ file of the log, and come back when the log is opened again.
 */
class MarksTest {
    /**
     * Matches the colour field between category and label in a stored line, for example
     * ":#1A2B3C:", with six upper-case hex digits.
     */
    private static final String COLOR = ":#[0-9A-F]{6}:";

    @Test
    void marksAreStoredAndComeBackWhenTheLogIsReopened() throws Exception {
        Path log = Paths.get(MarksTest.class.getResource("/samples/gc-unified.log").toURI());
        Main.main(new String[]{log.toString()});
        // The model is taken from GCLAContext once the summary view shows that the log has been
        // opened.
        MarksModel marks = await(() -> find(MainFrame.get(), GCLogSummaryView.class) != null
                ? GCLAContext.lookup(MarksModel.class) : null);
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        Path file = GCLAConfig.getConfigDir().resolve("marks").resolve(gcLog.getLogUID());
        try {
            select(new GCLogRecordElement(gcLog.getRecordAtLine(47)));
            click(menu("Add Mark"), "Create New Mark", "before old gc", "user");
            select(new GCLogRecordElement(gcLog.getRecordAtLine(58)));
            click(MarksActions.getToolbarPresenter(), "Create New Mark", "deployed", "release");
            // Each stored line is digits, the log line, the category, the colour and the label,
            // separated by colons. The leading digits are only checked to be digits.
            awaitLines(file, "\\d+:47:user" + COLOR + "before old gc", "\\d+:58:release" + COLOR + "deployed");
            // the new mark is selected
            click(menu("Edit Mark"), "Modify Mark", "deployed v2", null);
            awaitLines(file, "\\d+:47:user" + COLOR + "before old gc", "\\d+:58:release" + COLOR + "deployed v2");
            // The mark itself is selected, so Delete Mark acts on it; that action opens no dialog,
            // hence the null title.
            select(marks.getMarkAtLogLine(47));
            click(menu("Delete Mark"), null, null, null);
            awaitLines(file, "\\d+:58:release" + COLOR + "deployed v2");

            onEdt(() -> { OpenFileAction.getAction(log.toUri()).actionPerformed(null); return null; });
            // Polling until GCLAContext holds a different MarksModel instance shows that the
            // reopened log's marks have been loaded.
            MarksModel reopened = await(() -> GCLAContext.lookup(MarksModel.class) != marks
                    ? GCLAContext.lookup(MarksModel.class) : null);
            // Marks that are not user marks are filtered out, so only the stored user mark is
            // compared.
            assertEquals(List.of("58 release deployed v2"), reopened.getMarks().stream().filter(Mark::isUserMark)
                    .map(m -> m.getLogLineNumber() + " " + m.getCategory() + " " + m.getLabel()).collect(Collectors.toList()));
        } finally {
            Thread.sleep(1500); // opening the log schedules a save too
            // deleteIfExists is used because the file may never have been written if the test
            // failed early.
            Files.deleteIfExists(file);
        }
    }

    private static void select(GCLAElement element) throws Exception {
        onEdt(() -> { GCLAElementSelectionModel.getInstance().setSelectedElement(element); return null; });
    }

    private static JMenuItem menu(String item) throws Exception {
        return onEdt(() -> {
            JMenu edit = find(MainFrame.get().getJMenuBar(), JMenu.class, m -> "Edit".equals(m.getText()));
            JMenu marks = find(edit.getPopupMenu(), JMenu.class, m -> "Marks".equals(m.getText()));
            // Submenu items are looked up in each JMenu's popup menu; the result is null if an
            // item is missing.
            return find(marks.getPopupMenu(), JMenuItem.class, m -> item.equals(m.getText()));
        });
    }

    /** Clicks the button; if a dialog with the title opens, fills it in and presses OK. */
    private static void click(AbstractButton button, String title, String label, String category) throws Exception {
        // The button's text is the failure message if it is disabled.
        assertTrue(onEdt(button::isEnabled), button.getText());
        // The click is queued rather than waited for: a click that opens a modal dialog would not
        // return until the dialog closed, but the test must fill that dialog in first.
        SwingUtilities.invokeLater(button::doClick);
        if (title != null) {
            Window dialog = await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog
                    && w.isShowing() && title.equals(((JDialog) w).getTitle())).findFirst().orElse(null));
            onEdt(() -> {
                JComboBox<?> combo = find(dialog, JComboBox.class);
                // The text field whose parent is not the combo box is taken, so an editable
                // combo's own editor field is skipped.
                find(dialog, JTextField.class, f -> f.getParent() != combo).setText(label);
                if (category != null) {
                    combo.setSelectedItem(category);
                }
                find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
        }
    }

    private static void awaitLines(Path file, String... expected) throws Exception {
        List<String> lines = List.of();
        // The expected patterns are joined with newlines and matched against the whole file, for
        // at most 50 × 100 ms = 5 s. assertLinesMatch then reports which line differs.
        for (int i = 0; i < 50 && !String.join("\n", lines).matches(String.join("\n", expected)); i++) {
            Thread.sleep(100);
            lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
        }
        assertLinesMatch(List.of(expected), lines);
    }
}
