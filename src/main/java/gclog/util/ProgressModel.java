/*
 * Holds progress, maximum and a cancel flag in separate atomics, so one thread can update them
 * while another reads or cancels without a lock. After cancel, every setter and addProgress throws
 * CancellationException, which is how the working thread is told to stop. The getters keep working
 * after cancellation.
 */
package gclog.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Model of some progress. Progress is reported as the fraction of the maximum.<p>
 * Methods setting or advancing progress throw CancellationException once the model is canceled.
 *
 */
public final class ProgressModel {

    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final AtomicLong progress = new AtomicLong(0);
    private final AtomicLong maximum = new AtomicLong(0);

    public void setProgress(long abs) throws CancellationException {
        if (canceled.get()) {
            throw new CancellationException();
        }
        progress.set(abs);
    }

    public double getProgress() {
        long max = maximum.get();
        // A zero maximum gives 0.0 instead of dividing by zero. Progress 250 with maximum 1000
        // gives 0.25, and the ratio is not capped at 1.
        return max == 0 ? 0.0 : ((double) progress.get()) / ((double) max);
    }

    public void addProgress(long delta) throws CancellationException {
        if (canceled.get()) {
            throw new CancellationException();
        }
        progress.addAndGet(delta);
    }

    public void setMaximum(long size) throws CancellationException {
        if (canceled.get()) {
            throw new CancellationException();
        }
        maximum.set(size);
    }

    public long getMaximum() {
        return maximum.get();
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    public void cancel() {
        // Cancellation cannot be undone; no method clears the flag.
        canceled.set(true);
    }
}
