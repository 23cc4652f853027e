/*
 * Callback seeing each raw line after parsing; returning false stops further lines.
 */
package gclog.parser.api;

public interface GCLogStreamHandler {

    public boolean processLine(int lineNumber, String line) throws Exception;

    public void init();
}
