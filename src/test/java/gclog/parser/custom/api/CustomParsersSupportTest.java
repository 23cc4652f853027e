/*
 * Checks that CustomParsersSupport.createParsers, given record definitions as Json, leaves out any
 * definition it cannot build and still returns parsers for the others.
 */
package gclog.parser.custom.api;

import gclog.parser.spi.GCLogLineParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import mjson.Json;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CustomParsersSupportTest {

    @Test
    void aRecordThatFailsLeavesNoNullAndTheOthersStillLoad() {
        CustomParsersSupport.reset();
        Json fields = Json.read("[{\"name\": \"depth\", \"header\": \"depth\", \"type\": \"int\"}]");
        Json bad = Json.read("[{\"name\": \"x\", \"header\": \"x\", \"type\": \"NoSuchType\"}]");
        List<Json> records = List.of(
                Json.object("class", "NoCompile", "marker", "NOC", "fields", bad),
                Json.object("class", "NoBase : Missing", "marker", "NOB", "fields", fields),
                Json.object("class", "QueueRecord", "marker", "QUEUE", "fields", fields));
        Collection<? extends GCLogLineParser> parsers = CustomParsersSupport.createParsers(() -> records);
        List<Collection<String>> prefixes = new ArrayList<>();
        // A null entry in parsers would throw here, so reaching the assertion shows the failed
        // definitions left no null behind.
        for (GCLogLineParser parser : parsers) {
            prefixes.add(parser.getPrefixes());
        }
        // Only QueueRecord remains: NoCompile has an unknown field type and NoBase names the base
        // Missing; its parser answers both QUEUEH and QUEUE.
        assertEquals(List.of(List.of("QUEUEH", "QUEUE")), prefixes);
    }
}
