/*
 * Lists the units attached to GC log values, each with the label that toString returns, so COUNT
 * and UNSPECIFIED both print as an empty string. toTimeUnits maps only seconds and milliseconds
 * onto TimeUnit, convertTo scales values between a fixed set of unit pairs, and safeValueOf turns
 * a stored constant name back into a unit.
 */
package gclog.model.api;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public enum GCLogUnits {
    BYTES("Bytes"),
    CODEBLOBS("Code blobs"),
    COUNT(""),
    GCCYCLES("GC Cycles"),
    KIDS("KIDs"),
    KILOBYTES("Kb"),
    MEGABYTES("Mb"),
    METHODS("Methods"),
    MILLISECONDS("ms."),
    MICROSECONDS("us."),
    NANOSECONDS("ns."),
    MINUTES("min."),
    PAGES("Pages"),
    PERCENT("%"),
    PROCESSES("Processes"),
    RATE_KIDSPS("KIDs/sec."),
    RATE_MBPS("Mb/sec."),
    SECONDS("sec."),
    THREADS("Threads"),
    UNSPECIFIED("");
    
    private final String displayName;
    
    GCLogUnits(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return enum value of the supported units or null if unknown.
     */
    public TimeUnit toTimeUnits() {
        // Every other unit, including microseconds, nanoseconds and minutes, yields null, so
        // callers must handle a missing TimeUnit.
        switch (this) {
            case SECONDS: return TimeUnit.SECONDS;
            case MILLISECONDS: return TimeUnit.MILLISECONDS;
        }
        return null;
    }
    
    /**
     * Converts units to the target units.
     * @param value - value to be converted
     * @param targetUnits - target units.
     * @return value converted into target units.
     * @throws IllegalArgumentException if no conversion between units available.
     */
    public double convertTo(double value, GCLogUnits targetUnits) throws IllegalArgumentException {
        // An unspecified unit on either side returns the value unchanged instead of throwing.
        if (UNSPECIFIED.equals(this) || UNSPECIFIED.equals(targetUnits)) {
            return value;
        }
        
        if (this.equals(targetUnits)) {
            return value;
        }
        
        // Only the pairs below convert, and any other pair, such as MEGABYTES to BYTES, reaches
        // the throw; for example 2048 KILOBYTES to MEGABYTES gives 2.0.
        switch (this) {
            case SECONDS:
                switch (targetUnits) {
                    case MILLISECONDS:
                        return value * 1000.0;
                }
                break;
            case MILLISECONDS:
                switch (targetUnits) {
                    case SECONDS:
                        return value / 1000.0;
                }
                break;
            case KILOBYTES:
                switch (targetUnits) {
                    case MEGABYTES:
                        return value / 1024.0;
                }
                break;
            case MEGABYTES:
                switch (targetUnits) {
                    case KILOBYTES:
                        return value * 1024.0;
                }
                break;
            case BYTES:
                switch (targetUnits) {
                    case MEGABYTES:
                        return value / 1024.0 / 1024.0;
                }
                break;
            case NANOSECONDS:
                switch (targetUnits) {
                    case SECONDS:
                        // The double value keeps this a floating-point division, so 1,500,000
                        // NANOSECONDS to MILLISECONDS gives 1.5.
                        return value / 1_000_000_000;
                    case MILLISECONDS:
                        return value / 1_000_000;
                }
                break;
        }
        
        throw new IllegalArgumentException("Cannot convert " + this + " to " + targetUnits);
    }
    
    @Override
    public String toString() {
        return displayName;
    }
    
    /**
     * Matches constant names, not display labels, under Locale.US, so "kilobytes" yields KILOBYTES
     * while "Kb" makes Enum.valueOf throw IllegalArgumentException; null or empty input yields
     * UNSPECIFIED.
     */
    public static GCLogUnits safeValueOf(Object str) throws IllegalArgumentException {
        return str == null || str.toString().isEmpty() ?
                UNSPECIFIED : Enum.valueOf(GCLogUnits.class, str.toString().toUpperCase(Locale.US));
    }
}
