/*
 * Asks the mybar recipes API for recipes that can be made from a chosen set of ingredients,
 * optionally with a second set.
 */
package de.sylalix.sylalix.model;

import com.google.common.base.Joiner;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Mybar extends AppModel implements AppModelDelegate {

    public Mybar() {
        name             = "Mybar";
        useApi           = "/recipes/mybar.json";
        dataSource       = AppModel.DataSource.Api;
    }

    public void findAllRecipeByIngredients(Set<String> ingredients) {
        JSONObject options = new JSONObject();

        try {
            // Ingredients are joined with semicolons into the ing parameter, so {rum, lime} gives
            // "rum;lime" in the set's iteration order.
            options.put("ing", Joiner.on(";").join(ingredients));
        } catch (JSONException e) {}

        find("all", options);
    }

    public void findAllRecipeByIngredients(Set<String> ingredients, Set<String> neg) {
        JSONObject options = new JSONObject();

        try {
            options.put("ing", Joiner.on(";").join(ingredients));
            // The neg set is joined with semicolons in the same way and sent as a separate
            // parameter.
            options.put("neg", Joiner.on(";").join(neg));
        } catch (JSONException e) {}

        find("all", options);
    }

}
