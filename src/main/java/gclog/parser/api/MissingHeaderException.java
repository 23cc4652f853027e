/*
 * Parser exception for a prefix with no header yet, carrying no line details.
 */
package gclog.parser.api;

public class MissingHeaderException extends ParserException {

    public MissingHeaderException(String prefix) {
        super("No header for " + prefix);
    }

}
