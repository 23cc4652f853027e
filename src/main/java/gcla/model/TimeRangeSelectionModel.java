/*
 * Models a time range selection whose minimum and maximum can be read in any TimeUnit. Two
 * subinterfaces separate the visible range, which can select all and report adjusting, from the
 * selected range.
 */
package gcla.model;

import gclog.model.api.TimeRange;

import java.util.concurrent.TimeUnit;

public interface TimeRangeSelectionModel extends GCLAModel {

    long getMinimum(TimeUnit unit);

    long getMaximum(TimeUnit unit);

    TimeRange getSelection();

    void setSelection(TimeRange timeRange);

    public interface VisibleTimeRangeModel extends TimeRangeSelectionModel {

        public void selectAll();

        boolean isAdjusting();
    }

    public interface SelectedTimeRangeModel extends TimeRangeSelectionModel {

    }
}
