/*
 * Offers application-wide Undo and Redo actions over one UndoManager, which collects zoom edits
 * from the current chart and edits reported by the marks model. A static initializer subscribes to
 * context lookups. When the chart changes, the plot listener moves to the new chart's plot; when a
 * marks model appears, its undoable edits are forwarded to the manager. The visible time range
 * model is cached so that zooms made while it is adjusting are not recorded. The actions' enabled
 * state and names are refreshed after every recorded edit, undo, redo and lookup change.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;
import gcla.model.VisibleValueRangeModel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Provides undo/redo support for the chart ...
 */
public final class UndoSupport {

    /**
     * This is the platform's menu shortcut modifier, so the accelerators are that modifier
     * combined with Z and with Y.
     */
    private static final int MASK = 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        
    public static final AbstractAction UNDO = new Action("Undo", 
        KeyStroke.getKeyStroke(KeyEvent.VK_Z, MASK));
    
    public static final AbstractAction REDO = new Action("Redo", 
        KeyStroke.getKeyStroke(KeyEvent.VK_Y, MASK));
    
    private static final UndoManager manager = new UndoManager();
    /**
     * Set while an undo or redo applies ranges, so the plot listener does not record those changes
     * as new zooms.
     */
    private static boolean inactive = false;

    private final static Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel>   vtlLookupResult;
    private final static Lookup.Result<JFreeChart>              jfcLookupResult;
    private final static Lookup.Result<MarksModel>              mmLookupResult;

    static {
        vtlLookupResult = GCLAContext.getLookup().lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        vtlLookupResult.addLookupListener(new LookupListener() {
                public void resultChanged(LookupEvent le) {
                    visibleTimeModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
                    updateActions();
                }
            });        
        
        jfcLookupResult = GCLAContext.getLookup().lookupResult(JFreeChart.class);
        jfcLookupResult.addLookupListener(new LookupListener() {
                public void resultChanged(LookupEvent le) {
                    final JFreeChart chart = GCLAContext.lookup(JFreeChart.class);
                    // The listener on the previous plot is removed first so that only one plot
                    // feeds the manager; edits already recorded stay in the manager.
                    if (plotChangeListenerImpl != null) {
                        plotChangeListenerImpl.plot.removeChangeListener(plotChangeListenerImpl);
                    }
                    // a chart shown without a chosen graph (log or table preview) records no zooms
                    if (chart != null && GCLAContext.lookup(GraphDefinition.class) != null) {
                        final XYPlot plot = chart.getXYPlot();
                        UndoSupport.plotChangeListenerImpl = new PlotChangeListenerImpl(plot);
                        plot.addChangeListener(UndoSupport.plotChangeListenerImpl);
                    }
                    updateActions();
                }
            });     
        
        mmLookupResult = GCLAContext.getLookup().lookupResult(MarksModel.class);
        mmLookupResult.addLookupListener(new LookupListener() {
                public void resultChanged(LookupEvent le) {
                    final MarksModel model = GCLAContext.lookup(MarksModel.class);
                    // The identity check stops a model that is looked up again from being
                    // subscribed twice, which would add each of its edits twice.
                    if (model != null && model != undoMarksModel) {
                        undoMarksModel = model;
                        model.addUndoableEditListener(new UndoableEditListener() {
                                @Override
                                public void undoableEditHappened(UndoableEditEvent e) {
                                    manager.addEdit(e.getEdit());
                                    updateActions();                          
                                }
                            });  
                    }
                    updateActions();
                }
            });          
    }
    
    /**
     * Actions of this class carry their keystroke as the menu accelerator; any other action gets a
     * plain menu item.
     */
    public static JMenuItem getMenuPresenter(AbstractAction action) {
        JMenuItem item = new JMenuItem(action);        
        if (action instanceof Action) {
            item.setAccelerator(((Action) action).ks);
        }
        return item;
    }
    
    private UndoSupport() {}

    private static void updateActions() {
        UNDO.setEnabled(manager.canUndo());
        // The presentation names include the name of the next edit, for instance Undo Zoom.
        UNDO.putValue(Action.NAME, manager.getUndoPresentationName());

        REDO.setEnabled(manager.canRedo());
        REDO.putValue(Action.NAME, manager.getRedoPresentationName());                
    }
    
    private static final class Action extends AbstractAction {

        private final KeyStroke ks;
        
        private Action(String name, KeyStroke ks) {
            super(name);
            this.ks = ks;
            setEnabled(false);

        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Identity with UNDO decides the direction; any other instance of this class performs
            // a redo.
            if (this == UNDO) {
                 manager.undo();
            } else {
                 manager.redo();                
            }
            updateActions();
        }
    }
    
    static class PlotChangeListenerImpl implements PlotChangeListener {
        
        /**
         * Taken from the graph selected when the listener was created, so each edit remembers
         * which graph its value range belongs to.
         */
        private final int graphID;
        private final XYPlot plot;
        /**
         * The ranges last seen or last restored; each change is compared against them, and they
         * become an edit's before-state.
         */
        private Range oldXRange, oldYRange;
        
        public PlotChangeListenerImpl(XYPlot plot) {
            this.plot = plot;
            this.graphID = GCLAContext.lookup(GraphDefinition.class).getID();
            this.oldXRange = plot.getDomainAxis().getRange();
            this.oldYRange = plot.getRangeAxis().getRange();
        }
            
        @Override
        public void plotChanged(PlotChangeEvent event) {
            // Changes are skipped while an edit is being applied or while the visible time range
            // is adjusting; the old ranges are not updated during that time, so the first change
            // after adjusting stops is recorded as one zoom measured from the ranges before the
            // drag.
            if (!inactive && (visibleTimeModel == null || !visibleTimeModel.isAdjusting())) {
                final Range newXRange = plot.getDomainAxis().getRange();
                final Range newYRange = plot.getRangeAxis().getRange();                            

                // Ignore non-zoom changes
                if (!newXRange.equals(oldXRange) || !newYRange.equals(oldYRange)) {
                    // Example: zooming the domain from 0..100 to 20..60 records an edit that holds
                    // both pairs, and 20..60 becomes the baseline for the next change.
                    manager.addEdit(new ZoomAction(graphID, oldXRange, oldYRange, newXRange, newYRange));
                    updateActions();
                    oldXRange = newXRange;
                    oldYRange = newYRange;   
                }
            }            
        }
    }
                    
    /**
     * These three are written by the lookup listeners and read by the listeners and edits; because
     * they are static, only one chart, plot listener and marks model are tracked at a time.
     */
    private static TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeModel = null;
    private static PlotChangeListenerImpl plotChangeListenerImpl = null;
    private static MarksModel undoMarksModel = null;
    
    private static class ZoomAction extends AbstractUndoableEdit {

        private final Range oldXRange, oldYRange;
        private final Range newXRange, newYRange;
        private final int graphID;
        
        private ZoomAction(int graphID, Range oldXRange, Range oldYRange, Range newXRange, Range newYRange) {
            this.graphID = graphID;
            this.oldXRange = oldXRange;
            this.oldYRange = oldYRange;
            this.newXRange = newXRange;
            this.newYRange = newYRange;            
        }
        
        @Override
        public String getPresentationName() { return "Zoom"; }
    
        @Override
        public boolean canRedo() {
            final JFreeChart chart = GCLAContext.lookup(JFreeChart.class);
            return chart != null && super.canRedo();
        }
        
        @Override
        public boolean canUndo() {
            // Edits are unavailable while no chart is in the context, which disables the actions
            // at the next refresh.
            final JFreeChart chart = GCLAContext.lookup(JFreeChart.class);
            return chart != null && super.canUndo();
        }
        
        @Override
        public void undo() throws CannotUndoException {
            // super.undo throws before any range is touched if the edit cannot be undone.
            super.undo();
            setRanges(oldXRange, oldYRange);
            // The listener's baseline moves to the restored ranges, so later comparisons start
            // from them instead of reporting the restore as a difference; the y baseline moves
            // only when the y range was actually applied to this plot.
            plotChangeListenerImpl.oldXRange = oldXRange; 
            if (sameGraph()) {
                plotChangeListenerImpl.oldYRange = oldYRange;
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            setRanges(newXRange, newYRange);
            plotChangeListenerImpl.oldXRange = newXRange; 
            if (sameGraph()) {
                plotChangeListenerImpl.oldYRange = newYRange;
            }
        }

        private void setRanges(Range xrange, Range yrange) {
            // Guard stops the plot change listener from recording these
            // changes as new "zoom" edits.
            inactive = true;
            try {
                final JFreeChart chart = GCLAContext.lookup(JFreeChart.class);
                final XYPlot plot = chart.getXYPlot();
                
                plot.getDomainAxis().setRange(xrange);
                // Example: an edit recorded on graph 3 and undone while graph 5 is shown sets the
                // domain axis, but passes the y range to the visible value range model for graph 3
                // instead of the current range axis.
                if (sameGraph()) {
                    plot.getRangeAxis().setRange(yrange);
                } else {
                    final VisibleValueRangeModel vvrm = GCLAContext.lookup(VisibleValueRangeModel.class);
                    vvrm.setVisibleValueRange(graphID, yrange);
                }
            } finally {
                // Cleared in finally so that an exception from setRange cannot leave recording
                // switched off.
                inactive = false;
            }
        }
        
        private boolean sameGraph() {
            final GraphDefinition gd = GCLAContext.lookup(GraphDefinition.class);
            // With no graph selected this is false, so y ranges go to the value range model.
            return gd != null && gd.getID() == graphID;
        }
    }    
}
