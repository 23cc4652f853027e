/*
 * Exposes the label, paint, data presence and visibility of each plotted series; visibility can be
 * toggled one series at a time or for all series through showAll.
 */
package gcla.model;

import java.awt.Paint;
import java.util.List;

public interface PlotSeriesVisibilityModel extends GCLAModel {

    public interface SeriesInfo {

        String getLabel();

        Paint getPaint();

        boolean isVisible();

        void setVisible(boolean visible);

        boolean hasData();
    }

    List<PlotSeriesVisibilityModel.SeriesInfo> getSeriesInfoData();

    void showAll(boolean visible);

}
