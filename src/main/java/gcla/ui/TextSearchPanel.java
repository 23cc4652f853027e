package gcla.ui;
// TEMPORARY BRIDGE: replaced by the real class
import gcla.util.search.SearchProgressListener;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
public final class TextSearchPanel extends JPanel implements SearchProgressListener {
    private String text = "";
    public TextSearchPanel(JTable table) { }
    public String getSearchText() { return text; }
    public void setSearchText(String text) { this.text = text == null ? "" : text; }
    public boolean isCaseSensitive() { return false; }
    public void addChangeListener(ChangeListener l) { }
    @Override public void startProgress(int max) { }
    @Override public void setProgress(int value) { }
    @Override public void stopProgress() { }
}
