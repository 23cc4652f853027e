/*
 * Renders a TableDefinition as a JTable whose first column is a timestamp and whose other columns
 * come from the definition, shifted by one. ModelImpl supplies the data, and ConverterImpl turns a
 * row into a record element. getRowFor goes the other way, finding the row for a selected record's
 * timestamp. Timestamps are formatted through the shared DisplayTimeModel, and a listener on that
 * model re-renders all cells when it changes; the listener is added and removed through the base
 * class's install and uninstall hooks.
 */
package gcla.ui;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLogRecordElement;
import gcla.tables.TableDefinition;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

final public class TableView extends TableViewBase {
    private final DisplayTimeModel displayTimeModel = GCLAContext.lookup(DisplayTimeModel.class);
    private final TimeUnitsListener timeUnitsListener;

    private final TableDefinition td;

    public TableView(TableDefinition td) {
        super(new ModelImpl(td), new ConverterImpl(td));

        this.td = td;
        this.timeUnitsListener = new TimeUnitsListener();

        // With no sorter, view and model row indices coincide, so rows stay in the definition's
        // order.
        table.setRowSorter(null);
        // many columns: scroll sideways instead of squeezing them unreadable
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setDefaultRenderer(new HeaderRendererImpl(table.getTableHeader().getDefaultRenderer()));
        table.setDefaultRenderer(Object.class, new CellRendererImpl());
    }

    @Override
    protected int getRowFor(GCLAElement selection) {
        if (selection instanceof GCLogRecordElement) {
            Timestamp timestamp = ((GCLogRecordElement)selection).getGCLogRecord().getLogTimestamp();
            // Only GCLogRecordElement selections carry a timestamp to match, and any other kind
            // yields -1.
            return td.getClosestRow(timestamp);
        }
        return -1;
    }

    @Override
    public GCLogRecord getRecordAtRow(int row) {
        return td.getInfo(row);
    }

    @Override
    protected Timestamp getTimestampForRow(int row) {
        // Model column 0 holds the timestamp, and its declared class is Timestamp; the index
        // conversion keeps this right should a sorter be installed.
        return (Timestamp) table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
    }
    
    @Override
    protected void installListeners() {
        // Paired with uninstallListeners so that the view stops reacting to display-time changes
        // once it is removed.
        displayTimeModel.addChangeListener(timeUnitsListener);        
    }

    @Override
    protected void uninstallListeners() {
        displayTimeModel.removeChangeListener(timeUnitsListener);        
    }

    private class HeaderRendererImpl extends DefaultTableCellRenderer {
        private final TableCellRenderer rend;

        public HeaderRendererImpl(TableCellRenderer rend) {
            this.rend = rend;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, 
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JComponent comp = (JComponent) rend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Column 0 is the timestamp column, and the others map to definition index column - 1,
            // e.g. header column 3 shows td.getColumnTooltip(2).
            if (column > 0) {
            	comp.setToolTipText(td.getColumnTooltip(column - 1));
            } else {
            	comp.setToolTipText("Timestamp");
            }
            return comp;
        }
    }
    
    private class CellRendererImpl extends DefaultTableCellRenderer {

        /**
         * Overriding the getter right-aligns every cell, whatever alignment is set on the
         * renderer.
         */
        @Override
        public int getHorizontalAlignment() {
            return SwingConstants.RIGHT;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, 
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String str;
            if (value != null) {
                final Class<?> type = value.getClass();
                // isAssignableFrom on the value's class is true for a Timestamp value, which is
                // then formatted with the DisplayTimeModel's SIMPLE format.
                if (type.isAssignableFrom(Timestamp.class)) {
                    Timestamp ts = (Timestamp)value;
                    str = displayTimeModel.convertToString(ts, DisplayTimeModel.TimeFormat.SIMPLE);
                } else if (type.isAssignableFrom(Double.class)) {
                    // Doubles get three decimals, e.g. 12.34567 shows as "12.346"; the 3 is only a
                    // minimum width.
                    str = String.format("%3.3f", value);
                } else {
                    str = value.toString();
                }
            } else {
                // Null cells render as empty text rather than "null".
                str = "";
            }
            return super.getTableCellRendererComponent(table, str, isSelected, hasFocus, row, column);
        }
    }
    
    private static class ModelImpl extends AbstractTableModel {
        private final TableDefinition td;

        public ModelImpl(TableDefinition td) {
            this.td = td;
        }
        
        @Override
        public int getRowCount() {
            return td.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return td.getColumnCount();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Unlike the name and class lookups, the index is passed unshifted, so td answers
            // column 0 with the timestamp itself.
            return td.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public String getColumnName(int columnIndex) {
            // Table column n reads definition column n - 1 because column 0 is taken by the
            // timestamp.
            if (columnIndex == 0) {
                return "Timestamp";
            }
            return td.getColumnName(columnIndex - 1);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Timestamp.class;
            }
            return td.getColumnType(columnIndex - 1);
        }
    }

    private static class ConverterImpl implements TableViewBase.TableRowToInfoCoverter {
        private final TableDefinition td;

        public ConverterImpl(TableDefinition td) {
            this.td = td;
        }

        @Override
        public GCLAElement getElementAtRow(TableViewBase view, int row) {
            // Each request wraps td.getInfo(row) in a new RecordElement, so the same row yields a
            // distinct element object every time.
            return new RecordElement(td.getInfo(row));
        }
    }

    private static class RecordElement extends GCLogRecordElement {
        public RecordElement(GCLogRecord record) {
            super(record);
        }
    }
    
    private class TimeUnitsListener implements ChangeListener {

        /**
         * Firing data-changed makes every cell re-render, so timestamps pick up the new display
         * format.
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            ((ModelImpl)table.getModel()).fireTableDataChanged();
        }
    }
}
