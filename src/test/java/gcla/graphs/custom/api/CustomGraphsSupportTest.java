package gcla.graphs.custom.api;

import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDescription;
import gclog.model.record.VmaCountersRecord;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * A "graphs" entry of custom.json whose source or field does not resolve is left out.
 */
class CustomGraphsSupportTest {

    @Test
    void unresolvableSourceOrFieldIsLeftOut() {
        Json graphs = Json.read("[{\"category\": \"C\", \"graphs\": [{\"title\": \"T\", \"series\": ["
                + "{\"label\": \"ok\", \"source\": \"VmaCountersRecord\", \"field\": \"vmaCount\"},"
                + "{\"label\": \"no source\", \"source\": \"NoSuchRecord\", \"field\": \"vmaCount\"},"
                + "{\"label\": \"no field\", \"source\": \"VmaCountersRecord\", \"field\": \"noSuchField\"}]}],"
                + "\"distinct_graphs\": [{\"title\": \"D\", \"source\": \"VmaCountersRecord\", \"distinct_field\": \"noSuchField\", \"series\": []}]}]");
        GraphsDescription description = CustomGraphsSupport.createGraphsDescriptions(graphs::asJsonList).iterator().next();
        GraphSeries[] series = description.graphs()[0].series();
        assertEquals(1, series.length);
        assertEquals(VmaCountersRecord.class, series[0].source());
        assertEquals(0, description.distinct_graphs().length);
    }
}
