/*
 * Turns one raw log line into a GCLogParser.RawLine.
 */
package gclog.parser.spi;

import gclog.parser.api.GCLogParser;

public interface GCLogLineFormat {

    public GCLogParser.RawLine parse(String line);

}
