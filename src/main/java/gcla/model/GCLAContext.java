/*
 * Holds one process-wide ProxyLookup that the rest of the application queries for the loaded GC
 * log and the models built around it. The private constructor seeds it with the plugin lookup
 * only. Each init call first unloads the previous GCLog, then builds a MarksModel from the new
 * log's mark records and replaces all delegates. In UI mode it also adds plot and table data
 * providers, time-range and value-range models and the element selection lookup. Callers reach
 * that single proxy through lookup, lookupResult and getLookup, so results they hold are refreshed
 * whenever init swaps the delegates.
 */
package gcla.model;

import gcla.actions.ViewGCLogSummaryAction;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.api.PlotDataProvider;
import gcla.model.api.TableDataProvider;
import gcla.model.support.SimpleGCLAModel;
import gcla.plugin.api.Plugins;
import gcla.util.jfreechart.ChangeSupport;
import gcla.util.jfreechart.PlotSeriesVisibilitySupport;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;
import gclog.model.record.MarkRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.jfree.data.Range;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public final class GCLAContext {

    /**
     * Read from the TraceGCLALookup system property. When true at startup, the full contents of
     * the context lookup are printed to standard output on every change.
     */
    private static final boolean TRACE_GCLA_LOOKUP = Boolean.getBoolean("TraceGCLALookup");
    /**
     * The constructor reads TRACE_GCLA_LOOKUP, so that field must stay declared above this one;
     * static fields initialize in text order, and a later declaration would still read false here.
     */
    private static final GCLAContext instance = new GCLAContext();
    private final ProxyLookupImpl lookup;
    /**
     * Null unless tracing is on. It is kept in a field so the result, and the listener attached to
     * it, stay referenced for the life of the context.
     */
    private final Lookup.Result<Object> lookupResult;

    private GCLAContext() {
        lookup = new ProxyLookupImpl();
        if (TRACE_GCLA_LOOKUP) {
            lookupResult = lookup.lookupResult(Object.class);
            LookupListener listener = new LookupListenerImpl();
            lookupResult.addLookupListener(listener);
            // Invoked once by hand with a null event to print the initial contents before any
            // change notification arrives.
            listener.resultChanged(null);
        } else {
            lookupResult = null;
        }
        // Only the plugin lookup is installed here, so lookups work before any log is loaded and
        // return null for log-specific types.
        lookup.set(Plugins.getLookup());
    }

    /**
     * Returns the first instance of clazz found across the current delegates, or null when none
     * has one.
     */
    public static <T> T lookup(Class<T> clazz) {
        return getLookup().lookup(clazz);
    }

    /**
     * The given lookup must carry the GCLog to load. If it has none, the method returns after
     * unloading the old log and leaves the delegates unchanged.
     */
    public static void init(Lookup lookup, boolean isUIMode) {
        {
            // The currently published log is unloaded before anything else, even when the new
            // lookup turns out to hold no log.
            final GCLog prev = getLookup().lookup(GCLog.class);
            if (prev != null) {
                prev.unload();
            }
        }

        final GCLog gcLog = lookup.lookup(GCLog.class);
        if (gcLog == null) {
            return;
        }
        final MarksModel marksModel = MarksModel.create(gcLog);
        // Each MarkRecord the log returns is turned into a Mark carrying its event timestamp, log
        // line number, category and text.
        marksModel.addAll(gcLog.getData(MarkRecord.class, null, null, null, null), new MarksModel.Converter<MarkRecord>() {
            @Override
            public Mark convert(MarkRecord markRecord) {
                return new Mark(markRecord.getEventTimestamp(), markRecord.getLogLineNumber(), markRecord.category, markRecord.text, false);
            }
        });

        if (isUIMode) {
            PlotSeriesVisibilitySupport.reset();
            // ProxyLookup answers a single lookup from the first delegate that has a match. The
            // caller's lookup therefore wins over plugin, selection and per-log objects of the
            // same type.
            instance.lookup.set(lookup,
                    Plugins.getLookup(),
                    GCLAElementSelectionModel.getInstance().getLookup(),
                    Lookups.fixed(new PlotDataProvider(gcLog),
                            new TableDataProvider(gcLog),
                            new GCLAContext.VisibleTimeRangeModelImpl(gcLog),
                            new GCLAContext.SelectedTimeRangeModelImpl(gcLog),
                            new GCLAContext.ValueRangeSelectionModelImpl(),
                            marksModel));
            // The summary action is queued on the Swing event thread, so it runs after the new
            // delegates are in place, whichever thread called init.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ViewGCLogSummaryAction.getAction().actionPerformed(null);
                }
            });

        } else {
            // Outside UI mode only plot data and marks are published. Time-range, value-range,
            // table and selection models are then absent unless the caller's lookup or the plugins
            // supply them.
            instance.lookup.set(lookup,
                    Plugins.getLookup(),
                    Lookups.fixed(new PlotDataProvider(gcLog),
                            marksModel));
        }
    }

    /**
     * Results are bound to the proxy rather than to the current delegates, so listeners keep
     * firing across later init calls.
     */
    public static <T> Lookup.Result<T> lookupResult(final Class<T> clazz) {
        return instance.lookup.lookupResult(clazz);
    }

    public static Lookup getLookup() {
        return instance.lookup;
    }

    /**
     * Holds a selected time range inside the log's span. The span bounds are captured in
     * milliseconds at construction and converted to the caller's unit on request. The selection
     * starts as null, is stored as given, and every setSelection call notifies listeners, even
     * when the same range is set again.
     */
    private static class SelectedTimeRangeModelImpl implements TimeRangeSelectionModel.SelectedTimeRangeModel {

        private final ChangeSupport cs = new ChangeSupport(this);
        private final long minimum;

        private final long maximum;
        private TimeRange selection;

        /**
         * Needs the log's time range and both of its ends to be non-null, since all three are
         * dereferenced directly.
         */
        public SelectedTimeRangeModelImpl(GCLog gcLog) {
            TimeRange wholeRange = gcLog.getTimeRange();
            this.minimum = wholeRange.getStart().getInUnits(TimeUnit.MILLISECONDS);
            this.maximum = wholeRange.getEnd().getInUnits(TimeUnit.MILLISECONDS);
        }

        @Override
        public TimeRange getSelection() {
            return selection;
        }

        @Override
        public void setSelection(TimeRange selection) {
            this.selection = selection;
            cs.fireChange();
        }

        @Override
        public long getMaximum(TimeUnit units) {
            // TimeUnit.convert truncates: a maximum of 90500 ms requested in SECONDS gives 90.
            return units.convert(maximum, TimeUnit.MILLISECONDS);
        }

        @Override
        public long getMinimum(TimeUnit units) {
            return units.convert(minimum, TimeUnit.MILLISECONDS);
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            cs.addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
            cs.removeChangeListener(listener);
        }

    }

    /**
     * Declared as an inner class so it can read the outer lookupResult. It prints every current
     * instance each time the result changes.
     */
    private class LookupListenerImpl implements LookupListener {

        public LookupListenerImpl() {
        }

        @Override
        public void resultChanged(LookupEvent le) {
            System.out.println("GCLA Lookup: " + Arrays.toString(lookupResult.allInstances().toArray()));
        }
    }

    /**
     * Maps the visible time window onto a Swing BoundedRangeModel whose int value, extent, minimum
     * and maximum are counted in rangeUnits. The unit is chosen so that the log's end plus one
     * second still fits in an int, and the initial selection covers the whole padded span.
     */
    private static final class VisibleTimeRangeModelImpl extends DefaultBoundedRangeModel implements TimeRangeSelectionModel.VisibleTimeRangeModel {

        private final TimeUnit rangeUnits;
        private final TimeRange wholeRange;

        private VisibleTimeRangeModelImpl(GCLog gcLog) {
            TimeRange dataRange = gcLog.getTimeRange();
            // The unit is picked before the null check because getSmallestUnitForRange accepts
            // null and the fallback range still needs a unit.
            rangeUnits = getSmallestUnitForRange(dataRange);
            if (dataRange == null) {
                Logger.getLogger(GCLAContext.VisibleTimeRangeModelImpl.class.getName()).log(Level.SEVERE,
                        "wholeRange == null");
                wholeRange = new TimeRange(0, 0, rangeUnits);
            } else {
                final int v_min;
                final int v_max;
                final Timestamp start = dataRange.getStart();
                v_min = start == null ? 0 : (int) start.getInUnits(rangeUnits);
                // DefaultBoundedRangeModel keeps min <= value <= value+extent <= max by raising
                // the maximum and value as needed. Setting the minimum first and the maximum next
                // therefore always yields a consistent model.
                setMinimum(v_min);

                // one extra second beyond the last timestamp
                final Timestamp end = dataRange.getEnd();
                // Example: an end at 3600000 ms with MILLISECONDS units gives 1000 + 3600000 =
                // 3601000. A null end gives 0.
                v_max = end == null ? 0 : (int) (rangeUnits.convert(1, TimeUnit.SECONDS) + end.getInUnits(rangeUnits));
                setMaximum(v_max);

                // The padded int bounds are stored here, so selectAll selects the whole slider
                // span rather than just the raw log range.
                wholeRange = new TimeRange(v_min, v_max, rangeUnits);
                selectAll();
            }

        }

        @Override
        public void selectAll() {
            setSelection(wholeRange);
        }

        @Override
        public TimeRange getSelection() {
            // The range is rebuilt from value and value+extent on each call, so it always comes
            // back in rangeUnits, whatever unit the caller used when setting it.
            return new TimeRange(getValue(), getValue() + getExtent(), rangeUnits);
        }

        @Override
        public void setSelection(TimeRange selection) {
            // Example: a selection from 10 s to 25 s with MILLISECONDS units becomes value 10000
            // and extent 15000. Minimum, maximum and the adjusting flag are passed back unchanged,
            // so only the window moves and at most one change event fires.
            int start = (int) selection.getStart().getInUnits(rangeUnits);
            int end = (int) selection.getEnd().getInUnits(rangeUnits);
            setRangeProperties(start, end - start, getMinimum(), getMaximum(), getValueIsAdjusting());

        }

        @Override
        public long getMaximum(TimeUnit units) {
            return units.convert(getMaximum(), rangeUnits);
        }

        @Override
        public long getMinimum(TimeUnit units) {
            return units.convert(getMinimum(), rangeUnits);
        }

        /**
         * Chooses the finest of milliseconds, seconds and minutes in which the end plus one second
         * stays below Integer.MAX_VALUE. Example: an end at 3000000000 ms fails the millisecond
         * test, because 3000001000 exceeds 2147483647, but 3000000 s + 1 fits, so SECONDS is
         * returned. A null range or end falls back to MILLISECONDS.
         */
        private TimeUnit getSmallestUnitForRange(TimeRange range) {
            if (range == null || range.getEnd() == null) {
                return TimeUnit.MILLISECONDS;
            }
            if (range.getEnd().getInUnits(TimeUnit.MILLISECONDS) + 1000 < Integer.MAX_VALUE) {
                return TimeUnit.MILLISECONDS;
            } else {
                if (range.getEnd().getInUnits(TimeUnit.SECONDS) + 1 < Integer.MAX_VALUE) {
                    return TimeUnit.SECONDS;
                } else {
                    Logger.getLogger(VisibleTimeRangeModelImpl.class.getName()).log(Level.SEVERE,
                            "Unbeliveable large range {0}", range);
                    return TimeUnit.MINUTES;
                }
            }
        }

        @Override
        public boolean isAdjusting() {
            return getValueIsAdjusting();
        }
    }

    /**
     * Exposes ProxyLookup's protected setLookups to the enclosing class. Each call replaces every
     * delegate at once.
     */
    private static class ProxyLookupImpl extends ProxyLookup {

        private void set(final Lookup... lookups) {
            setLookups(lookups);
        }
    }

    /**
     * Keeps one visible value Range per graph id. Setting an id again replaces its range, and
     * getVisibleValueRange returns null for an id never set.
     */
    private static final class ValueRangeSelectionModelImpl extends SimpleGCLAModel implements VisibleValueRangeModel {

        private final Map<Integer, Range> map = new HashMap<>();

        public ValueRangeSelectionModelImpl() {
        }

        @Override
        public void setVisibleValueRange(int graphID, Range range) {
            map.put(graphID, range);
        }

        @Override
        public Range getVisibleValueRange(int graphID) {
            return map.get(graphID);
        }
    }
}
