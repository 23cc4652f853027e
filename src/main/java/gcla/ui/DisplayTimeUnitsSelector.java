/*
 * Menu for picking how times are shown. It offers relative units or absolute time in one of
 * several zones, and it follows the DisplayTimeModel in the global GCLAContext lookup. Whenever
 * that lookup changes, the listener rebuilds every item so that enabled and selected states match
 * the current model and log. Choosing an item writes the choice back to the model.
 */
package gcla.ui;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

public final class DisplayTimeUnitsSelector extends JMenu {
    private final Lookup.Result<DisplayTimeModel> result;

    public DisplayTimeUnitsSelector() {
        super("Time Units");
        // The result is kept in a field so that it, and the listener attached to it, stay
        // reachable for as long as the menu exists.
        result = GCLAContext.getLookup().lookupResult(DisplayTimeModel.class);
        LookupListener listener = new LookupListenerImpl();
        result.addLookupListener(listener);
        // Calling the listener once by hand fills the menu at construction time, before any lookup
        // event arrives.
        listener.resultChanged(null);
    }

    private class LookupListenerImpl implements LookupListener {
        @Override
        public void resultChanged(LookupEvent le) {
            DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
            // The items are cleared first, so with no model the menu is left empty and rebuilds
            // never pile up duplicates.
            removeAll();
            if (dtm == null) {
                return;
            }
            ButtonGroup group = new ButtonGroup();
            GCLog gclog = GCLAContext.lookup(GCLog.class);
            // The items stay visible without a loaded log, but they are disabled.
            boolean enabled = gclog != null;
            addUnitAction(DisplayTimeModel.Units.AUTO, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.HOURS, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.MINUTES, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.SECONDS, dtm, group, enabled);
            // The absolute-time items need a log whose time zone is known as well.
            enabled = enabled && gclog != null && gclog.getTimeZone() != null;
            addAbsoluteTimeAction(DisplayTimeModel.TZone.FILE, dtm, group, enabled);
            addAbsoluteTimeAction(DisplayTimeModel.TZone.UTC, dtm, group, enabled);
            addAbsoluteTimeAction(DisplayTimeModel.TZone.SYSTEM, dtm, group, enabled);
        }

        /**
         * All items share one ButtonGroup, so at most one unit or zone choice can be shown as
         * selected.
         */
        private void addUnitAction(final DisplayTimeModel.Units units, final DisplayTimeModel dtm, ButtonGroup group, boolean enabled) {
            AbstractAction a = new AbstractAction(units.getDescription()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dtm.setUnits(units);
                }
            };
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            item.setEnabled(enabled);
            item.setSelected(units == dtm.getUnits());
            group.add(item);
            DisplayTimeUnitsSelector.this.add(item);
        }

        private void addAbsoluteTimeAction(final DisplayTimeModel.TZone tzone, final DisplayTimeModel dtm, ButtonGroup group, boolean enabled) {
            AbstractAction a = new AbstractAction(tzone.getDescription()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The units are set to ABSOLUTE before the zone, since a zone only applies to
                    // absolute display.
                    dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
                    dtm.setTZone(tzone);
                }
            };
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            item.setEnabled(enabled);
            // A zone item is marked only when the model is in absolute mode and uses that very
            // zone.
            item.setSelected((dtm.getUnits() == DisplayTimeModel.Units.ABSOLUTE) && (dtm.getTZone() == tzone));
            group.add(item);
            DisplayTimeUnitsSelector.this.add(item);
        }
    }
}
