/*
 * Holds one visible value Range per graph, keyed by an integer graph ID.
 */
package gcla.model;

import org.jfree.data.Range;

public interface VisibleValueRangeModel extends GCLAModel {

    void setVisibleValueRange(int graphID, Range range);

    Range getVisibleValueRange(int graphID);

}
