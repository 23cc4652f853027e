/*
 * Parse failure that records the text and number of the line being parsed when it is built, taken
 * from a ParserState; without a state the line is '<n/a>' and the number is -1.
 */
package gclog.parser.api;

public class ParserException extends Exception {

    private final String line;
    private final int lineNumber;

    public ParserException(String message) {
        this(null, message, null);
    }

    public ParserException(ParserState state, String message) {
        this(state, message, null);
    }

    public ParserException(ParserState state, Throwable cause) {
        // Takes the cause's message as its own.
        this(state, cause.getMessage(), cause);
    }

    private ParserException(ParserState state, String message, Throwable cause) {
        super(message, cause);
        this.line = state == null ? "<n/a>" : state.getCurrentLine();
        this.lineNumber = state == null ? -1 : state.getCurrentLineNumber();
    }

    @Override
    public String getMessage() {
        // With a known line, the message reads 'Exception at line N: text' followed by the
        // original message on a new line.
        return lineNumber == -1
                ? super.getMessage()
                : "Exception at line " + lineNumber + ": " + line
                + "\n" + super.getMessage();
    }

    public final String getLine() {
        return line;
    }

    public final int getLineNumber() {
        return lineNumber;
    }
}
