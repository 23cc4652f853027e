/*
 * Shows heap usage as the text of a flat button, refreshed once per second, and asks the JVM to
 * run garbage collection when the button is clicked. A single-thread scheduler is created when the
 * button is added to a displayable hierarchy and shut down when it is removed. Both the periodic
 * heap sample and the click-triggered GC run on that scheduler thread, so a click while the button
 * is not displayed does nothing.
 */
package gcla.ui;

import java.awt.event.ActionEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Memory usage indicator in the status bar.
 * Displays current used/max values for the heap.
 * Offers user to GC manually.
 */
public final class MemoryUsageIndicator extends JButton {

    /**
     * Non-null only between addNotify and removeNotify; the click action checks for null so it
     * never submits to a missing pool.
     */
    private ScheduledExecutorService pool;

    /**
     * Constructor.
     */
    public MemoryUsageIndicator() {
        this.setAction(new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                if (pool != null) {
                    pool.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Submitted to the pool rather than called directly so the GC request
                            // does not block the Swing event thread.
                            ManagementFactory.getMemoryMXBean().gc();
                        }
                    });
                }
            }
        });
        this.setContentAreaFilled(false);
        this.setBorderPainted(false);
        this.setToolTipText("Click to force GC");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // With assertions enabled, a second addNotify without a removeNotify in between fails
        // here.
        assert pool == null;
        pool = Executors.newScheduledThreadPool(1);
        pool.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                // For example, 256 MB used of a 1024 MB maximum gives "25.0% (256.0M/1024.0M)".
                final String used = String.format("%3.1f%% (%3.1fM/%3.1fM)",
                        (double) usage.getUsed() / usage.getMax() * 100.0,
                        usage.getUsed() / 1024.0 / 1024.0,
                        usage.getMax() / 1024.0 / 1024.0);
                // The text is computed on the scheduler thread but applied on the event dispatch
                // thread, where Swing components are meant to be updated.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        MemoryUsageIndicator.this.setText(used);
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (pool != null) {
            try {
                // shutdown stops further periodic runs; the finally block clears pool even if
                // shutdown throws, so a later addNotify can create a fresh one.
                pool.shutdown();
            } finally {
                pool = null;
            }
        }
    }
}
