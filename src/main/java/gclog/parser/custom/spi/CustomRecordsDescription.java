/*
 * Exposes a set of custom record descriptions as a list of JSON values.
 */
package gclog.parser.custom.spi;

import java.util.List;

import mjson.Json;

public interface CustomRecordsDescription {

    public List<Json> asJsonList();

}
