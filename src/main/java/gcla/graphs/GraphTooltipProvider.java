/*
 * Builds the tooltip text for one item of one series, formatting values with the given number of
 * fraction digits.
 */
package gcla.graphs;

public interface GraphTooltipProvider {
    String getTooltip(GraphDefinition def, int seriesIndex, int itemIndex, int valueFractionDigits);
}
