package gcla.ui;
// TEMPORARY BRIDGE: replaced by the real class
import gcla.model.GCLAElement;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import org.openide.util.Lookup;
public abstract class TableViewBase extends JPanel implements Lookup.Provider {
    public interface TableRowToInfoCoverter { GCLAElement getElementAtRow(TableViewBase view, int row); }
    protected final JTable table;
    protected TableViewBase(TableModel model, TableRowToInfoCoverter converter) {
        super(new BorderLayout());
        table = new JTable(model);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }
    @Override public Lookup getLookup() { return Lookup.EMPTY; }
    public abstract GCLogRecord getRecordAtRow(int row);
    protected abstract int getRowFor(GCLAElement selection);
    protected abstract Timestamp getTimestampForRow(int row);
    protected abstract void installListeners();
    protected abstract void uninstallListeners();
    protected void ensureRowIsVisible(int row) { }
}
