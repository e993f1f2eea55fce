/*
 * Keeps the selected questionnaire filters in questionnaire.json as a key/value entry under the
 * key selected.
 */
package de.sylalix.sylalix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire extends AppModel {


    public Questionnaire() {
        name = "Questionnaire";
        useFile = "questionnaire.json";
        dataSource = AppModel.DataSource.File;
    }


    public JSONObject findSelectedFilters() {
        JSONObject options = new JSONObject();

        try {
            options.put("key", "selected");
        } catch (JSONException e) {}

        JSONObject responseObject = findFromFile("all", options);
        return responseObject.optJSONObject("Questionnaire");
    }


    public void saveSelectedFilters(JSONObject selectedFilters) {
        try {
            // The object's JSON text is spliced into the wrapper string and parsed back, which
            // gives {Questionnaire:{key:selected, value:{...}}}.
            JSONObject filterObj = new JSONObject("{\"Questionnaire\":{\"key\":\"selected\",\"value\":" + selectedFilters + "}}");
            saveToFile(filterObj, null);
        } catch (JSONException e) {
            Log.e("questionnaire", "error: " + e);
        }
    }

}
