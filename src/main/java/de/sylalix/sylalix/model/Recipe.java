/*
 * Loads recipes from the recipes API and caches them in the recipes table, with a cache that is
 * not primary. Because clearCache does nothing, the recipes table is never cleared through this
 * model, including when Event and Search call it. Database reads add a limit option. An id option,
 * holding one id or several joined by semicolons, turns into an IN query that returns single-page
 * paging marked offline.
 */
package de.sylalix.sylalix.model;

import android.text.TextUtils;

import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe extends AppModel {


    public Recipe() {

        name             = "Recipe";
        useTable         = "recipes";

        useApi           = "/recipes.json";
        dataSource       = DataSource.Api;

        dataSourceCache  = DataSource.Db;
        cacheIsPrimary   = false;
        cacheExpiresAfter = 7;

    }


    public void findAllRecipeById(Integer recipeId) {
        JSONObject options = new JSONObject();

        try {
            options.put("id", recipeId.toString());
        } catch (JSONException e) {}

        find("all", options);
    }


    /**
     * Joins the ids with semicolons, so [3,8,12] gives id "3;8;12". Non-numeric entries become 0,
     * and a null array sends no id at all.
     */
    public void findAllRecipeByIds(JSONArray recipeIds) {
        JSONObject options = new JSONObject();

        if(recipeIds != null) {
            List<Integer> ids = new ArrayList<>();

            for (int i = 0; i < recipeIds.length(); i++) {
                ids.add(recipeIds.optInt(i));
            }

            try {
                options.put("id", TextUtils.join(";", ids));
            } catch (JSONException e) {
            }
        }

        find("all", options);
    }


    public JSONObject findFromDb(String type, JSONObject options) {
        JSONObject results = new JSONObject();

        DbSource dataSource = new DbSource();
        dataSource.model = name;
        dataSource.useTable = useTable;
        dataSource.delegate = this;
        dataSource.page = page;

        dataSource.onSuccessAction = null;
        dataSource.onErrorAction = new Selector(this, "delegateDataError", JSONObject.class, JSONObject.class);

        dataSource.returnData = true;

        try {
            // This writes into the caller's options object.
            options.put("limit", "LIMIT 100");
        } catch (JSONException e) {}

        if(options.has("id")) {
            JSONObject recipeQuery = new JSONObject();

            // Semicolons become commas for the IN list, so "3;8;12" gives id IN (3,8,12); the
            // limit option is not part of this query.
            String recipeIds = options.optString("id").replace(";", ",");
            try {
                recipeQuery.put("conditions", "id IN (" + recipeIds + ")");
            } catch (JSONException e) {
            }

            JSONObject responseObject = dataSource.find("all", recipeQuery);

            try {
                results.put("Recipe", responseObject.optJSONArray("Recipe"));
            } catch (JSONException e) {
            }

            JSONObject pagingData = new JSONObject();

            try {
                // Paging covers all found rows as one page and sets offline.
                pagingData.put("count", responseObject.optJSONArray("Recipe").length());
                pagingData.put("limited", false);
                pagingData.put("page", 1);
                pagingData.put("limit", responseObject.optJSONArray("Recipe").length());
                pagingData.put("offline", true);
                results.put("Paging", pagingData);
            } catch (JSONException e) {
            }

            return results;

        } else {
            // Without an id, the inherited read runs with the added limit option.
            return super.findFromDb(type, options);
        }
    }


    public void cacheDataResults(JSONObject data, JSONObject options) {
        clearCache(null);
        saveToDb(data, null);
    }


    /**
     * Left empty, so clearCache calls made here or through Event and Search leave cached recipes
     * in place.
     */
    public void clearCache(JSONObject params) {
        // do nothing
    }

}
