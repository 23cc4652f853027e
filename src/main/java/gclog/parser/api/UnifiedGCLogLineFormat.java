/*
 * Splits GC log lines written in the unified logging style into their leading bracketed
 * decorations, a bracketed prefix and the data after it. guess works out the decorator kinds from
 * a line's leading bracketed fields. parse walks each line with the stored list and pulls out the
 * absolute and relative time. When a line stops matching, parse guesses a new list and keeps it.
 * Millisecond and nanosecond times are turned into the text forms: relative time as seconds and
 * absolute time as UTC text through time_fmt.
 */
package gclog.parser.api;

import gclog.model.api.Timestamp;
import gclog.parser.spi.GCLogLineFormat;
import gclog.util.Utilities;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final class UnifiedGCLogLineFormat implements GCLogLineFormat {
    
    /**
     * Matches the fixed 28-character TIME decoration. The same instance both recognises TIME
     * fields and formats converted absolute times, so all of them come out in UTC.
     */
    private static final SimpleDateFormat time_fmt = initTimeFormat();
    private Decorator [] decorators;
    
    private static SimpleDateFormat initTimeFormat() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt;
    }
    
    private UnifiedGCLogLineFormat(Decorator [] decorators) {
        this.decorators = decorators;
    }
    
    /**
     * Accepts a line only when it starts with '[' and its run of bracketed fields ends at a space
     * outside brackets; spaces inside brackets don't end the run. One field that Decorator.guess
     * can't classify gives null for the whole line. For "[0.006s][info] x" the loop stops at index
     * 14, and the fields "0.006s" and "info" become UPTIME_S and OTHER.
     */
    public static UnifiedGCLogLineFormat guess(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        if (line.charAt(0) != '[') {
            return null;
        }
        int start = 0;
        List<String> fields = new ArrayList<>();
        boolean in_decorator = false;
        int i;
        for (i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!in_decorator && c == ' ') {
                break;
            }
            switch (c) {
                case '[':
                    start = i + 1;
                    in_decorator = true;
                    break;
                case ']':
                    fields.add(line.substring(start, i));
                    in_decorator = false;
                    break;
            }
        }
        if (i < line.length() && line.charAt(i) == ' ' && !fields.isEmpty()) {
            List<Decorator> decorators = new ArrayList<>();
            for (String field : fields) {
                Decorator decorator = Decorator.guess(field.trim());
                if (decorator == null) {
                    return null;
                }
                decorators.add(decorator);
            }
            return new UnifiedGCLogLineFormat(decorators.toArray(new Decorator[0]));
        }
        return null;
    }
    
    /**
     * After the decorations there must be a space, then '[', then a prefix up to the next space;
     * the data is everything after that space. For "[0.006s] [ab cd" the decorations end at 8,
     * index 9 is '[' and the next space is at 12, giving prefix "ab", data "cd" and relative time
     * "0.006". The last argument is one more than the word count of the text up to and including
     * the space at 8.
     */
    @Override
    public GCLogParser.RawLine parse(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        if (line.charAt(0) != '[') {
            return null;
        }
        DecorationsParseResult dpr = parseDecorations(line);        
        if (dpr == null) {
            /*
             If we fail to parse line with current decorators then parse
             line and guess what decorators should be used. If we get
             opinion what decorators should be used then parse line with this decorators.
             */
            UnifiedGCLogLineFormat f = guess(line);
            if (f == null) {
                return null;
            } else {
                // The guessed list replaces the stored one, so later lines parsed by this object
                // use the new layout.
                this.decorators = f.decorators;
                dpr = parseDecorations(line);                
            }
        }
        if (dpr == null) {
            return null;
        }
        int pos = dpr.decorationsLength;
        // pos + 1 stays inside the line because parseDecorations rejects results that leave fewer
        // than three characters after the decorations.
        if (line.charAt(pos + 1) != '[') {
            return null;
        }
        int tmp  = line.indexOf(' ', pos + 2);
        if (tmp < 0) {
            return null;
        }
        CharSequence prefix = line.subSequence(pos + 2, tmp);
        CharSequence data = line.substring(tmp +1);

        return new GCLogParser.RawLine(dpr.absTime, dpr.relTime, prefix.toString(), data.toString(), 1 + Utilities.countWords(line.subSequence(0, pos + 1)));
    }
    
    private static final class DecorationsParseResult {
        private final CharSequence absTime;
        private final CharSequence relTime;
        private final int decorationsLength;
        
        public DecorationsParseResult(CharSequence absTime, CharSequence relTime, int decorationsLength) {
            this.absTime = absTime;
            this.relTime = relTime;
            this.decorationsLength = decorationsLength;
        }
    }
    
    /**
     * Expects each decorator's field to start with '[' at pos and moves pos past its closing
     * bracket. It returns null when a field is missing or unterminated, or when the decorations
     * are not followed by a space. Millisecond and nanosecond fields are converted only while
     * relative or absolute time is still unset.
     */
    private DecorationsParseResult parseDecorations(String line) {
        int pos = 0;
        CharSequence absTime = null;
        CharSequence relTime = null;
        for (Decorator decorator : decorators) {
            if (line.charAt(pos) != '[') {
                return null;
            }
            switch (decorator) {
                case TIME:
                    // [2020-01-16T14:01:42.029+0000]
                    absTime = line.subSequence(pos + 1, pos + 29);
                    // TIME has a fixed length, so pos skips the 28 characters plus both brackets,
                    // 30 in all, without searching for ']'.
                    pos += 30;
                    break;
                case UPTIME_S:
                    // [0.006s]
                    int tmp;
                    // The first 's' after pos ends the value. For "[0.006s]" at 0, tmp is 6,
                    // relTime is "0.006" and pos becomes 8, past "s]".
                    if ((tmp = line.indexOf('s', pos)) < 0) {
                        return null;
                    }
                    relTime = line.subSequence(pos + 1, tmp);
                    pos = tmp + 2;
                    break;
                case TIME_MS:
                case UPTIME_MS:
                    // [1579183659302ms]
                    if ((tmp = line.indexOf('m', pos)) < 0) {
                        return null;
                    }
                    // The digits run from pos + 1 up to the 'm', and tmp + 3 skips "ms]". An
                    // absolute value counts milliseconds since the epoch and is formatted like a
                    // TIME field.
                    if (relTime == null || absTime == null) {
                        // tmpTime is a time expressed in milliseconds
                        CharSequence tmpTime = line.subSequence(pos + 1, tmp);
                        long l = Long.parseLong((String)tmpTime);
                        if (decorator == Decorator.UPTIME_MS) {
                            relTime = Timestamp.convert(l, TimeUnit.MILLISECONDS, TimeUnit.SECONDS) + "";
                        } else {
                            StringBuffer sb = new StringBuffer();
                            time_fmt.format(new Date(l), sb, new FieldPosition(0));
                            absTime = sb.toString();
                        }
                    }
                    pos = tmp + 3;
                    break;
                case TIME_NS:
                case UPTIME_NS:
                    // Same as the millisecond case, keyed on the 'n' of "ns". Absolute nanoseconds
                    // are truncated to milliseconds before formatting, since Date holds
                    // milliseconds.
                    if ((tmp = line.indexOf('n', pos)) < 0) {
                        return null;
                    }
                    if (relTime == null || absTime == null) {
                        CharSequence tmpTime = line.subSequence(pos + 1, tmp);
                        long l = Long.parseLong((String)tmpTime);
                        if (decorator == Decorator.UPTIME_NS) {
                            relTime = Timestamp.convert(l, TimeUnit.NANOSECONDS, TimeUnit.SECONDS) + "";
                        } else {
                            StringBuffer sb = new StringBuffer();
                            time_fmt.format(new Date(TimeUnit.MILLISECONDS.convert(l, TimeUnit.NANOSECONDS)), sb, new FieldPosition(0));
                            absTime = sb.toString();
                        }
                    }
                    pos = tmp + 3;
                    break;
                default: // for other skip it
                    if ((tmp = line.indexOf(']', pos)) < 0) {
                        return null;
                    }
                    pos = tmp + 1;
                    break;
            }
        }
        if (pos >= line.length() - 2) {
            return null;
        }
        if (line.charAt(pos) != ' ') {
            return null;
        }
        return new DecorationsParseResult(absTime, relTime, pos);
    }
    
    enum Decorator {
        
        TIME, 
        UPTIME_S, 
        TIME_MS, 
        UPTIME_MS, 
        TIME_NS, 
        UPTIME_NS, 
        OTHER;

        /**
         * Tries the TIME pattern first. Otherwise the leading digits, dots and commas form the
         * value, and the rest must be exactly "s", "ms" or "ns", with nothing giving OTHER; any
         * other suffix gives null. The integer NumberFormat stops at the suffix, so
         * "1579183659302ms" gives TIME_MS and "1500ms" gives UPTIME_MS.
         */
        private static Decorator guess(String field) {
            try {
                time_fmt.parse(field);
                return TIME;
            } catch (ParseException e) {
                int i;
                for (i = 0; i < field.length(); i++) {
                    char c = field.charAt(i);
                    if (!Character.isDigit(c) && c != '.' && c != ',') { // FIXME add locale support for ','
                        break;
                    }
                }
                if (i == 0) {
                    return OTHER;
                }
                try {
                    String time_unit = field.substring(i);
                    switch (time_unit) {
                        case "s":
                            return UPTIME_S;
                        case "ms":
                            // values above one year are taken as absolute time
                            return NumberFormat.getIntegerInstance().parse(field).longValue() > 31536000000L ? TIME_MS : UPTIME_MS;
                        case "ns":
                            // The nanosecond threshold is the same 365 days.
                            return NumberFormat.getIntegerInstance().parse(field).longValue() > 31536000000000000L ? TIME_NS : UPTIME_NS;
                        case "":
                            return OTHER;
                        default:
                            return null;
                    }
                } catch (ParseException e1) {
                    return null;
                }
            }
        }
    }
    
}
