/*
 * Wraps a JFreeChart together with its graph definition and a main-chart flag, and publishes a
 * fixed lookup so other components can find the chart and its models. The title and axis setters
 * write straight into the wrapped chart, and createInfoElementFor turns a plotted item entity into
 * a record element.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Used to hold a GCLA chart and also hold a lookup containing that chart so that other
 * components will operate on the chart
 */
public final class GCLAChart implements Lookup.Provider {
	private final JFreeChart chart;
	private final GraphDefinition graphDefinition;
	private final boolean isMainChart;
	private final Lookup lookup;
	
	public GCLAChart(GraphDefinition graphDefinition, JFreeChart chart, boolean isMainChart) {
		// The lookup is fixed at construction, so its three entries stay the same for the life of
		// this object.
		this.lookup = Lookups.fixed(PlotSeriesVisibilitySupport.createChartSeriesVisibilityModel(
				Integer.valueOf(graphDefinition.getID()), chart), GCLAContext
						.lookup(MarksModel.class).getCategoriesModel(), chart);
		this.chart = chart;
		this.graphDefinition = graphDefinition;
		this.isMainChart = isMainChart;		
	}
	
	@Override
	public Lookup getLookup() {
		return lookup;
	}
	
	public JFreeChart getChart() {
		return chart;
	}
	
	public boolean isMainChart() {
		return isMainChart;
	}
	
	public GraphDefinition getGraphDefinition() {
		return graphDefinition;
	}
	
	public void setTitle(String s) {
		chart.setTitle(s);
	}
	
	/**
	 * getXYPlot casts the chart's plot, so both axis setters require the chart to hold an XYPlot.
	 */
	public void setDomainAxisLabel(String s) {
		chart.getXYPlot().getDomainAxis().setLabel(s);
	}
	
	public void setRangeAxisLabel(String s) {
		chart.getXYPlot().getRangeAxis().setLabel(s);
	}
	
	public JFreeChartRecordElement createInfoElementFor(XYItemEntity e) {
	    int seriesIndex = e.getSeriesIndex();
	    int itemIndex = e.getItem();
	    // The item count comes from the series the entity belongs to; for example, item 3 of a
	    // 10-point series gives 3 and 10.
	    int itemCount = e.getDataset().getItemCount(seriesIndex);
	    return new JFreeChartRecordElement(graphDefinition, seriesIndex, itemIndex, itemCount);		
	}
	
}
