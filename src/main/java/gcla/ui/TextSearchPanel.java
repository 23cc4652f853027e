package gcla.ui;

import gcla.actions.SearchTextActions;
import gcla.util.jfreechart.ChangeSupport;
import gcla.util.search.SearchProgressListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Find bar shown under a table: the search text, a case toggle and the progress of the
 * running search. Enter runs Find Next, Shift+Enter Find Previous, and Esc cancels the search,
 * hides the bar and gives the focus back to the table. Change listeners are told when the text,
 * the case toggle or the visibility changes.
 */
public final class TextSearchPanel extends JPanel implements SearchProgressListener {

    private final JTable table;
    private final JTextField textField = new SearchField();
    private final JCheckBox caseSensitive = new JCheckBox("Match case");
    private final JProgressBar progressBar = new JProgressBar();
    private final ChangeSupport cs = new ChangeSupport(this);

    public TextSearchPanel(JTable table) {
        super(new BorderLayout(5, 0));
        this.table = table;
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // the toggle leaves the focus in the text field
        caseSensitive.setFocusable(false);
        progressBar.setPreferredSize(new Dimension(100, progressBar.getPreferredSize().height));
        progressBar.setVisible(false);

        final JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        options.add(caseSensitive);
        options.add(progressBar);

        add(new JLabel("Find:"), BorderLayout.WEST);
        add(textField, BorderLayout.CENTER);
        add(options, BorderLayout.EAST);

        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                cs.fireChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                cs.fireChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                cs.fireChange();
            }
        });
        caseSensitive.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                cs.fireChange();
            }
        });

        textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "find-next");
        textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "find-previous");
        textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        textField.getActionMap().put("find-next", new ForwardAction(SearchTextActions.FIND_NEXT));
        textField.getActionMap().put("find-previous", new ForwardAction(SearchTextActions.FIND_PREV));
        textField.getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchTextActions.CANCEL.actionPerformed(e);
                setVisible(false);
                TextSearchPanel.this.table.requestFocusInWindow();
            }
        });
    }

    public String getSearchText() {
        return textField.getText();
    }

    public void setSearchText(String text) {
        textField.setText(text);
    }

    public boolean isCaseSensitive() {
        return caseSensitive.isSelected();
    }

    public void addChangeListener(ChangeListener listener) {
        cs.addChangeListener(listener);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            textField.selectAll();
            textField.requestFocusInWindow();
        }
        cs.fireChange();
    }

    @Override
    public void startProgress(int max) {
        progressBar.setMaximum(max);
        progressBar.setValue(0);
        progressBar.setVisible(true);
    }

    @Override
    public void setProgress(final int value) {
        // called from the search threads
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(value);
            }
        });
    }

    @Override
    public void stopProgress() {
        progressBar.setVisible(false);
    }

    /**
     * Runs a search action from a key of the text field. The key stays with the field even when
     * the action has no context, so it does not reach the window's binding for the same key.
     */
    private static final class ForwardAction extends AbstractAction {
        private final Action action;

        private ForwardAction(Action action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            action.actionPerformed(e);
        }
    }

    /**
     * Text field whose keys that type a character are not passed on to the window's bindings,
     * so typing '/' or 'M' types it instead of running Find or Add Mark.
     */
    private static final class SearchField extends JTextField {
        @Override
        protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            if (super.processKeyBinding(ks, e, condition, pressed)) {
                return true;
            }
            final char c = e.getKeyChar();
            return condition == WHEN_FOCUSED && e.getID() == KeyEvent.KEY_PRESSED
                    && (e.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) == 0
                    && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
        }
    }
}
