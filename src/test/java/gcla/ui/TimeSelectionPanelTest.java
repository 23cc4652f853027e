/*
 * Checks two behaviours of the time selection panel. Focus on a spinner's text field selects all
 * its text. Its start and end spinners and the VisibleTimeRangeModel found in GCLAContext follow
 * each other in both directions. Each test builds the panel in a frame on the event dispatch
 * thread and disposes the frame afterwards.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.TimeRangeSelectionModel;
import gcla.util.GCLogFilesSupport.GCLogFile;

import gclog.model.api.TimeRange;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.openide.util.lookup.Lookups;

/**
 * Focusing a time selection spinner selects its text; the spinners and the visible time range
 * model follow each other.
 */
class TimeSelectionPanelTest {

    @Test
    void focusingSpinnerSelectsItsText() throws Exception {
        JFrame frame = new JFrame();
        // One-element array so the lambda can hand the field back to the test thread.
        JTextField[] field = new JTextField[1];
        SwingUtilities.invokeAndWait(() -> {
            TimeSelectionPanel panel = new TimeSelectionPanel();
            frame.add(panel);
            frame.pack();
            // The panel's component 1 is taken as the start spinner; its default editor exposes
            // the text field.
            field[0] = ((JSpinner.DefaultEditor) ((JSpinner) panel.getComponent(1)).getEditor()).getTextField();
            field[0].setText("1234");
            // The focus listeners are called directly, so no window has to really take focus.
            for (FocusListener l : field[0].getFocusListeners()) {
                l.focusGained(new FocusEvent(field[0], FocusEvent.FOCUS_GAINED));
            }
        });
        SwingUtilities.invokeAndWait(frame::dispose);
        // Checked after the frame is disposed, so the selection made in focusGained must outlast
        // it.
        assertEquals("1234", field[0].getSelectedText());
    }

    @Test
    void spinnersFollowATimeRangeModelAlreadyInTheContext() throws Exception {
        GCLog gcLog = GCLog.loadFrom(List.of(GCLogFile.get(Paths.get(TimeSelectionPanelTest.class.getResource("/samples/gc-unified.log").toURI()))), null);
        GCLAContext.init(Lookups.fixed(gcLog), true);
        // The model is looked up before the panel exists, so the panel has to pick up this
        // instance.
        TimeRangeSelectionModel.VisibleTimeRangeModel model = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            TimeSelectionPanel panel = new TimeSelectionPanel();
            frame.add(panel);
            frame.pack();
            JSpinner start = (JSpinner) panel.getComponent(1);
            JSpinner end = (JSpinner) panel.getComponent(2);
            // Spinner values are whole seconds: 5 and 10 should become a 5 s to 10 s selection in
            // the model.
            start.setValue(5);
            end.setValue(10);
            assertEquals(List.of(5L, 10L), List.of(model.getSelection().getStart().getInUnits(TimeUnit.SECONDS),
                    model.getSelection().getEnd().getInUnits(TimeUnit.SECONDS)));
            // a range that starts after the shown end
            model.setSelection(new TimeRange(20, 30, TimeUnit.SECONDS));
            // The new start of 20 is beyond the old end of 10, yet both spinners must take the new
            // bounds.
            assertEquals(List.of(20L, 30L), List.of(start.getValue(), end.getValue()));
        });
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
