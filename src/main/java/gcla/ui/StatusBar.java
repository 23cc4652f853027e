/*
 * Shows, in a left-aligned strip, the current GC log's file name and line number followed by a
 * memory indicator, and lets the user copy either to the clipboard by clicking. One listener is
 * registered on two GCLAContext lookup results, the file-position provider and the GC log, and on
 * every change it recomputes filePath and lineInFile and rewrites both labels. The click handlers
 * only read those two fields, so what they copy is whatever the last lookup change left there. The
 * constructor must build the labels before it runs the listener once by hand to fill the initial
 * state.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.spi.GCLogFilePositionInfoProvider;
import gcla.util.GCLogFilesSupport;
import gcla.util.Utilities;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

public final class StatusBar extends javax.swing.JPanel {
    /**
     * Both results feed the same listener, and a change to either one recomputes every status
     * value, not just the part that changed.
     */
    private final Lookup.Result<GCLogFilePositionInfoProvider> positionInfoLookupResult;
    private final Lookup.Result<GCLog> gcLogLookupResult;

    /**
     * Written only by the listener and read by the click handlers; null means there is no path to
     * copy and the file label is disabled.
     */
    private String filePath = null;
    /**
     * Starts at 0 and becomes -1 when no position provider is present; every reader treats a value
     * of 0 or less as no line.
     */
    private int lineInFile = 0;

    public StatusBar() {
        this.positionInfoLookupResult = GCLAContext.lookupResult(GCLogFilePositionInfoProvider.class);
        this.gcLogLookupResult = GCLAContext.lookupResult(GCLog.class);
        LookupListenerImpl lookupListener = new LookupListenerImpl();
        positionInfoLookupResult.addLookupListener(lookupListener);
        gcLogLookupResult.addLookupListener(lookupListener);
        // Must run before the manual resultChanged call below, which writes into the labels
        // created here.
        initComponents();
        // The listener is otherwise called only on later changes, so it is fired once here to show
        // the current state; the null event is never read.
        lookupListener.resultChanged(null);
    }

    public void setActiveFile() {

    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        fileNameLabel = new javax.swing.JLabel();
        fileName = new javax.swing.JLabel();
        s1 = new javax.swing.JSeparator();
        lineNumberLabel = new javax.swing.JLabel();
        lineNumber = new javax.swing.JLabel();
        s2 = new javax.swing.JSeparator();

        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 2));

        fileNameLabel.setLabelFor(fileName);
        fileNameLabel.setText("File Name:");
        add(fileNameLabel);

        // The hand cursor marks the label as clickable; the mouse callbacks give press feedback
        // and perform the copy.
        fileName.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        fileName.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                fileNameMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                fileNameMouseReleased(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fileNameMouseClicked(evt);
            }
        });
        add(fileName);

        s1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        // A fixed 12x15 preferred size gives each vertical separator its spacing in the flow
        // layout.
        s1.setPreferredSize(new java.awt.Dimension(12, 15));
        add(s1);

        lineNumberLabel.setLabelFor(lineNumber);
        lineNumberLabel.setText("Line:");
        add(lineNumberLabel);

        lineNumber.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        lineNumber.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lineNumberMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                lineNumberMouseReleased(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lineNumberMouseClicked(evt);
            }
        });
        add(lineNumber);

        s2.setOrientation(javax.swing.SwingConstants.VERTICAL);
        s2.setPreferredSize(new java.awt.Dimension(12, 15));
        add(s2);
        add(new MemoryUsageIndicator());
    }

    private void fileNameMouseClicked(java.awt.event.MouseEvent evt) {
        if (filePath != null) {
            if (evt.isShiftDown() && lineInFile > 0) {
                Utilities.copyTextToClipboard(filePath + " +" + lineInFile);
            } else {
                Utilities.copyTextToClipboard(filePath);
            }
        }
    }

    /**
     * Blue while the button is held and reset to black on release, as click feedback.
     */
    private void fileNameMousePressed(java.awt.event.MouseEvent evt) {
        fileName.setForeground(Color.blue);
    }

    private void fileNameMouseReleased(java.awt.event.MouseEvent evt) {
        fileName.setForeground(Color.black);
    }

    /**
     * Copies the number alone, e.g. "42"; nothing happens when no line is shown.
     */
    private void lineNumberMouseClicked(java.awt.event.MouseEvent evt) {
        if (lineInFile > 0) {
            Utilities.copyTextToClipboard(Integer.toString(lineInFile));
        }
    }

    private void lineNumberMousePressed(java.awt.event.MouseEvent evt) {
        lineNumber.setForeground(Color.blue);
    }

    private void lineNumberMouseReleased(java.awt.event.MouseEvent evt) {
        lineNumber.setForeground(Color.black);
    }

    private javax.swing.JLabel fileName;
    private javax.swing.JLabel fileNameLabel;
    private javax.swing.JLabel lineNumber;
    private javax.swing.JLabel lineNumberLabel;
    private javax.swing.JSeparator s1;
    private javax.swing.JSeparator s2;

    private class LookupListenerImpl implements LookupListener {
        @Override
        public void resultChanged(LookupEvent le) {
            // Both values are looked up fresh rather than taken from the event, so it makes no
            // difference which result changed or that the constructor passes null.
            GCLogFilePositionInfoProvider gcLogFilePositionInfo = GCLAContext.lookup(GCLogFilePositionInfoProvider.class);
            GCLog gcLog = GCLAContext.lookup(GCLog.class);

            lineInFile = (gcLogFilePositionInfo == null) ? -1 : gcLogFilePositionInfo.getLineInFile();
            setLineNumber(lineInFile);

            String fname = null;
            // Reset first so that a path from the previous state never survives when the new
            // provider has none.
            filePath = null;
            if (gcLogFilePositionInfo != null) {
                Path path = gcLogFilePositionInfo.getFilePath();
                if (path != null) {
                    filePath = path.toString();
                    fname = path.getFileName().toString();
                }
            }
            // The name falls back to the log's own name when the provider gives no path.
            if (fname == null && gcLog != null) {
                fname = gcLog.getName();
            }
            // The path falls back to the log's files only when there is exactly one; with several
            // files filePath stays null and the label ends up disabled.
            if (filePath == null && gcLog != null) {
                List<GCLogFilesSupport.GCLogFile> gcLogFiles = gcLog.getGCLogFiles();
                if (gcLogFiles.size() == 1) {
                    filePath = gcLogFiles.get(0).getPath().toString();
                }
            }
            setFileName(fname, filePath, lineInFile);
        }

        /**
         * The tooltip appears only when there is both a name and a path, and the Shift+Click hint
         * is added only for a positive line, which matches the condition in fileNameMouseClicked.
         * The label is enabled exactly when a path exists.
         */
        private void setFileName(String fname, String fullPath, int line) {
            fileName.setText(fname);
            if (fname == null) {
                fileName.setToolTipText(null);
            } else {
                fileName.setToolTipText((fullPath == null) ? null :
                    ("<html>Full Path: " + fullPath + "<br><br><font color='gray'><i>" +
                        "Click to copy path to Clipboard" +
                        ((line > 0) ? ("<br>" + KeyEvent.getKeyModifiersText(InputEvent.SHIFT_MASK) + "+Click to copy path +line to Clipboard") : "") +
                        "</i></font>"));
            }
            fileName.setEnabled(fullPath != null);
        }

        private void setLineNumber(int line) {
            // Zero and negative lines, including the -1 set when no provider exists, blank both
            // the label and its tooltip.
            if (line <= 0) {
                lineNumber.setText(null);
                lineNumber.setToolTipText(null);
            } else {
                lineNumber.setText(Integer.toString(line));
                lineNumber.setToolTipText("<html>Line number in the current file<br><br><i><font color='gray'>Click to copy to Clipboard</font></i></p>");
            }
        }
    }
}
