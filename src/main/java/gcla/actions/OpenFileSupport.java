/*
 * Loads one GC log, or a series of rotated logs, in three chained SwingWorkers, each started from
 * the previous one's done step on the event thread. The first finds the sibling rotated files and
 * asks whether to open them all, the second parses them into a GCLog behind a cancellable progress
 * bar, and the third installs the log into the global context behind an indeterminate progress
 * dialog. The later steps are inner classes of the first, so they share its path and addToRecent
 * fields; the recent list and last directory are updated only after the last step succeeds.
 */
package gcla.actions;

import gcla.api.GCLAConfig;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.RecentOpenFilesModel;
import gcla.model.api.PersistentDisplayTimeModel;
import gcla.ui.MainFrame;
import gcla.ui.ProgressBar;
import gcla.util.GCLogFilesSupport;
import gcla.util.GCLogFilesSupport.GCLogFile;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

final class OpenFileSupport {
    private OpenFileSupport() {
        
    }
    
    /**
     * Returns at once; all work and dialogs happen asynchronously in the worker chain.
     */
    public static void open(Path path, boolean addToRecent) {
        new OpenFileStep_1(path, addToRecent).execute();
    }
    
    private static class OpenFileStep_1 extends SwingWorker<List<GCLogFile>, Void> {

        private final Path path;
        private final boolean addToRecent;
        
        public OpenFileStep_1(Path path, boolean addToRecent) {
            this.path = path;
            this.addToRecent = addToRecent;
        }
        
        @Override
        protected List<GCLogFile> doInBackground() throws Exception {
            return GCLogFilesSupport.findGCLogFiles(path);
        }

        @Override
        protected void done() {
            List<GCLogFile> logFiles;
            try {
                logFiles = get();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(OpenFileSupport.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // With one file, or none, the list goes on unchanged and the user is not asked.
            int numberOfFiles = logFiles.size();
            if (numberOfFiles>1) {
                int answer = JOptionPane.showConfirmDialog(MainFrame.get(), 
                        "File " + path.getFileName() + " is one from a series of rotated gc log files for the same VM run.\n"
                        + "Do you want to open all " + numberOfFiles + " logs found next to this one? ", 
                        "Multiple gc log files found for the same VM run", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                switch (answer) {
                    case JOptionPane.YES_OPTION:
                        break;
                    case JOptionPane.NO_OPTION:
                        // No narrows the load to the file the user actually picked, ignoring its
                        // siblings.
                        logFiles = Arrays.asList(new GCLogFile[]{GCLogFile.get(path)});
                        break;
                    case JOptionPane.CANCEL_OPTION:
                    // Cancel and closing the dialog both abandon the open without loading
                    // anything.
                    case JOptionPane.CLOSED_OPTION:
                        return;
                    default:
                        // Any other answer is treated as a programming error.
                        throw new InternalError("Unhandled option " + answer);
                }
            }

            // The possibly narrowed list goes to step two, started here on the event thread.
            new OpenFileStep_2(logFiles).execute();
        }
        
        private class OpenFileStep_2 extends SwingWorker<GCLog, Void> {
            
            private final List<GCLogFile> logFiles;
            private final ProgressBar progressBar;
            
            private OpenFileStep_2(List<GCLogFile> logFiles) {
                this.logFiles = logFiles;
                // Created here, on the event thread inside step one's done, so the progress bar is
                // showing before the background parse starts.
                progressBar = ProgressBar.create("Extracting data from " + path);
            }
            
            @Override
            protected GCLog doInBackground() throws Exception {
                return GCLog.loadFrom(logFiles, progressBar.getProgressModel());
            }

            @Override
            protected void done() {
                // isCanceled reads the dialog, which close drops, so it is asked before closing
                if (progressBar.isCanceled()) {
                    progressBar.close();
                    return;
                }
                progressBar.close();
                try {
                    GCLog gcLog = get();
                    // A null log or one without data means the input was not a recognized GC log,
                    // so step three is never started.
                    if (gcLog==null || !gcLog.hasData()) {
                        JOptionPane.showMessageDialog(MainFrame.get(), 
                                "File " + path + " does not look like a Zing VM GC log",
                                "Error", 
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        new OpenFileStep_3(gcLog).execute();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(OpenFileSupport.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
        }
        
        private class OpenFileStep_3 extends SwingWorker<Void, Void> {

            private final GCLog gcLog;
            private final JDialog progressDialog;
            private final Lookup lookup;
            
            private OpenFileStep_3(GCLog gcLog) {
                this.gcLog = gcLog;
                // The frame's lookup is read here on the event thread and only the captured
                // reference is used in the background.
                this.lookup = MainFrame.get().getLookup();

                JProgressBar progressBar = new JProgressBar();
                progressBar.setIndeterminate(true);
                JOptionPane pane = new JOptionPane(new Object[]{"Initializing data", progressBar}, 
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{});

                progressDialog = pane.createDialog(MainFrame.get(), "Progress ...");
                // Non-modal is required: a modal dialog's setVisible(true) would block this
                // constructor until closed, and execute would never be reached.
                progressDialog.setModal(false);
                progressDialog.setAlwaysOnTop(true);
                // With no option buttons and closing disabled, the dialog stays until done
                // disposes it.
                progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

                // swallow key presses while the dialog is shown
                progressDialog.setFocusable(true);
                progressDialog.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        e.consume();
                    }
                });

                progressDialog.toFront();
                progressDialog.setVisible(true);
            }

            
            @Override
            protected Void doInBackground() throws Exception {
                // The new context combines the frame's lookup with the loaded GCLog and a
                // PersistentDisplayTimeModel built from it.
                GCLAContext.init(
                    new ProxyLookup(lookup, Lookups.fixed(gcLog, new PersistentDisplayTimeModel(gcLog))),
                    true);
                return null;
            }

            @Override
            protected void done() {
                // The dialog is removed before get so it never outlives a failed initialization.
                progressDialog.setVisible(false);
                progressDialog.dispose();
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(OpenFileSupport.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
                
                // Only a successful open is remembered, and only when the caller asked for it;
                // downloaded temporary files pass false.
                if (addToRecent) {
                    RecentOpenFilesModel.getModel().addFile(path.toString());
                    GCLAConfig.setLastSelectedDir(path.getParent().toString());
                }
            }
            
        }
        
    }
    
    
    
}
