package gclog.model.api;

import gclog.parser.api.GCLogLineParserProvider;
import gclog.parser.api.GCLogParser;
import gclog.parser.spi.GCLogLineParser;

import java.lang.reflect.Field;
import java.util.Set;

/**
 *
 * Provides information about the GC log lines (text descriptions of the events,
 * fields, etc.)
 */
public abstract class GCLogLineInfoProvider {
    
    /**
     * Reusable instance of the description builder.
     */
    private static final StringBuilder description = new StringBuilder();
    
    /**
     * Gets the description of the field at the specified position in the GC log
     * line.
     * @param line - string representation of the GC log line (single line, not
     * multiple lines).
     * @param fieldIndex - field index (integer).
     * @return filed's description or null if no description is found.
     */
    public static GCLogFieldDescription getFieldDescription(String line, int fieldIndex) {
        // Check if the line is parseable.
        GCLogParser.RawLine l = GCLogParser.parseString(line);
        
        if (l == null) {
            return null;
        }

        // Recalculate field index to be 0-based starting from the first data
        // field.
        fieldIndex -= l.first_data_field_idx;
        if (fieldIndex < 0) {
            return null;
        }
        
        // Try requesting the description from providers.
        Set<GCLogLineParser > parsers;
        GCLogFieldDescription descr;
        GCLogLineInfoProvider impl;
        
        if ((parsers = GCLogLineParserProvider.getParser(l.prefix)) == null) {
            return null;
        }
        
        for (GCLogLineParser parser: parsers) {
            if ((impl = parser.getLineDescriptionProvider()) != null &&
                (descr = impl.getFieldDescriptionImpl(l.data, fieldIndex)) != null) {
                return descr;
            }
        }
        return null;
    }
    
    /**
     * Gets the short description of the field at the specified position (given
     * as a char index).
     * @param text - line of the GC log.
     * @param char_index - position of the character.
     * @return description of the field together with its value and units, or
     * null if no field description is found at that position.
     */
    public static String getFieldDescriptionStringAtChar(String text, int char_index) {
        boolean use_colon_as_delimiter = false;
        int word_index = -1;
        int start = -1;
        char c;
        
        if (text.isEmpty() || char_index < 0 || char_index >= text.length()) {
            return null;
        }
        
        c = text.charAt(char_index);
        if (Character.isWhitespace(c) || c == ':' || c == '[' || c == ']') {
            return null;
        }
        
        boolean inWord = false;
        for (int i = 0; i <= char_index; ++i) {
            switch (text.charAt(i)) {
                case ' ':
                    inWord = false; 
                    break;
                case ':':
                    if (use_colon_as_delimiter) {
                        inWord = false; 
                        word_index++; 
                        start = i; 
                    }
                    break;
                case '[':
                    use_colon_as_delimiter = true; 
                    break;
                default:
                    if (!inWord) {
                        inWord = true; 
                        word_index++; 
                        start = i;
                    }
                    break;
            }
        }
        
        GCLogFieldDescription fd = getFieldDescription(text.trim(), word_index);
        if (fd == null || fd.getFieldName() == null) {
            return null;
        }
            
        int end = start;
        do {
            end++;
            if (end >= text.length()) {
                break;
            }

            c = text.charAt(end);
        } while (c != ' ' && c != ':' && c != ']');

        description.setLength(0);
        String descr = fd.getShortDescription();

        if (descr == null || descr.isEmpty()) {
            descr = fd.getFieldHeaderMarker();
        }
        description.append(descr);

        description.append(": ").append(text.substring(start, end));
        GCLogUnits units = fd.getFieldUnits();

        if (units != GCLogUnits.UNSPECIFIED) {
            description.append(' ').append(units);
        }

        return description.toString();
    }
    
    /**
     * Must be implemented by the actual providers, to provide a description
     * for the GC Log line field.
     * @param data - data part of the log line (excluding timestamps and prefix).
     * @param fieldIndex - field index.
     * @return field's description or null if no valid description is found
     * for the specified field.
     */
    protected abstract GCLogFieldDescription getFieldDescriptionImpl(String data, int fieldIndex);
    
    public static interface GCLogFieldDescription {
        String getShortDescription();
        String getLongDescription();
        String getFieldName();
        String getFieldHeaderMarker();
        Field getField();
        GCLogUnits getFieldUnits();
    }
}
