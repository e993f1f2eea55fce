/*
 * Callbacks for a recipe list: receive loaded data or an error, and start loading.
 */
package de.sylalix.sylalix.view;

import org.json.JSONObject;

public interface RecipeListView {
    public void handleDataResults (JSONObject data, JSONObject options);

    public void handleDataError (Throwable error, JSONObject options);

    public void getData ();
}
