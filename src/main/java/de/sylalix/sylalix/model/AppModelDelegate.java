/*
 * Callbacks through which AppModel hands a find's results or error back.
 */
package de.sylalix.sylalix.model;

import org.json.JSONObject;

public interface AppModelDelegate {
    public abstract void handleDataResults(JSONObject results, JSONObject options);
    public abstract void handleDataError(Throwable error, JSONObject options);
}
