/*
 * Main panel for one GC log. It places the log view in the center and a graph preview panel below
 * it, and its lookup combines both child lookups with the panel's own content.
 */
package gcla.ui;

import gcla.model.GCLog;

import java.awt.BorderLayout;

import org.openide.util.lookup.ProxyLookup;

public final class GCLogPanel extends ContentPanel {
    public static ContentPanel create(GCLog gcLog) {
        GraphPreviewPanel graphPreview = new GraphPreviewPanel(null);
        GCLogView gcLogView = new GCLogView(gcLog);
        return new GCLogPanel(gcLogView, graphPreview);
    }

    private GCLogPanel(GCLogView gcLogView, GraphPreviewPanel graphPreviewPanel) {
        // The log view's lookup is searched before the preview panel's, so its entries are found
        // first.
        super(new ProxyLookup(gcLogView.getLookup(), graphPreviewPanel.getLookup()));
        setLayout(new BorderLayout());
        add(gcLogView, BorderLayout.CENTER);

        add(graphPreviewPanel, BorderLayout.SOUTH);
    }
}
