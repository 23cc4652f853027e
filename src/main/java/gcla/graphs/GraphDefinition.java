/*
 * Combines a graph's annotation description, its category, its data series and its label and
 * tooltip helpers into one object. Title, position and axis labels are read from the annotation on
 * each call. The numeric ID and the default file name are both derived from the category name and
 * the title.
 */
package gcla.graphs;

import gclog.model.spi.GCLogRecord;

import java.util.List;

/**
 * This object stores data series or statistical metrics
 *
 */
public final class GraphDefinition {

    private final int id;
    private final GraphDescription descr;

    private final GraphCategory category;
    
    private final List<DataSeries> graphData;

    private final GCLogRecordLabelConverter labelConverter;
    
    private final GraphTooltipProvider tooltipProvider;

    GraphDefinition(GraphCategory category, GraphDescription descr, List<DataSeries> graphData, GCLogRecordLabelConverter labelConverter, GraphTooltipProvider tooltipProvider){
        this.descr = descr;
        this.category = category;
        this.graphData = graphData;
        this.labelConverter = labelConverter;
        this.tooltipProvider = tooltipProvider;
        // The ID is the String hash of the category name followed by the title; it is computed
        // last because it reads descr and category.
        this.id = (getCategoryName() + getTitle()).hashCode();
    }


    public String getTitle() {
        return descr.title();
    }
    
    public String getCategoryName() {
        return category.name;
    }
    public GraphCategory getCategory() {
        return category;
    }
    public int getID(){
        return id;
    }    
    public int getPosition(){
        return descr.position();
    }    
    public String getXLabel(){
        return descr.xlabel();
    }    
    public String getYLabel(){
        return descr.ylabel();
    }    
    public List<DataSeries> getGraphData(){
        return graphData;
    }    
    /**
     * Looks up the series first, then the item within that series; both indices must be in range.
     */
    public GCLogRecord getRecord(int seriesIndex, int itemIndex){
        return  getGraphData().get(seriesIndex).getData().get(itemIndex);
    }
    public GCLogRecordLabelConverter getLabelConverter(){
        return labelConverter;
    }
    public GraphTooltipProvider getTooltipProvider(){
        return tooltipProvider;
    }    
    
    /**
     * Keeps the letters and digits of the category name plus title, and turns each run of other
     * characters that follows a letter or digit into a single '_'. For example, "GC Pauses" and
     * "Young (ms)" give "GC_Pauses_Young_ms_", which is trimmed to "GC_Pauses_Young_ms".
     */
    public String getDefaultSaveAsFileName(){
        StringBuilder sb = new StringBuilder();
        boolean inChar = false;
        for(char c: (getCategoryName() + " " + descr.title()).toCharArray()){
            if(Character.isLetterOrDigit(c)){
                inChar = true;
                sb.append(c);
            } else {
                if(inChar){
                    sb.append('_');
                    inChar = false;
                }
            }
        }
        // A trailing '_' is left when the text ends in characters that are not letters or digits;
        // it is removed here.
        while(sb.charAt(sb.length()-1) == '_'){
            sb.setLength(sb.length()-1);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns true as soon as any series has a record; returns false when there are no series or
     * all of them are empty.
     */
    public boolean hasData(){
        for(DataSeries ds: getGraphData()){
            if(!ds.getData().isEmpty()){
                return true;
            }
        }
        return false;
    }

}
