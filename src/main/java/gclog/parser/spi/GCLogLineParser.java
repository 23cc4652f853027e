/*
 * Contract for a line parser: it claims lines by prefix, parses each against the shared
 * ParserState, describes line fields, and is reset through init.
 */
package gclog.parser.spi;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.util.Collection;

public interface GCLogLineParser {

    public Collection<String> getPrefixes();

    public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException;

    public GCLogLineInfoProvider getLineDescriptionProvider();

    public void init();

}
