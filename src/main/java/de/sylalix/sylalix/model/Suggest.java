/*
 * Asks the recipe suggestion API for recipes matching a set of filter choices.
 */
package de.sylalix.sylalix.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Suggest extends AppModel {

    public Suggest() {

        name             = "Suggest";
        useApi           = "/recipes/suggest.json";
        dataSource       = DataSource.Api;

    }

    /**
     * Each true value is sent as filter[n] and any other value as not[n], with separate counters
     * for each list. For example, {sweet:true, sour:false, ice:true} gives filter[0]=sweet,
     * filter[1]=ice and not[0]=sour, in key iteration order.
     */
    public void findAllRecipeByFilter(JSONObject filter) {
        JSONObject options = new JSONObject();

        Iterator<String> keys = filter.keys();
        int count = 0;
        int countNegative = 0;
        while(keys.hasNext()) {
            String key = keys.next();
            boolean value = filter.optBoolean(key);

            try {
                if(value == true) {
                    options.put("filter[" + count + "]", key);
                    count++;
                } else {
                    options.put("not[" + countNegative + "]", key);
                    countNegative++;
                }
            } catch (JSONException e) {}
        }

        find("all", options);
    }

}
