/*
 * Buffers data lines that arrive before any header can describe them and re-parses them once a
 * header is defined. Lines are stored per data marker with their line number and text, read from
 * ParserState through a GCLogParserAccessor that is registered once. init must bind the active
 * GCLogParser before any replay. close logs every line still buffered as a warning and resets the
 * state so the next init succeeds. All state is static, so only one parser can be active at a
 * time.
 */
package gclog.parser.support;

import gclog.parser.api.GCLogParser;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ParseReplaySupport {

    public static abstract class GCLogParserAccessor {

        private static volatile GCLogParserAccessor INSTANCE;

        private static GCLogParserAccessor getInstance() {
            if (INSTANCE == null) {
                // loading GCLogParser is expected to register the accessor
                try {
                    Class.forName(GCLogParser.class.getName());
                } catch (ClassNotFoundException e) {
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }

        /**
         * Rejects null and any second registration.
         */
        public static void setInstance(GCLogParserAccessor instance) {
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;
        }

        public abstract int getLineNumber(ParserState parserState);

        public abstract String getLine(ParserState parserState);

        public abstract void reparse(GCLogParser parser, int lineNumber, String line) throws ParserException;
    }

    private static final GCLogParserAccessor parserAccessor;
    // data lines seen before their header, keyed by data marker
    private final static Map<String, List<LineAndString>> map;
    /**
     * Set by init and cleared by close; replay sends lines to this parser.
     */
    private static GCLogParser current_parser;

    static {
        // Resolved in the static initializer, so if no accessor can be found, loading this class
        // fails with ExceptionInInitializerError.
        parserAccessor = GCLogParserAccessor.getInstance();
        map = new HashMap<String, List<LineAndString>>();
    }

    static void push_unparsed(ParserState parserState, String data_marker) {
        List<LineAndString> list = map.get(data_marker);
        if (list == null) {
            list = new LinkedList<LineAndString>();
            map.put(data_marker, list);
        }
        // Records the line the parser is on right now, with its number, since the parser state
        // will move on.
        list.add(new LineAndString(parserState));
    }

    static void replay_unparsed(String data_marker) throws ParserException {
        // The list is detached before replay, so a line pushed again during reparse goes into a
        // fresh list rather than the one being iterated.
        List<LineAndString> list = map.remove(data_marker);

        if (list != null) {
            for (LineAndString line : list) {
                // Lines are replayed in the order they arrived.
                parserAccessor.reparse(current_parser, line.lineNumber, line.string);
            }
        }
    }

    private static class LineAndString {

        private final int lineNumber;
        private final String string;

        private LineAndString(ParserState parserState) {
            this.lineNumber = parserAccessor.getLineNumber(parserState);
            this.string = parserAccessor.getLine(parserState);
        }
    }

    /**
     * A second init without close throws InternalError.
     */
    public static void init(GCLogParser parser) {
        if (current_parser != null) {
            throw new InternalError("ParseReplaySupport: active parser is already set");

        }
        current_parser = parser;
    }

    /**
     * Throws unless init was called; lines never replayed are logged and then dropped.
     */
    public static void close() {
        if (current_parser == null) {
            throw new InternalError("ParseReplaySupport: no active parser");
        }
        for (Map.Entry<String, List<LineAndString>> entry : map.entrySet()) {
            Logger.getLogger(ParseReplaySupport.class.getName()).log(Level.WARNING, "Unable to parse {0} {1} data lines - no header found", new Object[]{entry.getValue().size(), entry.getKey()});
            for (LineAndString lineAndString : entry.getValue()) {
                Logger.getLogger(ParseReplaySupport.class.getName()).log(Level.WARNING, "{0}: {1}", new Object[]{lineAndString.lineNumber, lineAndString.string});
            }
        }
        map.clear();
        current_parser = null;
    }
}
