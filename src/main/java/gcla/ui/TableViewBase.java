/*
 * Base of the table views (the GC log lines, a table definition's rows): a JTable in a scroll pane.
 * Selecting rows selects the element of the lead row in GCLAElementSelectionModel and the time span
 * of the selected rows in the SelectedTimeRangeModel; an element selected elsewhere selects its row.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.TimeRangeSelectionModel;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.openide.util.Lookup;

public abstract class TableViewBase extends JPanel implements Lookup.Provider {

    public interface TableRowToInfoCoverter {
        GCLAElement getElementAtRow(TableViewBase view, int row);
    }

    protected final JTable table;
    private final TableRowToInfoCoverter converter;
    private final GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();
    private final TimeRangeSelectionModel.SelectedTimeRangeModel timeRangeModel =
        GCLAContext.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class);
    private final ChangeListener elementListener = new ElementSelectionListener();
    // true while a selection is passed on, so that it does not come back
    private boolean updating;

    protected TableViewBase(TableModel model, TableRowToInfoCoverter converter) {
        super(new BorderLayout());
        this.converter = converter;
        table = new JTable(model);
        final JScrollPane scrollPane = new JScrollPane(table);
        ScrollBarUIEx.setup(scrollPane, false);
        add(scrollPane, BorderLayout.CENTER);
        // Swing tells the last added listener first: a subclass's (GCLogView's file position) runs before this one
        table.getSelectionModel().addListSelectionListener(new RowSelectionListener());
    }

    @Override
    public Lookup getLookup() {
        return Lookup.EMPTY;
    }

    public abstract GCLogRecord getRecordAtRow(int row);

    protected abstract int getRowFor(GCLAElement selection);

    protected abstract Timestamp getTimestampForRow(int row);

    protected abstract void installListeners();

    protected abstract void uninstallListeners();

    @Override
    public void addNotify() {
        super.addNotify();
        installListeners();
        selectionModel.addChangeListener(elementListener);
        // once laid out, show the element that is already selected
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (isDisplayable()) {
                    getRootPane().validate();
                    elementListener.stateChanged(null);
                }
            }
        });
    }

    @Override
    public void removeNotify() {
        selectionModel.removeChangeListener(elementListener);
        uninstallListeners();
        super.removeNotify();
    }

    /**
     * Scrolls a row that is not visible into the middle of the view.
     */
    protected void ensureRowIsVisible(int row) {
        final Rectangle lineRect = new Rectangle(table.getCellRect(row, 0, true));
        final Rectangle visibleRect = table.getVisibleRect();
        lineRect.width = 99;
        visibleRect.width = 100;
        // a view not laid out yet has nothing to scroll; addNotify shows the row once it is
        if (visibleRect.height > 0 && !visibleRect.contains(lineRect)) {
            lineRect.y -= (visibleRect.height - lineRect.height) / 2;
            lineRect.height = visibleRect.height;
            table.scrollRectToVisible(lineRect);
        }
    }

    private final class RowSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            final ListSelectionModel lsm = table.getSelectionModel();
            final int row = lsm.getLeadSelectionIndex();
            if (updating || e.getValueIsAdjusting() || row < 0 || !lsm.isSelectedIndex(row)) {
                return;
            }
            updating = true;
            try {
                timeRangeModel.setSelection(new TimeRange(
                    getTimestampForRow(lsm.getMinSelectionIndex()),
                    getTimestampForRow(lsm.getMaxSelectionIndex())));
                selectionModel.setSelectedElement(converter.getElementAtRow(TableViewBase.this, row));
            } finally {
                updating = false;
            }
        }
    }

    private final class ElementSelectionListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            final GCLAElement element = selectionModel.getSelectedElement();
            if (updating || element == null) {
                return;
            }
            final int row = getRowFor(element);
            if (row < 0) {
                return;
            }
            updating = true;
            try {
                table.getSelectionModel().setSelectionInterval(row, row);
                ensureRowIsVisible(row);
            } finally {
                updating = false;
            }
        }
    }
}
