/*
 * Moves a selection one item forward or back within a single series of one graph definition.
 * Elements that belong to another graph definition are refused: hasNext and hasPrevious return
 * false, and getNext and getPrevious return null.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;
import gcla.model.SelectionController;

public final class JFreeChartElementSelectionController extends SelectionController<JFreeChartRecordElement> {

    final private GraphDefinition graphDefinition;

    /**
     * Creates a fresh controller on every call rather than sharing one per graph definition.
     */
    static JFreeChartElementSelectionController get(GraphDefinition graphDefinition) {
        return new JFreeChartElementSelectionController(graphDefinition);        
    }
    
    private JFreeChartElementSelectionController(GraphDefinition graphDefinition) {
        super(JFreeChartRecordElement.class);
        this.graphDefinition = graphDefinition;
    }


    @Override
    public boolean hasNext(JFreeChartRecordElement element) {
        // This is a reference comparison, so the element must come from this same GraphDefinition
        // instance.
        if (graphDefinition != element.graphDefinition) {
            return false;
        }
        return element.itemIndex < element.totalItems - 1;
    }

    @Override
    public boolean hasPrevious(JFreeChartRecordElement element) {
        if (graphDefinition != element.graphDefinition) {
            return false;
        }
        return element.itemIndex > 0;
    }

    @Override
    public JFreeChartRecordElement getPrevious(JFreeChartRecordElement element) {
        if (graphDefinition != element.graphDefinition) {
            return null;
        }
        // Clamped at zero, so stepping back from item 0 gives a new element for item 0 again.
        return new JFreeChartRecordElement(graphDefinition, element.seriesIndex, Math.max(0, element.itemIndex - 1), element.totalItems);
    }

    @Override
    public JFreeChartRecordElement getNext(JFreeChartRecordElement element) {
        if (graphDefinition != element.graphDefinition) {
            return null;
        }
        // Clamped at the last index. For example, with totalItems 6, stepping forward from item 5
        // gives min(5, 6) = 5.
        return new JFreeChartRecordElement(graphDefinition, element.seriesIndex, Math.min(element.totalItems - 1, element.itemIndex + 1), element.totalItems);
    }

}
