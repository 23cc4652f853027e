package gclog.model.api;

import gclog.parser.api.ParserException;
import gclog.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 *
 * Represents a single point of time.
 */
public final class Timestamp implements Comparable<Timestamp> {
    final long ns;
    
    private Timestamp(long ns) {
        this.ns = ns;
    }
    
    /**
     * Create a new timestamp with given offset in specified time units.
     * @param ts - offset as a double value.
     * @param timeUnit - time units.
     * @return new timestamp (without timezone information)..
     */
    public static Timestamp of(double ts, TimeUnit timeUnit) {
        return new Timestamp(Math.round(ts * TimeUnit.NANOSECONDS.convert(1, timeUnit)));
    }
    
    /**
     * @param date
     * @return timestamp.
     */
    public static Timestamp of(Date date) {
        return of(date.getTime(), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Converts from units to units.
     * @param value
     * @param from
     * @param to
     * @return the converted value.
     */
    public static double convert(double value, TimeUnit from, TimeUnit to) {
        return of(value, from).getAs(to);
    }
    
    /**
     * Convert type 'from units' to nanoseconds.
     * @param value
     * @param from
     * @return value in nanoseconds.
     */
    public static double to_ns(double value, TimeUnit from) {
        return of(value, from).getAs(TimeUnit.NANOSECONDS);
    }
    
    /**
     * Convert nanoseconds to the specified units.
     * @param value
     * @param to
     * @return value in the specified units.
     */
    public static double from_ns(double value, TimeUnit to) {
        return of(value, TimeUnit.NANOSECONDS).getAs(to);
    }

    public long getInUnits(TimeUnit inUnit) {
        return inUnit.convert(ns, TimeUnit.NANOSECONDS);
    }
    
    /**
     * Adds 'delta' offset to the current value.
     * @param delta - can be either negative or positive (effecively subtracts or
     * adds the offset).
     * @param timeUnit
     * @return new Timestamp that contains the result of the 'shifting' of
     * the current Timestamp by 'delta'
     */
    public Timestamp shift(double delta, TimeUnit timeUnit) {
        return of(ns + (long) (delta * TimeUnit.NANOSECONDS.convert(1, timeUnit)), TimeUnit.NANOSECONDS);
    }
    
    public double getAs(TimeUnit inUnit) {
        switch(inUnit) {
            case NANOSECONDS: return ns;
            default:
                return (double)ns / TimeUnit.NANOSECONDS.convert(1, inUnit);
        }
    }
    
    /**
     * Difference between two timestamp's.
     * @param first - Timestamp which is subtracted.
     * @param second - Timestamp to be subtracted.
     * @param timeUnit units
     * @return delta represented as double value in units specified by timeUnit
     * parameter.
     */
    public static double delta(Timestamp first, Timestamp second, TimeUnit timeUnit) {
        return (double)(first.ns - second.ns) / TimeUnit.NANOSECONDS.convert(1, timeUnit);
    }
    
    @Override
    public String toString() {
        return ns + " ns.";
    }
    
    private static Timestamp parse(String string, String format) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        Date date = parser.parse(string);
        return Timestamp.of(date.getTime(), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Parses absolute time from given string representation.
     * @param string - string text representation of an absolute time.
     * @return parsed timestamp.
     * @throws ParseException if the string cannot be parsed.
     */
    public static Timestamp parseAbsoluteTime(CharSequence string) throws ParseException {
        // Number of space-separated words (counting stops past 7).
        int words = 1;
        int i;
        
        // Count the words.
        for (i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ' ') {
                if (++words > 7) {
                    break;
                }
            }
        }

        if (words == 1) {
            // ISO 8601 format: 2010-01-19T17:46:14.518+0000
            try {
                return parse(string.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            } catch (ParseException ex) {
                // Iso8601 format: 2010-01-19T17:46:14.518+00:00
                return parse(string.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            }
        } else if (words == 6) {
            // Wed Sep 18 12:52:04 PDT 2013 (TimeZone)
            try {
                return parse(string.toString(), "EEE MMM dd HH:mm:ss zzz yyyy");
            } catch (ParseException ex) {
                // Wed Sep 18 12:52:04 +00:00 2013 (Iso8601)
                return parse(string.toString(), "EEE MMM dd HH:mm:ss XXX yyyy");
            }
        } else if (words == 7) {
            // Wed Sep 18 12:52:04 AM PDT 2013
            try {
                return parse(string.toString(), "EEE MMM dd HH:mm:ss aa zzz yyyy");
            } catch (ParseException ex) {
                // Wed Sep 18 12:52:04 AM +00:00 2013
                return parse(string.toString(), "EEE MMM dd HH:mm:ss aa XXX yyyy");
            }
        }
        throw new ParseException("Unknown format", 0);
    }
    
    /**
     * Will parse framed timestamp.
     * @param string - framed timestamp like 4.223554343:
     * @param inUnit - units of the string interval (could be not nanoseconds).
     * @return framed timestamp.
     * @throws gclog.parser.api.ParserException if parsing of a string is impossible.
     */
    public static Timestamp parse(CharSequence string, TimeUnit inUnit) throws ParserException {
        // Number can consist only of digits, dots (for decimals) commas (in some locales)
        int i;
        for (i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (!Character.isDigit(c) && '.' != c && ',' != c) {
                break; // Encountered the first non numeric character.
            }
        }

        Double val;
        try {
            val = Utilities.parseDouble(string.subSequence(0, i));
            if (val != null) {
                return Timestamp.of(val, inUnit);
            }
        } catch (NumberFormatException e) { 
            // Catch this exception to clarify the message.
        }

        // Unable to parse the string as a framed timestamp.
        throw new ParserException("Unable to parse timestamp ->" + string + "<-");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Timestamp) {
            Timestamp that = (Timestamp)obj;
            return this.ns == that.ns;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + (int) (this.ns ^ (this.ns >>> 32));
        return hash;
    }

    @Override
    public int compareTo(Timestamp o) {
        return Long.compare(this.ns, o.ns);
    }
}
