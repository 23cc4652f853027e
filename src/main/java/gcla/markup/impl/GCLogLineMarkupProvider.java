/*
 * Gives each GC log record a single background highlight chosen by its exact runtime class, so log
 * lines of different kinds are tinted differently. Classes missing from the table, including
 * subclasses of listed ones, get a default tint, and lines with no record get no markup at all.
 */
package gcla.markup.impl;

import gcla.markup.spi.MarkupProvider;

import gclog.model.record.CodeCacheFlushingRecord;
import gclog.model.record.CompstatsRecord;
import gclog.model.record.GCRecord;
import gclog.model.record.HeuristicsRecord;
import gclog.model.record.ObjcreatRecord;
import gclog.model.record.SafepointRecord;
import gclog.model.record.SysinfoRecord;
import gclog.model.spi.GCLogRecord;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = MarkupProvider.class)
public final class GCLogLineMarkupProvider implements MarkupProvider {

    /**
     * Shared by all instances and filled in the constructor; each new instance puts the same seven
     * entries again, replacing the earlier values.
     */
    private static final Map<Class<? extends GCLogRecord>, HighlightMarkup> map = new HashMap<>();
    private static final HighlightMarkup UNKNOWN = new HighlightMarkup(Color.decode("#E0FFFF"));

    public GCLogLineMarkupProvider() {
        map.put(GCRecord.class, new HighlightMarkup(Color.decode("#FFFFE0")));
        map.put(SafepointRecord.class, new HighlightMarkup(Color.decode("#FFE0E0")));
        map.put(ObjcreatRecord.class, new HighlightMarkup(Color.decode("#E0E0FF")));
        map.put(SysinfoRecord.class, new HighlightMarkup(Color.decode("#E0E0E0")));
        map.put(HeuristicsRecord.class, new HighlightMarkup(Color.decode("#E0FFE0")));
        map.put(CompstatsRecord.class, new HighlightMarkup(Color.decode("#FFF8E0")));
        map.put(CodeCacheFlushingRecord.class, new HighlightMarkup(Color.decode("#EBFFE0")));
    }

    @Override
    public List<? extends Markup> getMarkups(GCLogRecord record, String line) {
        if (record == null) {
            return Collections.emptyList();
        }
        // Lookup uses the exact class from getClass, not instanceof.
        HighlightMarkup highlight = map.get(record.getClass());
        return Collections.singletonList(highlight == null ? UNKNOWN : highlight);
    }

}
