/*
 * Contract for requesting ingredient data and receiving its results or errors.
 */
package de.sylalix.sylalix.view;

import org.json.JSONObject;

public interface IngredientListView {

    void getData();

    void handleDataResults(JSONObject data, JSONObject params);

    void handleDataError(Throwable error, JSONObject options);

}
