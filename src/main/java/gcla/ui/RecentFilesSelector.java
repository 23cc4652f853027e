/*
 * Shows a menu of recently opened files from RecentOpenFilesModel and rebuilds it whenever the
 * model reports a change. Every file item shares one action that opens the full path carried in
 * the item's action command. A separator and a confirmation-guarded item that empties the model's
 * list follow the files.
 */
package gcla.ui;

import gcla.actions.OpenFileAction;
import gcla.model.RecentOpenFilesModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class RecentFilesSelector extends JMenu {

    /**
     * Shared by every file item; the file to open comes from the action command set on each item.
     */
    private final AbstractAction action;
    private final ChangeListener listener;

    public RecentFilesSelector() {
        super("Open Recent Files");
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OpenFileAction.getAction(e.getActionCommand(), MainFrame.get().getRootPane()).actionPerformed(e);
            }
        };
        listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateItems();
            }
        };
        updateItems();
        RecentOpenFilesModel.getModel().addChangeListener(listener);
    }

    private void updateItems() {
        // Model changes may be reported off the event dispatch thread, so the menu rebuild is
        // moved onto it.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateItemsImpl();
                }
            });
        } else {
            updateItemsImpl();
        }
    }

    private void updateItemsImpl() {
        removeAll();
        final List<String> recentFiles = RecentOpenFilesModel.getModel().getFiles();
        for (String recentFile : recentFiles) {
            // The label shows only the file name; the tooltip and the action command carry the
            // full path.
            String fname = new File(recentFile).getName();
            JMenuItem item = new JMenuItem();
            item.setAction(action);
            item.setText(fname);
            item.setToolTipText(recentFile);
            item.setActionCommand(recentFile);
            add(item);
        }
        add(new JPopupMenu.Separator());
        JMenuItem clear = new JMenuItem();
        clear.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int answer = JOptionPane.showConfirmDialog(MainFrame.get(),
                        "Are you shure you want to clear the Open Recent File menu?",
                        "Clear Recent Files List", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    // Replacing the model's list with an empty list clears the history.
                    RecentOpenFilesModel.getModel().setFiles(Collections.<String>emptyList());
                }
            }

            // Uses the list captured at rebuild time, so the clear item is disabled while the menu
            // holds no files.
            @Override
            public boolean isEnabled() {
                return !recentFiles.isEmpty();
            }
        });
        clear.setText("Clear Recent Files List ...");
        clear.setToolTipText("Clear Recent Files List ...");
        add(clear);
    }
}
