package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Focusing a time selection spinner selects its text.
 */
class TimeSelectionPanelTest {

    @Test
    void focusingSpinnerSelectsItsText() throws Exception {
        JFrame frame = new JFrame();
        JTextField[] field = new JTextField[1];
        SwingUtilities.invokeAndWait(() -> {
            TimeSelectionPanel panel = new TimeSelectionPanel();
            frame.add(panel);
            frame.pack();
            field[0] = ((JSpinner.DefaultEditor) ((JSpinner) panel.getComponent(1)).getEditor()).getTextField();
            field[0].setText("1234");
            for (FocusListener l : field[0].getFocusListeners()) {
                l.focusGained(new FocusEvent(field[0], FocusEvent.FOCUS_GAINED));
            }
        });
        SwingUtilities.invokeAndWait(frame::dispose);
        assertEquals("1234", field[0].getSelectedText());
    }
}
