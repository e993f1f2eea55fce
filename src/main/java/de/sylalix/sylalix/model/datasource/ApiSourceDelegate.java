/*
 * Callback pair through which ApiSource reports a parsed reply or a failure with its payload.
 */
package de.sylalix.sylalix.model.datasource;

import org.json.JSONObject;

public interface ApiSourceDelegate {
    public void handleApiDataResults(JSONObject data, JSONObject query);
    public void handleApiDataError(Throwable error, JSONObject query);
}
