/*
 * Wraps a ProgressModel in a Swing progress monitor owned by the main frame, which pops up at once
 * and is polled by a timer every 100 ms. Each tick copies the model's progress into the monitor
 * and passes a user cancel on to the model. Callers get the instance from create, hand its model
 * to the background work, and call close to stop the timer.
 */
package gcla.ui;

import gclog.util.ProgressModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ProgressMonitor;
import javax.swing.Timer;

/**
 * Encapsulates model progress running in background task.
 */
public final class ProgressBar extends ProgressMonitor {

    private final Timer timer;
    private final ProgressModel model;

    private ProgressBar(String message, final ProgressModel model) {
        super(MainFrame.get(), message, null, 0, Integer.MAX_VALUE);
        this.model = model;
        setMillisToDecideToPopup(0);
        setMillisToPopup(0);
        timer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The model's progress is scaled to the 0..Integer.MAX_VALUE range set in the
                // constructor; for example, 0.5 becomes 1073741823.
                setProgress((int) (model.getProgress() * Integer.MAX_VALUE));
                if (ProgressBar.this.isCanceled()) {
                    model.cancel();
                }
            }
        });
    }

    public static ProgressBar create(String message) {
        ProgressBar progressBar = new ProgressBar(message, new ProgressModel());
        progressBar.start();
        return progressBar;
    }

    private void start() {
        timer.start();
    }

    /**{@inheritDoc} */
    @Override
    public void close() {
        // The timer is stopped first so no further tick updates a monitor that has already been
        // closed.
        timer.stop();
        super.close();
    }

    public ProgressModel getProgressModel() {
        return model;
    }
}
