/*
 * Parses MARK lines into a record holding a category and a text. The line must end in a closing
 * bracket and contain a " : " separator. Everything before the separator becomes the category, and
 * the rest, without the bracket and trimmed, becomes the text.
 */
package gclog.model.record;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.spi.GCLogLineParser;

import java.util.Arrays;
import java.util.Collection;

import org.openide.util.lookup.ServiceProvider;

public final class MarkRecord extends GCLogRecord {
	public final String category;
	public final String text;

	private MarkRecord(final String category, final String text) {
		this.category = category;
		this.text = text;
	}

	@ServiceProvider(service = GCLogLineParser.class)
	public static final class Parser implements GCLogLineParser {

		@Override
		public Collection<String> getPrefixes() {
			return Arrays.asList("MARK");
		}

		@Override
		public boolean parseLine(final ParserState parserState, final String prefix, final String line) throws ParserException {
			// A line not ending in ']' is rejected with a ParserException; an empty line fails
			// with StringIndexOutOfBoundsException before this check.
			if (line.charAt(line.length() - 1) != ']') {
				throw new ParserException("No closing bracket");
			}
			// If " : " is absent, indexOf gives -1 and the substring call below throws
			// StringIndexOutOfBoundsException instead of a ParserException.
			final int sp = line.indexOf(" : ");
			// For example, "cat : note ]" gives category "cat" and text "note".
			parserState.submit(new MarkRecord(line.substring(0, sp), line.substring(sp + 3, line.length() - 1).trim()));
			return true;
		}

		@Override
		public void init() {
		}

		@Override
		public GCLogLineInfoProvider getLineDescriptionProvider() {
			return null;
		}
	}
}
