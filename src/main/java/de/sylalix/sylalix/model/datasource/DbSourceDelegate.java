/*
 * Callback pair DbSource uses to hand over query results, or an error, with the options used.
 */
package de.sylalix.sylalix.model.datasource;

import org.json.JSONObject;

public interface DbSourceDelegate {
    public void handleDbDataResults(JSONObject data, JSONObject options);
    public void handleDbDataError(Throwable error, JSONObject options);
}
