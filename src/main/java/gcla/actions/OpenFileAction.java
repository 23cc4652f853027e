/*
 * Opens a GC log from a native file dialog when no URI is given, straight from a file URI, or
 * after downloading any other URI to a temporary file. Every route ends in openFile, which rejects
 * a missing file and hands the rest to OpenFileSupport. Downloads run in a SwingWorker whose done
 * step calls back into openFile through downloadComplete, without adding the temporary file to the
 * recent list.
 */
package gcla.actions;

import gcla.api.GCLAConfig;
import gcla.ui.MainFrame;
import gcla.ui.ProgressBar;

import gclog.util.ProgressModel;
import gclog.util.Utilities;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class OpenFileAction extends GCLAAction {
    
    private final URI uri;
    
    public OpenFileAction(URI uri) {
        // Null and non-file schemes stay as given; a file URI or one without a scheme is rebuilt
        // from its path, so a bare relative URI like logs/gc.log becomes an absolute file URI
        // under the working directory.
        this.uri = uri==null || uri.getScheme()!=null && !"file".equals(uri.getScheme()) ? uri : new File(uri.getPath()).toURI();
    }
    
    /**
     * Get action even for nonexisting file
     */
    public static OpenFileAction getAction(String file, final JComponent root) {
        // A null name keeps uri null, so the action shows the file dialog.
        URI uri = null;
        if (file!=null) {
            uri = new File(file).toURI();
        }
        return getAction(uri);
    }
    
    public static OpenFileAction getAction(URI url) {
        return new OpenFileAction(url);
    }
    
    /**
     * Opens the file given by the URI. Without a URI the user picks a file,
     * a non-file URI is downloaded first.
     */
    @Override
    protected void performActionImpl() throws Exception {
        if (uri==null) {
            FileDialog dialog = new FileDialog(MainFrame.get());
            dialog.setDirectory(GCLAConfig.getLastSelectedDir());
            dialog.setMode(FileDialog.LOAD);
            dialog.setMultipleMode(false);
            // The dialog is modal, so this blocks until the user chooses or cancels; a cancel
            // leaves getFiles empty.
            dialog.setVisible(true);
            File[] selection = dialog.getFiles();
            dialog.dispose();
            if (selection.length==0) {
                return;
            }
            openFile(selection[0], true);
        } else if ("file".equals(uri.getScheme())) {
            openFile(new File(uri.getPath()), true);
        } else {
            // The worker's constructor creates the temporary target and shows the progress bar, so
            // an IOException there leaves this method before any download starts.
            DownloadWorker downloadWorker = new DownloadWorker(uri) {
                @Override
                protected void downloadComplete(File file) {
                    OpenFileAction.this.openFile(file, false);
                }
            };
            downloadWorker.execute();
        }
    }
    
    /**
     * If successful, add this file to the Recent list.
     */
    private void openFile(File file, boolean addToRecent) {
        if (!file.exists()) {
            JOptionPane.showMessageDialog(MainFrame.get(), "File " + file + " not found", "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            Path path = file.toPath();
            OpenFileSupport.open(path, addToRecent);
        }
    }
        
    /**
     * Downloads into a temporary file off the event thread; a null result, from a rejected log or
     * an IOException, means the error was already shown and nothing is opened.
     */
    private abstract class DownloadWorker extends SwingWorker<File, Void> {
        
        private final URI uri;
        private final ProgressBar progressBar;
        private final ProgressModel progressModel;
        private final Path path;
        
        public DownloadWorker(URI uri) throws IOException {
            this.uri = uri;
            path = Utilities.createTempFileForURI(uri);
            progressBar = ProgressBar.create("Downloading ... ");
            progressModel = progressBar.getProgressModel();
        }

        @Override
        protected final File doInBackground() throws Exception {
            try {
                Path file = Utilities.downloadGCLogFile(uri, path, progressModel);
                // Null means the download was not accepted as a GC log; invokeLater is needed
                // because this runs on a worker thread.
                if (file==null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(MainFrame.get(), 
                                "Provided URL is not a valid Zing VM GC log",
                                "Error", 
                                JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    return null;
                } else {
                    return file.toFile();
                }
            } catch (IOException ex) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(MainFrame.get(), 
                                "Download failed: " + ex.getMessage(),
                                "Error", 
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
                return null;
            }
        }
        
        @Override
        protected final void done() {
            // Closed first so the bar disappears whether the download was cancelled, failed or
            // succeeded.
            progressBar.close();
            if (!progressModel.isCanceled()) {
                try {
                    File file = get();
                    if (file!=null && file.exists()) {
                        // As long as the temp directory was empty, we can delete it on exit and not worry ...
                        file.getParentFile().deleteOnExit();
                        // deleteOnExit works in reverse registration order, so the file,
                        // registered after its directory, is deleted first and the directory is
                        // empty by then.
                        file.deleteOnExit();
                        downloadComplete(file);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // Any other exception from the download arrives wrapped in ExecutionException
                    // and is only logged.
                    Logger.getLogger(OpenFileAction.DownloadWorker.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        protected abstract void downloadComplete(File file);
    }    
    
}
