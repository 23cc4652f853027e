/*
 * Shows a GC log as a one-column table in which row r holds log line r + 1, rendered as
 * highlighted HTML. Lines are loaded lazily. The table model answers from the log's line cache
 * when it can. Otherwise it posts a request to a background fetching thread, waits briefly, and if
 * the line has not arrived it returns an empty cell and asks for a repaint later; addNotify starts
 * that thread and removeNotify stops it. Arrow keys and a bracket key move the selection by
 * counting '[' and ']' on each line, and a double click opens a read-only pane for selecting and
 * copying words. The lookup exposes text search, the file position of the selected line, and
 * stepping between records of the same class.
 */
package gcla.ui;

import gcla.actions.ItemSelectionActions;
import gcla.markup.api.HTMLMarkup;
import gcla.markup.api.HTMLMarkup.FormattedHTML;
import gcla.markup.impl.TextHighlightProvider;
import gcla.model.GCLAElement;
import gcla.model.GCLog;
import gcla.model.GCLogRecordElement;
import gcla.model.SelectionController;
import gcla.model.TextSearchContext;
import gcla.model.spi.GCLogFilePositionInfoProvider;
import gcla.model.support.SimpleGCLAModel;
import gcla.util.GCLogFilesSupport;
import gcla.util.search.GCLogTextSearchTask;
import gcla.util.search.SearchTaskContinuation;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.AccessibleText;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.View;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class GCLogView extends TableViewBase {
    /**
     * Action commands shared by the key bindings and the single listener's switch below.
     */
    private static final String NEXT_PARAGRAPH = "nextParagraph";
    private static final String PREV_PARAGRAPH = "prevParagraph";
    private static final String JUMP_TO_MATCHING_BRACKET = "jumpToMatchingBracket";
    
    private final Lookup lookup;
    private final GCLog            gcLog;
    /**
     * Pixel width given to the only column and reported by the renderer's getWidth; 0 when the
     * model has no columns.
     */
    private final int              maxWidth;
    private final TextSearchPanel  searchPanel;
    /**
     * Text last selected in the cell editor pane; find() uses it to prefill the search panel when
     * it is non-empty.
     */
    private String                 selectedText;
    
    
    public GCLogView(GCLog gcLog) {
        super(new GCLogTableModel(gcLog), new ConverterImpl(gcLog));
        final CellRenderer renderer = new CellRenderer();
        final CellEditor editor = new CellEditor();
        this.gcLog = gcLog;

        // Removing the header UI hides the header; auto resize off keeps the column at the
        // computed width, so long lines scroll horizontally instead of being squeezed.
        table.getTableHeader().setUI(null);
        table.setBackground(Color.white);
        table.setDefaultRenderer(String.class, renderer);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setDefaultEditor(String.class, editor);

        final TextSearchContextImpl searchContext = new TextSearchContextImpl();

        final ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ( e.getActionCommand() == null ) return;
                switch (e.getActionCommand()) {
                    case NEXT_PARAGRAPH:
                        // Direction 1 means next and 0 means previous; jumpToParagraph adds the
                        // direction to a line number, so it is an offset, not a sign.
                        jumpToParagraph(1);
                        break;
                    case PREV_PARAGRAPH:
                        jumpToParagraph(0);
                        break;
                    case JUMP_TO_MATCHING_BRACKET:
                        jumpToMatchingBracket();
                        break;
                    default:
                        throw new InternalError();
                }
            }
        };
        table.registerKeyboardAction(listener, NEXT_PARAGRAPH,
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        table.registerKeyboardAction(listener, PREV_PARAGRAPH,
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // Shift+5 runs the matching-bracket jump.
        table.registerKeyboardAction(listener, JUMP_TO_MATCHING_BRACKET,
                KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // The three-argument overload is used here, so the ItemSelectionActions listeners receive
        // a null action command.
        table.registerKeyboardAction(ItemSelectionActions.NEXT,
                ItemSelectionActions.getKeystroke(ItemSelectionActions.NEXT),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        table.registerKeyboardAction(ItemSelectionActions.PREVIOUS,
                ItemSelectionActions.getKeystroke(ItemSelectionActions.PREVIOUS),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        if ( table.getColumnModel().getColumnCount() > 0 ) {
            final TableColumn column0 = table.getColumnModel().getColumn(0);
            final int widestLineNumber = gcLog.getWidestLineNumber();
            // load the line so the renderer below gets its text
            gcLog.getLine(widestLineNumber);
            // Rows are zero-based, hence widestLineNumber - 1; the prepared renderer holds that
            // line's rendered text.
            final CellRenderer c = (CellRenderer) table.prepareRenderer(renderer, widestLineNumber - 1, 0);
            // Tabs are counted because each one adds a fixed 35 pixels to the preferred width;
            // e.g. preferred width 800, intercell spacing 1 and 2 tabs give 800 + 1 + 70 = 871.
            int tabs = 0;
            String text = String.valueOf(c.getText());
            for ( int i = 0; i < text.length(); ++i ) {
                char ch = text.charAt(i);
                if ( ch == '\t' ) ++tabs; 
            }
            maxWidth = c.getPreferredSize().width + table.getIntercellSpacing().width + tabs*35;
            column0.setPreferredWidth(maxWidth);
        }
        else
            maxWidth = 0;
        
        searchPanel = new TextSearchPanel(table);
        searchPanel.setVisible(false);
        
        // Highlighting is global state in TextHighlightProvider, so it is reset here and then kept
        // in step with the panel: a hidden panel clears it, and each change repaints the table to
        // apply it.
        TextHighlightProvider.setText("", false);
        searchPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                final String text = searchPanel.isVisible() ? searchPanel.getSearchText() : "";
                TextHighlightProvider.setText(text, searchPanel.isCaseSensitive());
                table.invalidate();
                table.repaint();
            }
        });
        add(searchPanel, BorderLayout.SOUTH);
        
        final GCLogFileSelectionInfoProviderImpl logFileInfoProvider = 
            new GCLogFileSelectionInfoProviderImpl();
        // The lead selection index plus one is the log line; its file and line within that file go
        // to the provider, which fires a change to its listeners.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                final ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                final GCLogFilesSupport.GCLogLocationInfo location = 
                    gcLog.getGCLogLocationInfo(lsm.getLeadSelectionIndex() + 1);
                logFileInfoProvider.setFileLocation(location);
            }
        });          
        
        // The lookup is fixed at construction and holds exactly these three services.
        lookup = Lookups.fixed(searchContext, logFileInfoProvider, new SelectionControllerImpl(gcLog));
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public GCLogRecord getRecordAtRow(int row) {
        // Rows are zero-based and log lines one-based; each conversion in this class adds or
        // subtracts one.
        return gcLog.getRecordAtLine(row + 1);
    }
    
    @Override
    protected int getRowFor(GCLAElement selection) {
        return selection.getLogLineNumber() - 1;
    }
        
    @Override
    protected void installListeners() {
        // nothing to listen to
    }
    
    @Override
    protected void uninstallListeners() {
    }
    
    /**
     * Selects the line where the bracket balance started on the current line cancels out; if no
     * such line is found, the current line is selected again.
     */
    private void jumpToMatchingBracket() {
        final int line = table.getSelectedRow() + 1;
        selectFileLine(findMatchingBracket(line));
    }
    
    private void jumpToParagraph(int direction) {
        final int line = table.getSelectedRow() + direction;
        int balance = getBracketsBalance(line);
        if ( balance == 0 || (balance > 0 && direction == 0) ||
             (balance < 0 && direction == 1) )
            selectFileLine(line + direction);
        else
            selectFileLine(findMatchingBracket(line) + direction);                    
    }

    private int findMatchingBracket(int startLine) {
        int line = startLine;
        int horizon = 100;
        int balance = getBracketsBalance(line);
        int incr = balance > 0 ? 1 : -1;
        while ( horizon > 0 && balance != 0 ) {
            --horizon;
            line += incr;
            // Lines outside the log add nothing but still use up the 100-step horizon.
            if ( line > 0 && line <= gcLog.getLinesCount() )
                balance += getBracketsBalance(line);
        }
        // A balance that is still non-zero means no match was found, so the start line is
        // returned; a balanced start line is returned at once because the loop never runs.
        return balance != 0 ? startLine : line;
    }

    /**
     * Net count of '[' minus ']' on a line; a line the log returns as null counts as 0.
     */
    private int getBracketsBalance(int lineNumber) {
        int balance = 0;
        final CharSequence text = gcLog.getLine(lineNumber);
        if ( text != null ) {
            for ( int i = 0; i < text.length(); ++i ) {
                char c = text.charAt(i);
                if ( c == '[' )
                    ++balance;
                else if ( c == ']' )
                    --balance;
            }
        }
        return balance;
    }
    
    private void selectFileLine(int line) {
        // Lines outside 1..line count are ignored, so the selection stays put at either end of the
        // log.
        if ( line > 0 && line <= gcLog.getLinesCount() ) {
            final int row = line - 1;
            table.getSelectionModel().setSelectionInterval(row, row);
            ensureRowIsVisible(row); 
        }
    }

    @Override
    public void addNotify() {
        final TableModel model = table.getModel();
        // getValueAt hands uncached lines to the fetching thread, so the thread is created before
        // the component is realized and painted.
        LineFetchingThread.createAndStartForModel(model);
        super.addNotify();
        // Focusing the table lets its key bindings respond at once.
        table.requestFocusInWindow();
    }
    
    @Override
    public void removeNotify() {
        super.removeNotify();
        ((GCLogTableModel)table.getModel()).setFetchingThread(null);
    }
    
    @Override
    protected Timestamp getTimestampForRow(int row) {
        return gcLog.getLogTimestampAtLine(row + 1);
    }
    
    /**
     * Single-column String model over the log whose cells are filled on demand through the
     * fetching thread.
     */
    public static final class GCLogTableModel extends AbstractTableModel {
        private final GCLog gcLog;
        private LineFetchingThread fetchThread;

        private GCLogTableModel(GCLog gcLog) {
            this.gcLog = gcLog;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell reports editable so the table consults the cell editor, which allows only
            // double clicks; edited values are not kept, since setValueAt is AbstractTableModel's
            // empty one.
            return true;
        }

        @Override
        public int getRowCount() {
            return gcLog == null ? 0 : gcLog.getLinesCount();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }
        
        /**
         * Installs a new fetching thread and tells any previous one to exit; null only stops the
         * current one.
         */
        private void setFetchingThread(LineFetchingThread fetchThread) {
            if ( this.fetchThread != null )
                this.fetchThread.exit();
            this.fetchThread = fetchThread;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Returns the cached line when the log has it; otherwise the line is fetched on the
            // background thread.
            if ( gcLog == null || columnIndex != 0 ) return null;
            CharSequence result;
            if ( (result = gcLog.getCachedLine(rowIndex + 1)) != null )
                return result;
            
            final LineFetchRequest request = new LineFetchRequest(rowIndex + 1);
            // The request's monitor is held from submission until the continuation is set, and the
            // fetch thread must take that monitor to notify. So either the content is read here or
            // the thread sees the continuation afterwards.
            synchronized ( request ) {
                fetchThread.submitRequest(request);
                try {
                    // Waits at most 2 ms, so painting is not held up for long; a line read within
                    // that time is returned directly.
                    request.wait(2);
                } catch (InterruptedException ex) {
                    Thread.interrupted();
                    // we should continue new requests. 
                }
                if ( (result = request.line_content) != null )
                    return result;
                // The continuation, run later on the event thread, marks this cell updated, which
                // makes the table ask for its value again.
                request.continuation = new Runnable() {
                    @Override
                    public void run() {
                        fireTableCellUpdated(rowIndex, 0);
                    }
                };
                return "";
            }
        }
    }
    
    /**
     * Renders each line as HTML markup for its row's record, with an optional highlight background
     * and a tooltip describing the field under the mouse.
     */
    private final class CellRenderer extends DefaultTableCellRenderer {
        private final HTMLMarkup gclaMarkup = new HTMLMarkup();
        
        @Override
        public String getToolTipText(MouseEvent event ) {
            // The "html" client property holds the view Swing installs for HTML label text;
            // without it or accessible text there is no tooltip. y is set to 0 so the index is
            // taken on the first text row, and the index is clamped to the last character.
            final AccessibleText accessibleText = 
                this.getAccessibleContext().getAccessibleText();
            final View textView = 
                (View)this.getClientProperty( "html" );
            if ( accessibleText == null || textView == null ) return null;
            final Point point = event.getPoint();
            point.y = 0;
            try {
                final Document doc = textView.getDocument();
                String text = doc.getText(0, doc.getLength());
                int char_index = Math.min(accessibleText.getIndexAtPoint(point), text.length() - 1);
                return GCLogLineInfoProvider.getFieldDescriptionStringAtChar(text, char_index);
            } catch (BadLocationException ex) {
                Logger.getLogger(GCLogView.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }
        
        @Override
        public int getWidth() {
            // Reporting maxWidth instead of the real width makes the text lay out at the column
            // width computed in the constructor.
            return maxWidth;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The markup depends on the row's record as well as the text; its highlight colour,
            // when present, replaces the table background for this cell.
            final FormattedHTML ht = gclaMarkup.highlight(
                    GCLogView.this.getRecordAtRow(row), String.valueOf(value), isSelected);
            setBackground(ht.highlight == null ? table.getBackground() : ht.highlight);
            return super.getTableCellRendererComponent(table, ht.html, isSelected, hasFocus, row, column);
        }
    } 
    
    /**
     * Read-only HTML pane shown on double click, so a word can be selected and copied from a line.
     */
    private final class CellEditor extends AbstractCellEditor implements TableCellEditor {
        private final HTMLMarkup gclaMarkup = new HTMLMarkup();
        private final Action selectWordAction;
        private MouseEvent activationMouseEvent;
        private final JTextPane editorComp = new JTextPane() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // Draws an outline in the table's selection colour around the pane, sized from the
                // clip height.
                g.setColor(table.getSelectionBackground());
                final Rectangle r = g.getClipBounds();
                g.drawRect(0, 0, getWidth(), r.height - 1);
            }
        };        

        public CellEditor() {
            // The caret listener keeps the outer selectedText current for find(), and the menu
            // shortcut key plus C is bound to copy in the focused input map.
            editorComp.setContentType("text/html");
            editorComp.setEditable(false);
            editorComp.setBorder(new EmptyBorder(-5, 5, 0, 0));
            editorComp.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    selectedText = editorComp.getSelectedText();
                }
            });
            selectWordAction = 
                    editorComp.getActionMap().get("select-word");
            int keyMask = 
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            KeyStroke copy = 
                    KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask, false);
            InputMap im = editorComp.getInputMap(JComponent.WHEN_FOCUSED);
            im.put(copy, DefaultEditorKit.copyAction);
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            // Only mouse events with two or more clicks start editing; the event is kept so the
            // editor can select the word at that click.
            if ( super.isCellEditable(e) && e instanceof MouseEvent ) {
                activationMouseEvent = (MouseEvent)e;
                return activationMouseEvent.getClickCount() >= 2;
            }
            else
                return false;
        }
        
        @Override
        public Object getCellEditorValue() {
            return editorComp.getText();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, 
                Object value, boolean isSelected, final int row, int column) {
            // Uses the same markup as the renderer. select-word is deferred with invokeLater so it
            // runs after the current event is handled, and it carries the activation event's time
            // and modifiers.
            final FormattedHTML ht = 
                gclaMarkup.highlight(
                    GCLogView.this.getRecordAtRow(row), String.valueOf(value), isSelected);
            editorComp.setText(ht.html);
            final MouseEvent me = activationMouseEvent;
            if ( me != null )
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        selectWordAction.actionPerformed(
                            new ActionEvent(
                                editorComp, ActionEvent.ACTION_PERFORMED, null, me.getWhen(), me.getModifiers()));
                    }
                });
            return editorComp;
        }     
    };
    
    /**
     * Lines without a record become a plain GCLAElement with a null record; other lines become a
     * RecordElement that keeps the row for SelectionControllerImpl.
     */
    private static class ConverterImpl implements TableRowToInfoCoverter {
        private final GCLog gcLog;

        private ConverterImpl(GCLog gcLog) {
            this.gcLog = gcLog;
        }
        
        @Override
        public GCLAElement getElementAtRow(TableViewBase view, int row) {
            final int line = row + 1;
            final GCLogRecord record = gcLog.getRecordAtLine(line);
            return record == null ?
                new GCLAElement(null, line) :
                new RecordElement(row, record);
        }
    }
    
    private static class RecordElement extends GCLogRecordElement {
        private final int row;

        public RecordElement(int row, GCLogRecord record) {
            super(record);
            this.row = row;
        }
    }
    
    /**
     * Steps to the nearest record whose concrete class equals the given record's class, scanning
     * row by row, and returns null when none exists. Example: at row 5 with class X, rows 6 and 7
     * holding other classes and row 8 holding X, getNext returns row 8.
     */
    private static class SelectionControllerImpl extends SelectionController<RecordElement> {
        private final GCLog gcLog;

        private SelectionControllerImpl(GCLog gcLog) {
            super(RecordElement.class);
            this.gcLog = gcLog;
        }

        @Override
        public RecordElement getNext(RecordElement element) {
            for ( int i = element.row + 1; i < gcLog.getLinesCount(); ++i ) {
                final GCLogRecord record = gcLog.getRecordAtLine(i + 1);
                if ( record != null &&
                     element.getGCLogRecord().getClass().equals(record.getClass()) )
                        return new RecordElement(i, record);
            }
            return null;
        }

        @Override
        public RecordElement getPrevious(RecordElement element) {
            for ( int i = element.row - 1; i >= 0; --i ) {
                final GCLogRecord record = gcLog.getRecordAtLine(i + 1);
                if ( record != null &&
                     element.getGCLogRecord().getClass().equals(record.getClass()) )
                        return new RecordElement(i, record);
            }
            return null;
        }
    }
    
    private class TextSearchContextImpl implements TextSearchContext {
        private GCLogTextSearchTask currentTask;
        /**
         * Last search text, kept between calls so the panel reopens with it when nothing is
         * selected in the editor.
         */
        private String text;
        
        @Override
        public void cancel() {
            if ( currentTask != null ) currentTask.cancel();
        }

        @Override
        public void find() {
            // Editing is stopped before the panel opens; text selected in the editor takes
            // priority over the previous search text.
            cancelEditor();
            if ( selectedText != null && !selectedText.isEmpty() )
                text = selectedText;
            searchPanel.setSearchText(text);
            searchPanel.setVisible(true);
        }

        @Override
        public void findNext() {
            search(GCLogTextSearchTask.SearchDirection.FORWARD);
        }

        @Override
        public void findPrevious() {
            search(GCLogTextSearchTask.SearchDirection.BACKWARD);
        }

        /**
         * Stops editing and any running search, then searches from the selected row's line (row +
         * 1) in the given direction; an empty search text opens the panel instead. The task
         * reports a hit through the continuation, which selects and reveals that line.
         */
        private void search(GCLogTextSearchTask.SearchDirection direction) {
            cancelEditor();
            if ( currentTask != null ) currentTask.cancel();
            text = searchPanel.getSearchText();
            if ( text.isEmpty() ) {
                find(); 
                return;
            }
            final SearchTaskContinuation continuation = new SearchTaskContinuation() {
                @Override
                public void lineFound(int line) {
                    selectFileLine(line);
                }
            };
            currentTask = GCLogTextSearchTask.submit(
                gcLog, text, table.getSelectedRow() + 1 , direction, 
                searchPanel.isCaseSensitive(), searchPanel, continuation);
        }
        
       private void cancelEditor() {
            final TableCellEditor editor = table.getCellEditor();
            if ( editor != null )
                editor.cancelCellEditing();
        }
    }    

    /**
     * Holds the file location of the lead selected line; with no location set it reports a null
     * path and line -1.
     */
    private static class GCLogFileSelectionInfoProviderImpl extends SimpleGCLAModel implements GCLogFilePositionInfoProvider {
        private GCLogFilesSupport.GCLogLocationInfo selection;

        private void setFileLocation(GCLogFilesSupport.GCLogLocationInfo location) {
            selection = location;
            fireChange();
        }
        
        @Override
        public Path getFilePath() {
            return selection == null ? null : selection.getGCLogFile().getPath();
        }

        @Override
        public int getLineInFile() {
            return selection == null ? -1: selection.getLineInFile();
        }
    }
    
    /**
     * One request for a one-based line: the fetch thread fills line_content, and getValueAt sets
     * continuation only when its brief wait ends without content.
     */
    private static final class LineFetchRequest {
        private final int line_number;
        private Runnable continuation = null;
        private CharSequence line_content = null;
        
        public LineFetchRequest(int line_number) {
            this.line_number = line_number;
        }
    }
    
    /**
     * Daemon thread serving line requests last-in first-out from a fixed ring of 300 slots, so the
     * most recently requested line is read first.
     */
    private static final class LineFetchingThread extends Thread {
        private static final int RING_BUFFER_SIZE = 300;
        
        private final Lock lock = new ReentrantLock();
        private final Condition request_added = lock.newCondition();
        private final LineFetchRequest[] ring_buffer;
        private final GCLogTableModel model;
        private final AtomicBoolean exit = new AtomicBoolean(false);
        private int requests_count;
        private int current_idx;

        private LineFetchingThread(GCLogTableModel model) {
            setName("LineFetchingThread");
            setDaemon(true);
            ring_buffer = new LineFetchRequest[RING_BUFFER_SIZE];
            this.model = model;
            current_idx = 0;
            requests_count = 0;
        }

        public static void createAndStartForModel(TableModel model) {
            if ( model instanceof GCLogTableModel ) {
                GCLogTableModel m = (GCLogTableModel)model;
                final LineFetchingThread thread = new LineFetchingThread(m);
                m.setFetchingThread(thread);
                thread.start();
            }
        }
        
        /**
         * Pushes at current_idx and advances it. The count is capped at 300, so when 300 requests
         * are pending each push overwrites the slot at current_idx, which holds the oldest pending
         * request.
         */
        public void submitRequest(LineFetchRequest request) {
            lock.lock();
            try {
                ring_buffer[current_idx] = request;
                current_idx = (current_idx + 1) % RING_BUFFER_SIZE;
                requests_count = Math.min(requests_count + 1, RING_BUFFER_SIZE);
                request_added.signal();
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void run() {
            // Waits under the lock until a request exists, pops the newest one, and reads the line
            // outside the lock so submitRequest is not blocked during the read. An interrupt while
            // waiting ends the thread; otherwise the exit flag is checked before each request.
            while ( !exit.get() ) {
                final LineFetchRequest request;
                lock.lock();
                try {
                    while ( requests_count == 0 ) {
                        try {
                            request_added.await();
                        } catch (InterruptedException ex) {
                            Thread.interrupted();
                            return;
                        }
                    }
                    --requests_count;
                    // Adding RING_BUFFER_SIZE keeps the index non-negative: from 0 it becomes 299.
                    current_idx = (RING_BUFFER_SIZE + current_idx - 1) % RING_BUFFER_SIZE;
                    request = ring_buffer[current_idx];
                }                
                finally {
                    lock.unlock();
                }
                request.line_content = model.gcLog.getLine(request.line_number);
                // Taking the request's monitor waits until getValueAt has left its synchronized
                // block, so continuation is read only after getValueAt has decided whether it
                // needs one.
                synchronized (request) {
                    request.notify();
                }
                if ( request.continuation != null ) {
                    // The continuation fires a table event, so it is posted to the event dispatch
                    // thread.
                    SwingUtilities.invokeLater(request.continuation);
                }
            }
        }
        
        public void exit() {
            // The interrupt wakes the thread if it is waiting for a request; otherwise the flag
            // stops it after the current read.
            exit.set(true);
            interrupt();
        }
    }
}
