/*
 * Recognizes and splits legacy-style GC log lines, where optional absolute and relative time
 * stamps, each followed by ': ', come before a bracketed prefix. guess accepts a line that starts
 * with '[', or that starts with a digit and contains ': [' further on; parse then scans each line
 * once, and the first '[' it meets ends the scan.
 */
package gclog.parser.api;

import gclog.parser.spi.GCLogLineFormat;

final class LegacyGCLogLineFormat implements GCLogLineFormat {

    public static LegacyGCLogLineFormat guess(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        if (Character.isDigit(line.charAt(0)) || line.startsWith("[")) {
            if (line.startsWith("[") || line.indexOf(": [") > 0) {
                return new LegacyGCLogLineFormat();
            }
        }
        return null;
    }    
    
    @Override
    public GCLogParser.RawLine parse(String line) {
        if (line.isEmpty() || (!Character.isDigit(line.charAt(0)) && !line.startsWith("["))) {
            return null;
        }
        CharSequence abs_time = null;
        CharSequence rel_time = null;
        CharSequence prefix = null;
        CharSequence data_line = null;
        int first_data_field_idx = 1;
        int space_idx = 0;
        // The first '-' or '.' met before the '[' decides how the time stamps are read; other
        // characters are passed over.
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            switch (c) {
                // E.g. for '2.345: [GC (Allocation Failure) ...' the prefix is 'GC' and the data
                // is everything after the space that follows it.
                case '[':
                    if ((space_idx = line.indexOf(' ', i)) == -1) {
                        return null;
                    }
                    prefix = line.subSequence(i + 1, space_idx);
                    data_line = line.subSequence(space_idx + 1, line.length());
                    i = line.length();
                    break;
                case '-':
                    // A '-' marks an absolute time running from the line start to the first ': ';
                    // if a digit follows, a relative time runs to the next ': '.
                    if (rel_time != null || (space_idx = line.indexOf(": ", i)) == -1) {
                        return null;
                    }
                    abs_time = line.subSequence(0, space_idx);
                    ++first_data_field_idx;
                    i = space_idx + 2;
                    if (Character.isDigit(line.charAt(i))) {
                        if ((space_idx = line.indexOf(": ", i)) == -1) {
                            return null;
                        }
                        rel_time = line.subSequence(i, space_idx);
                        ++first_data_field_idx;
                        i = space_idx + 1;
                    } else {
                        // Steps back one so the loop's increment lands just after the ': '.
                        --i;
                    }
                    break;
                case '.':
                    // A '.' marks a relative time starting at space_idx, which is 0 at the line
                    // start, so '2.345: ' gives '2.345'.
                    int relStart = space_idx;
                    if ((space_idx = line.indexOf(": ", i)) == -1) {
                        return null;
                    }
                    ++first_data_field_idx;
                    rel_time = line.subSequence(relStart, space_idx);
                    i = space_idx + 1;
                    break;
            }

        }
        // A line without a '[' followed by a space yields null.
        if (data_line == null || prefix == null) {
            return null;
        }
        return new GCLogParser.RawLine(abs_time, rel_time, prefix.toString(), data_line.toString(), first_data_field_idx);
    }

}
