/*
 * Exposes a set of custom graph descriptions as a list of JSON values.
 */
package gcla.graphs.custom.spi;

import java.util.List;

import mjson.Json;

public interface CustomGraphsDescription {

    public List<Json> asJsonList();

}
