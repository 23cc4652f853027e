/*
 * Starts the program without a log and opens an empty temp file through OpenFileAction. It waits
 * for the dialog titled "Error", disposes of it, waits briefly, and then requires that no JDialog
 * is still showing, which covers the progress window of the load. The temp file is deleted in a
 * finally block.
 */
package gcla.ui;

import static gcla.ui.Edt.await;
import static gcla.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.Main;
import gcla.actions.OpenFileAction;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * File > Open: the progress window of the data extraction goes away when the load ends.
 */
class OpenFileTest {

    @Test
    void progressWindowClosesWhenAnEmptyFileIsRefused() throws Exception {
        Main.main(new String[0]);
        Path empty = Files.createTempFile("empty", ".log");
        try {
            onEdt(() -> { OpenFileAction.getAction(empty.toUri()).actionPerformed(null); return null; });
            // await polls until the error dialog is showing, since the load runs after the action
            // returns.
            Window error = await(() -> showing().stream().filter(d -> "Error".equals(d.getTitle())).findFirst().orElse(null));
            onEdt(() -> { error.dispose(); return null; });
            Thread.sleep(500); // a few ticks of the progress timer
            assertEquals(List.of(), onEdt(() -> showing().stream().map(Dialog::getTitle).collect(Collectors.toList())));
        } finally {
            Files.delete(empty);
        }
    }

    private static List<JDialog> showing() {
        // Lists every JDialog that is currently showing, of any owner.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(w -> (JDialog) w).collect(Collectors.toList());
    }
}
