/*
 * Opens the message dialog with a link while UIManager makes panel backgrounds white, then looks
 * for a showing dialog titled Message. The call is queued with invokeLater, so if it blocks until
 * the dialog closes, only the event queue task waits. The test thread meanwhile scans the open
 * windows and disposes the dialog it finds.
 */
package gcla.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.junit.jupiter.api.Test;

/** The message dialog with a link, under a look and feel whose panels are white. */
class UtilitiesTest {

    @Test
    void messageWithUrlShowsOnAWhitePanelBackground() throws Exception {
        // This UIManager change is global and stays in place after the test.
        UIManager.put("Panel.background", new ColorUIResource(Color.WHITE));
        SwingUtilities.invokeLater(() -> Utilities.showMessageWithURL("Message", "Text", "Link",
                "https://example.invalid/", JOptionPane.INFORMATION_MESSAGE, null));
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        // Up to 200 polls at 50 ms, about ten seconds; each scan of Window.getWindows runs on the
        // event dispatch thread.
        for (int i = 0; i < 200 && dialog.get() == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && "Message".equals(((JDialog) w).getTitle())) {
                        dialog.set((JDialog) w);
                    }
                }
            });
        }
        assertNotNull(dialog.get());
        // Disposed so the dialog does not linger into later tests.
        SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
    }
}
