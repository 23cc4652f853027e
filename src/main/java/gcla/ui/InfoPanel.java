/*
 * Shows, as read-only HTML, the content of the first registered info panel content provider that
 * currently has some, and serves per-character tooltips from that same content. The lookup
 * listener picks the content and stores it in current. The text pane's tooltip override reads
 * current, so tooltips come from the content on display. When no provider has content, the pane is
 * cleared and tooltips stop.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.spi.InfoPanelContentProvider;
import gcla.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.AccessibleText;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Info Panel
 *
 * Component displaying detailed information provided by the first
 * {@link InfoPanelContentProvider} that has content.
 *
 */
public final class InfoPanel extends JPanel {

    private final Lookup.Result<InfoPanelContentProvider> lookupResult;
    private final JTextPane pane;
    /**
     * The content shown in the pane; null when no provider has any, which makes getToolTipText
     * return null.
     */
    private InfoPanelContentProvider.InfoPanelContent current = null;

    /**
     * Creates new InfoPanel
     */
    public InfoPanel() {
        initComponents();
        pane = new JTextPane() {

            @Override
            public String getToolTipText(MouseEvent event) {
                try {
                    AccessibleText at = getAccessibleContext().getAccessibleText();
                    Document doc = getDocument();
                    String text = doc.getText(0, doc.getLength());
                    // Maps the mouse position to a character index, capped at the last index of
                    // the document text.
                    int char_index = Math.min(at.getIndexAtPoint(event.getPoint()), text.length() - 1);

                    InfoPanelContentProvider.InfoPanelContent content = current;

                    if (content == null) {
                        return null;
                    }

                    // The content that produced the shown text decides the tooltip for that
                    // character.
                    String tooltip = content.getTooltipAtChar(text, char_index);

                    if (tooltip == null) {
                        return null;
                    }

                    // The prefix makes Swing render the tooltip as HTML.
                    return "<html>" + tooltip;
                } catch (BadLocationException ex) {
                    Logger.getLogger(InfoPanel.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                }
            }
        };

        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.setFont(new Font("Courier New", Font.PLAIN, 13));
        // A non-null tooltip text registers the pane with the tooltip manager, so the overridden
        // getToolTipText is consulted.
        pane.setToolTipText("");

        Utilities.fixCopyPasteActionHotKeys(pane);

        JScrollPane scrollPane = new JScrollPane(pane);
        ScrollBarUIEx.setup(scrollPane, false);

        add(scrollPane, BorderLayout.CENTER);

        // listen for info panel content providers
        lookupResult = GCLAContext.lookupResult(InfoPanelContentProvider.class);

        LookupListenerImpl listener = new LookupListenerImpl();
        lookupResult.addLookupListener(listener);
        // Runs once now, so content from providers already present is shown immediately.
        listener.resultChanged(null);
    }

    /**
     * Initializes the layout.
     */
    private void initComponents() {
        setLayout(new BorderLayout());
    }

    private class LookupListenerImpl implements LookupListener {

        public void resultChanged(LookupEvent le) {
            Collection<? extends InfoPanelContentProvider> providers = lookupResult.allInstances();

            // Providers are tried in lookup order. The first non-null content wins, and later
            // providers are not asked.
            for (InfoPanelContentProvider provider : providers) {
                InfoPanelContentProvider.InfoPanelContent content = provider.getInfoPanelContent();

                if (content != null) {
                    current = content;
                    pane.setText("<html>" + content.getAsHtml());
                    return;
                }

            }

            current = null;
            pane.setText("");
        }
    }
}
