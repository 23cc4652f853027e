/*
 * Input stream filter that reports the bytes read through it to a ProgressModel. The model's
 * maximum is the stream's total size (0 when it is not known); once the model is canceled, the
 * next read throws InterruptedIOException, which readers treat as a cancellation (also when
 * the model is canceled before the stream is created or while a read is under way).
 */
package gclog.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;

public final class ProgressMonitorInputStream extends FilterInputStream {

    private final ProgressModel progressModel;

    public ProgressMonitorInputStream(ProgressModel progressModel, InputStream in, long totalBytes) {
        super(in);
        this.progressModel = progressModel;
        try {
            progressModel.setMaximum(Math.max(0, totalBytes));
        } catch (CancellationException ex) {
            // already canceled: the first read throws
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkCanceled();
        final int n = super.read(b, off, len);
        if (n > 0) {
            addProgress(n);
        }
        return n;
    }

    // the model throws CancellationException once canceled, e.g. by a cancel during the read
    private void addProgress(long bytes) throws InterruptedIOException {
        try {
            progressModel.addProgress(bytes);
        } catch (CancellationException ex) {
            throw new InterruptedIOException("canceled");
        }
    }

    private void checkCanceled() throws InterruptedIOException {
        if (progressModel.isCanceled()) {
            throw new InterruptedIOException("canceled");
        }
    }
}
