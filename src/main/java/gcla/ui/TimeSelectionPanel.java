/*
 * Shows and edits the visible time-range selection as two spinners, start and end, in seconds. A
 * lookup listener follows the current VisibleTimeRangeModel in GCLAContext. It moves the shared
 * TimeSelectionListener onto that model and copies the model's selection into the spinners. The
 * same listener, attached to the spinners only while the panel is displayable, writes spinner
 * edits back as a new selection. Its allowNotify flag stops each direction from echoing into the
 * other, and MySpinnerModel keeps start below end within the model's bounds.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;
import gcla.util.Utilities;

import gclog.model.api.TimeRange;

import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * UI component that shows value of time-range selection in log visualization.
 */
public final class TimeSelectionPanel extends JPanel {

    /**
     * Shared by both spinners and the current model; a single instance lets one allowNotify guard
     * cover both directions.
     */
    private final TimeSelectionListener timeSelectionListener;
    /**
     * Kept in a field so the lookup result, and the listener added to it, stay reachable for the
     * panel's lifetime.
     */
    private final Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel> visibleTimeRangeResult;
    private final MySpinnerModel startModel, endModel;
    /**
     * Model the listener is currently attached to; replaced on each lookup change and null while
     * none is found.
     */
    private TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = null;

    public TimeSelectionPanel() {
        initComponents();


        timeSelectionListener = new TimeSelectionListener();

        visibleTimeRangeResult = GCLAContext.lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);

        LookupListener lookupListener = new LookupListenerImpl();
        visibleTimeRangeResult.addLookupListener(lookupListener);


        startModel = new MySpinnerModel();
        endModel = new MySpinnerModel();
        start.setModel(startModel);
        end.setModel(endModel);
        Utilities.fixCopyPasteActionHotKeys(start);
        Utilities.fixCopyPasteActionHotKeys(end);
        // Runs the lookup handler once by hand, so a model already in the context is picked up and
        // shown before any lookup event arrives.
        lookupListener.resultChanged(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        label = new javax.swing.JLabel();
        start = new javax.swing.JSpinner();
        end = new javax.swing.JSpinner();

        setLayout(new java.awt.GridLayout(1, 3, 3, 0));

        label.setText("Time selection (sec.):");
        add(label);
        add(start);
        add(end);
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Spinner and text-field listeners are attached only while the panel is displayable and
        // are removed again in removeNotify, so each add is matched by one remove.
        registerListeners();
    }

    @Override
    public void removeNotify() {
        unregisterListeners();

        super.removeNotify();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // JPanel does not pass its enabled state on to its children, so the spinners are set
        // explicitly.
        start.setEnabled(enabled);
        end.setEnabled(enabled);
    }

    /**
     * Focus goes to each editor's text field rather than to the spinner, so the focus listener is
     * added there; the cast expects a JSpinner.DefaultEditor.
     */
    private void registerListeners() {
        start.addChangeListener(this.timeSelectionListener);
        end.addChangeListener(this.timeSelectionListener);
        ((JSpinner.DefaultEditor) start.getEditor()).getTextField().addFocusListener(this.timeSelectionListener);
        ((JSpinner.DefaultEditor) end.getEditor()).getTextField().addFocusListener(this.timeSelectionListener);
    }

    private void unregisterListeners() {
        start.removeChangeListener(this.timeSelectionListener);
        end.removeChangeListener(this.timeSelectionListener);
        ((JSpinner.DefaultEditor) start.getEditor()).getTextField().removeFocusListener(this.timeSelectionListener);
        ((JSpinner.DefaultEditor) end.getEditor()).getTextField().removeFocusListener(this.timeSelectionListener);
    }

    /**
     * Number model whose setValue clamps each new value against the other spinner and the model
     * bounds in seconds; arrow steps move by 10.
     */
    private final class MySpinnerModel extends SpinnerNumberModel {

        public MySpinnerModel() {
            setStepSize(10);
        }

        @Override
        public void setValue(Object value) {

            // Anything that is not a Number is rejected, since it is read with longValue below.
            if (value == null || !(value instanceof Number)) {
                throw new IllegalArgumentException("illegal value");
            }



            // With no model in the context the value is dropped, and the spinner keeps its old
            // value.
            TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel == null) {
                return; // no time range - no point of updating spinner
            }

            long min = timeRangeSelectionModel.getMinimum(TimeUnit.SECONDS);
            long max = timeRangeSelectionModel.getMaximum(TimeUnit.SECONDS);

            // Start must stay at least one second below end, and end at least one second above
            // start, so each neighbour is offset by one.
            long cstart = ((Number) startModel.getValue()).longValue() + 1;
            long cend = ((Number) endModel.getValue()).longValue() - 1;
            long newval = ((Number) value).longValue();

            long val;

            // Example with bounds 0..100, start 20 and end 50: setting start to 70 gives min(49,
            // 70) = 49, then max(0, 49) = 49. Setting end to 10 gives max(21, 10) = 21, then
            // min(100, 21) = 21.
            if (this.equals(startModel)) {
                val = Math.min(cend, newval);
                val = Math.max(min, val);
            } else {
                val = Math.max(cstart, newval);
                val = Math.min(max, val);
            }

            // Stored as a Long, so getValue returns a Long after the first accepted set.
            super.setValue(val);
        }
    }

    private class TimeSelectionListener implements ChangeListener, FocusListener {

        private boolean allowNotify = true;

        @Override
        public void stateChanged(ChangeEvent e) {

            // Cleared while this listener is itself changing the spinners or the model, so the
            // events that causes are dropped instead of bouncing back.
            if (!allowNotify) {
                return;
            }

            // A model source copies its selection into the spinners; any other source is a
            // spinner, whose two values are written back as the selection.
            if (timeRangeSelectionModel.equals(e.getSource())) {
                allowNotify = false;
                try {
                    TimeRange ts = timeRangeSelectionModel.getSelection();
                    // end first as well, so that a start past the shown end is not clamped to it
                    end.setValue((int) ts.getEnd().getInUnits(TimeUnit.SECONDS));
                    start.setValue((int) ts.getStart().getInUnits(TimeUnit.SECONDS));
                    // End is set again because the first set was clamped by the old start. With
                    // old start 80 and new range 10..50, end becomes max(81, 50) = 81, start
                    // becomes min(80, 10) = 10, then end becomes max(11, 50) = 50.
                    end.setValue((int) ts.getEnd().getInUnits(TimeUnit.SECONDS));


                } finally {
                    allowNotify = true;
                }
            } else {

                try {
                    allowNotify = false;
                    // Spinner values are whole seconds, so the new range is built in
                    // TimeUnit.SECONDS.
                    TimeRange ts = new TimeRange(((Number) start.getValue()).longValue(), ((Number) end.getValue()).longValue(), TimeUnit.SECONDS);
                    timeRangeSelectionModel.setSelection(ts);
                } finally {
                    allowNotify = true;
                }
            }
        }
        @Override
        public void focusGained(FocusEvent e) {
            // Deferred to the event queue, so select-all runs after the current focus event has
            // been fully handled.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    ((JTextField) e.getComponent()).selectAll();
                }
            });
        }
        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    private class LookupListenerImpl implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            // ignoring possible multiple results.
            if (timeRangeSelectionModel != null) {
                // Detached first, so the old model stops driving the spinners.
                timeRangeSelectionModel.removeChangeListener(timeSelectionListener);
            }

            timeRangeSelectionModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel == null) {
                return;
            }

            timeRangeSelectionModel.addChangeListener(timeSelectionListener);
            
            // A synthetic event whose source is the model takes the model branch of stateChanged,
            // which fills the spinners with the new model's selection.
            timeSelectionListener.stateChanged(new ChangeEvent(timeRangeSelectionModel));

        }
    }

    private javax.swing.JSpinner end;
    private javax.swing.JLabel label;
    private javax.swing.JSpinner start;
}
