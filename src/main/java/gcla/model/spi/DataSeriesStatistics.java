/*
 * Immutable value holder for summary statistics of one data series: element count, mean, extremes,
 * median and quartiles, the range of regular values, and the range and count of outliers. Every
 * field is final and public and is set only by the constructor.
 */
package gcla.model.spi;

public class DataSeriesStatistics {
    public final int numberOfElements;
    public final double mean;
    public final double max;
    public final double min;
    public final double median;
    public final double q1;
    public final double q3;
    public final double minRegularValue;
    public final double maxRegularValue;
    public final double minOutlier;
    public final double maxOutlier;
    public final int numberOfOutliers;

    /**
     * Values are stored exactly as passed, with no consistency check; note that max comes before
     * min in the argument order.
     */
    public DataSeriesStatistics(int numberOfElements, double mean, double max, double min, double median, double q1, double q3, double minRegularValue, double maxRegularValue, double minOutlier, double maxOutlier, int numberOfOutliers) {
        this.numberOfElements = numberOfElements;
        this.mean = mean;
        this.max = max;
        this.min = min;
        this.median = median;
        this.q1 = q1;
        this.q3 = q3;
        this.minRegularValue = minRegularValue;
        this.maxRegularValue = maxRegularValue;
        this.minOutlier = minOutlier;
        this.maxOutlier = maxOutlier;
        this.numberOfOutliers = numberOfOutliers;
    }
}
