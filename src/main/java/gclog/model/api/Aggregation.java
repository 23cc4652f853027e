package gclog.model.api;

import java.util.Locale;

/**
 *
 * Aggregation functions for the aggregation over set of log records.
 */
public enum Aggregation {
    UNSPECIFIED,
    COUNT,
    SUM;
    
    public static Aggregation safeValueOf(Object value) {
        if (value == null) {
            return UNSPECIFIED;
        } else {
            try {
                return Aggregation.valueOf(value.toString().toUpperCase(Locale.US));
            } catch (Exception e) {
                return UNSPECIFIED;
            }
        }
    }
}
