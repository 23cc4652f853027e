/*
 * Decides for each parse error whether parsing continues: false stops it.
 */
package gclog.parser.api;

public interface ParserExceptionHandler {

    public boolean handleException(ParserException exception);
}
