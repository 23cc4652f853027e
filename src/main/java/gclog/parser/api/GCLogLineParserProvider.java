/*
 * Keeps a static map from line prefix to the set of line parsers that accept it, filled from the
 * parsers found through the NetBeans Lookup. init clears the map and the custom parser support,
 * then registers every found parser again; the parse read task calls it when it first starts.
 */
package gclog.parser.api;

import gclog.parser.custom.api.CustomParsersSupport;
import gclog.parser.spi.GCLogLineParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openide.util.Lookup;

public final class GCLogLineParserProvider {
    
    private static final Map<String, Set<GCLogLineParser>> prefix_to_parser = 
            new HashMap<String, Set<GCLogLineParser>>();
    
    private GCLogLineParserProvider() {}
    
    /**
     * Returns null, not an empty set, for a prefix with no parsers.
     */
    public static Set<GCLogLineParser> getParser(String prefix) {
        return prefix_to_parser.get(prefix);
    }
    
    public static void registerParsers(Collection<? extends GCLogLineParser> impls) {
        for (GCLogLineParser impl : impls) {
            // Each parser is initialized before its prefixes are read; one parser can be listed
            // under several prefixes, and each set holds it once.
            impl.init();
            Collection<String> prefixes = impl.getPrefixes();
            for (String prefix : prefixes) {
                Set<GCLogLineParser> set = prefix_to_parser.get(prefix);
                if (set == null) {
                    set = new HashSet<GCLogLineParser>();
                    prefix_to_parser.put(prefix, set);
                }
                set.add(impl);
            }
        }
    }
    
    static void init() {
        prefix_to_parser.clear();
        CustomParsersSupport.reset();
        registerParsers(Lookup.getDefault().lookupAll(GCLogLineParser.class));
    }
}
