/*
 * Shows a summary of a GC log as a two-column table of attributes and values, without a column
 * header. Rows whose value is null become bold group headers, all drawn by one shared label. The
 * table is rebuilt each time the display time model changes, and it listens to that model only
 * while the view is displayed. A search panel at the bottom sets the highlighted text and drives a
 * find next/previous search that wraps around the rows. Cells holding VM flag entries get tooltips
 * that describe the flag.
 */
package gcla.ui;

import gcla.markup.api.HTMLMarkup;
import gcla.markup.impl.TextHighlightProvider;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.GCLogSummary;
import gcla.model.TextSearchContext;
import gcla.util.Utilities;
import gcla.zvmoptions.VMFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.accessibility.AccessibleText;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.openide.util.Lookup;

public final class GCLogSummaryView extends ContentPanel implements ChangeListener {
    private final JTable table;
    /**
     * Row indexes of group headers in the current model; they are rebuilt with each model, and the
     * renderer checks each row against them.
     */
    private final List<Integer> groupHeaders = new ArrayList<>();
    /**
     * One label serves every header cell, and the renderer resets its text for each cell it
     * paints.
     */
    private final JLabel groupHeader;
    private final TextSearchPanel searchPanel;
    private final GCLog gcLog;
    private final DisplayTimeModel displayTimeModel = GCLAContext.lookup(DisplayTimeModel.class);

    public GCLogSummaryView(final GCLog gcLog) {
        super(Lookup.EMPTY);
        setLayout(new BorderLayout());
        this.gcLog = gcLog;

        groupHeader = new JLabel();
        // The 5-pixel left inset indents the header text, and the painted line underlines the
        // header row.
        groupHeader.setBorder(new EmptyBorder(0, 5, 0, 0) { // top, left, bottom, right
            @Override
            public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
                g.setColor(Color.DARK_GRAY);
                // This shifts the line down to the last pixel row of a table row, so it sits at
                // the bottom of the header cell.
                g.translate(0, table.getRowHeight() - 1);
                g.drawLine(0, 0, c.getWidth(), 0);
            }
        });

        // This model starts with no rows; updateTableModel replaces it at once.
        final DefaultTableModel model = new DefaultTableModel(0, 2);
        table = new JTableImpl(model);
        table.setDefaultRenderer(Object.class, new CellRenderer());
        // With no editor found for cell values, editing can't start, so the cells stay read-only.
        table.setDefaultEditor(Object.class, null);
        table.setTableHeader(null);
        table.setBackground(Color.WHITE);
        // This has to run after the renderer is set, because setColumnWidths measures cells
        // through the table's renderer.
        updateTableModel();
        Utilities.fixCopyPasteActionHotKeys(table);
        final JScrollPane scrollPane = new JScrollPane(table);
        ScrollBarUIEx.setup(scrollPane, false);
        add(scrollPane, BorderLayout.CENTER);

        ic.add(new TextSearchContextImpl());
        searchPanel = new TextSearchPanel(table);
        searchPanel.setVisible(false);
        // This clears the highlight text held by TextHighlightProvider, so the new table starts
        // with nothing highlighted.
        TextHighlightProvider.setText("", false);
        searchPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // When the panel is hidden, the highlight text becomes empty, which clears the
                // highlighting.
                final String text = searchPanel.isVisible() ? searchPanel.getSearchText() : "";
                TextHighlightProvider.setText(text, searchPanel.isCaseSensitive());
                // The cells are repainted so the renderer picks up the new highlight text.
                table.invalidate();
                table.repaint();
            }
        });
        add(searchPanel, BorderLayout.SOUTH);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        final Font font = table.getFont();
        // Font metrics are read here, once the component has a display; the row height is set to
        // one line of the table font.
        groupHeader.setFont(font.deriveFont(Font.BOLD));
        final FontMetrics metrics = table.getFontMetrics(font);
        table.setRowHeight(metrics.getHeight());
        // This pairs with the removal in removeNotify, so a view that is not displayed neither
        // rebuilds nor stays registered with the shared model.
        displayTimeModel.addChangeListener(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        displayTimeModel.removeChangeListener(this);
    }

    /**
     * Column 0 gets the widest preferred width of its rendered cells plus 1, but never less than
     * 300, then 20 more; that total is also its maximum, so extra space goes to the value column.
     * For example, a widest label of 412 gives 413, then 433.
     */
    private void setColumnWidths() {
        final TableColumnModel columnModel = table.getColumnModel();
        int width = 300;
        for (int i = 0; i < table.getRowCount(); i++) {
            final TableCellRenderer renderer = table.getCellRenderer(i, 0);
            final Component comp = table.prepareRenderer(renderer, i, 0);
            width = Math.max(comp.getPreferredSize().width + 1, width);
        }
        width += 20;
        columnModel.getColumn(0).setPreferredWidth(width);
        columnModel.getColumn(0).setMaxWidth(width);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        updateTableModel();
    }

    /**
     * GCLogSummary calls add once for each row, in order, and a null value marks a group header at
     * that row. The second listener holds the model only weakly, so that once a newer model
     * replaces it, the old one can be collected and later notifications for it are ignored.
     */
    private void updateTableModel() {
        final DefaultTableModel model = new DefaultTableModel(0, 2);
        // Indexes refer to the new model, so the old ones are dropped first.
        groupHeaders.clear();
        GCLogSummary.process(gcLog, new GCLogSummary.Callback() {
            private int row = 0;

            @Override
            public void add(final String attribute, final Object value) {
                model.addRow(new Object[] { attribute, value });
                if (value == null) {
                    groupHeaders.add(row);
                }
                ++row;
            }
        }, new ChangeListener() {
            final WeakReference<DefaultTableModel> mRef = new WeakReference<>(model);

            @Override
            public void stateChanged(final ChangeEvent e) {
                final DefaultTableModel m = mRef.get();
                if (m != null) {
                    m.fireTableDataChanged();
                }
            }
        });
        // The model is set on the table only after it is filled, and then column 0 is sized to the
        // new rows.
        table.setModel(model);
        setColumnWidths();
    }

    private class TextSearchContextImpl implements TextSearchContext {
        private String searchText;

        @Override
        public void cancel() {
        }

        /**
         * This shows the panel with the text from the last search.
         */
        @Override
        public void find() {
            searchPanel.setSearchText(searchText);
            searchPanel.setVisible(true);
        }

        @Override
        public void findNext() {
            search(1);
        }

        @Override
        public void findPrevious() {
            search(-1);
        }

        /**
         * The search steps from the selected row in the given direction, wrapping at both ends,
         * and selects the first row where any column contains the text. In case-insensitive mode
         * both sides are lowercased. The selected row is checked last, after a full cycle. With
         * empty text, the panel is opened instead.
         */
        private void search(final int lineIncrement) {
            searchText = searchPanel.getSearchText();
            if (searchText.isEmpty()) {
                find();
                return;
            }
            int startRow = table.getSelectedRow();
            final int rowCount = table.getModel().getRowCount();
            final int columnCount = table.getModel().getColumnCount();
            if (rowCount == 0) {
                return;
            }
            if (startRow < 0) {
                // nothing selected: start so that every row is visited once
                startRow = lineIncrement > 0 ? rowCount - 1 : 0;
            }
            int row = startRow;
            final boolean isCaseInsensitive = !searchPanel.isCaseSensitive();
            if (isCaseInsensitive) {
                searchText = searchText.toLowerCase();
            }
            do {
                row += lineIncrement;
                if (row < 0) {
                    row = rowCount - 1;
                }
                if (row >= rowCount) {
                    row = 0;
                }
                for (int col = 0; col < columnCount; col++) {
                    String text = String.valueOf(table.getModel().getValueAt(row, col));
                    if (isCaseInsensitive) {
                        text = text.toLowerCase();
                    }
                    if (text.contains(searchText)) {
                        // This selects only the matching row, then scrolls so it is visible.
                        table.getSelectionModel().setSelectionInterval(row, row);
                        ensureRowIsVisible(row);
                        return;
                    }
                }
            } while (row != startRow);
        }

        /**
         * Both widths are set to nearly the same small value, so the containment test depends
         * mostly on the vertical position. A row that is not fully visible is scrolled to the
         * centre: with a visible height of 400 and a row height of 16, y moves up 192 and the
         * target height becomes 400.
         */
        protected void ensureRowIsVisible(final int row) {
            final Rectangle line_rect = new Rectangle(table.getCellRect(row, 0, true));
            final Rectangle visibleRect = table.getVisibleRect();
            line_rect.width = 99;
            visibleRect.width = 100;
            if (!visibleRect.contains(line_rect)) {
                line_rect.y -= (visibleRect.height - line_rect.height) / 2;
                line_rect.height = visibleRect.height;
                table.scrollRectToVisible(line_rect);
            }
        }

    }

    /**
     * Header rows return the shared bold label, which shows the attribute in column 0 and nothing
     * in column 1. Other values go through HTMLMarkup, which takes the selection state, and its
     * HTML is handed to the default label renderer.
     */
    private class CellRenderer extends DefaultTableCellRenderer {
        private final HTMLMarkup gclaMarkup = new HTMLMarkup();

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
                final int column) {
            if (groupHeaders.contains(row)) {
                groupHeader.setText(column == 0 ? (String) value : "");
                return groupHeader;
            }
            final HTMLMarkup.FormattedHTML ht = gclaMarkup.highlight(value, String.valueOf(value), isSelected);
            return super.getTableCellRendererComponent(table, ht.html, isSelected, hasFocus, row, column);
        }
    }

    /**
     * This table overrides only the tooltip lookup.
     */
    private class JTableImpl extends JTable {
        public JTableImpl(final TableModel dm) {
            super(dm);
        }

        /**
         * Only VM flag entries get a tooltip. If the text layout is available, the pointer must be
         * left of the character two past '=' (or the end of the text when there is no '=' past the
         * first character), so the tooltip shows over the flag name. A flag with no type is
         * reported as unsupported or unknown, and an unknown VM release adds a warning.
         */
        @Override
        public String getToolTipText(final MouseEvent event) {
            final Point point = event.getPoint();
            final int row = table.rowAtPoint(point);
            final int col = table.columnAtPoint(point);
            final Object value = table.getValueAt(row, col);
            String tooltip = null;
            final StringBuilder sb = new StringBuilder();
            if (value instanceof VMFlags.VMFlagEntry) {
                final VMFlags.VMFlagEntry e = (VMFlags.VMFlagEntry) value;
                final TableCellRenderer renderer = table.getCellRenderer(row, col);
                final Component comp = renderer.getTableCellRendererComponent(table, value, false, false, row, col);
                final int eq_idx = e.getValue().indexOf('=');
                final AccessibleText atext = comp.getAccessibleContext().getAccessibleText();
                if (atext != null) {
                    final Rectangle lastChar = atext.getCharacterBounds(eq_idx > 0 ? Math.min(eq_idx + 2, atext.getCharCount()) : atext.getCharCount());
                    if (lastChar != null) {
                        final Rectangle cellRect = table.getCellRect(row, col, false);
                        // Character bounds are relative to the cell, so the pointer is moved into
                        // cell coordinates before it is compared.
                        point.translate(-cellRect.x, -cellRect.y);
                        if (point.x > lastChar.x) {
                            return null;
                        }
                    }
                }
                final VMFlags.VMFlag f = e.getFlag();
                // An entry with no flag gets no tooltip.
                if (f == null) {
                    return null;
                }
                if (f.type != null) {
                    sb.append("<html>[").append(f.kind).append("] ");
                    sb.append(f.type).append(" ");
                    sb.append("<b>").append(f.name).append("</b>");
                    sb.append("<br>").append(f.doc).append(".");
                } else {
                    sb.append("<html>");
                    sb.append("<b>").append(f.name).append("</b>");
                    if (e.isKnownZVMRelease()) {
                        sb.append(" is not supported by ").append(VMFlags.releaseToVMVersion(gcLog.getHeader().vm_release)).append(". The flag was ignored.");
                    } else {
                        sb.append(" is not known by the latest released ZVM version.");
                    }
                }
                if (!e.isKnownZVMRelease()) {
                    sb.append("<br><hr>").append("<font color='#cd6155'>Version ")
                            .append(VMFlags.releaseToVMVersion(gcLog.getHeader().vm_release))
                            .append(" is not known by this version of GCLA2.")
                            .append("<br>Description is taken from the latest released ZVM version ")
                            .append(" and could be innacurate for this log!")
                            .append("</font>");
                }
                tooltip = sb.toString();
            }
            return tooltip;
        }
    }
}
