/*
 * Searches recipes by keyword through the search API, adding the search filters stored in the
 * searchfilters preferences. Results are cached through Recipe into the recipes table, which this
 * model also names as its own table. A database read with a keyword runs a LIKE match over several
 * recipe columns through Recipe.findFromDb and wraps the rows in one-page paging marked offline.
 * Other reads use the inherited path.
 */
package de.sylalix.sylalix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.sylalix.sylalix.App;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppModel {


    private Recipe _recipeModel;


    public Search() {
        name = "Search";

        useApi = "/search/recipes.json";
        useTable = "recipes";

        dataSource = DataSource.Api;
        dataSourceCache = DataSource.Db;

        cacheIsPrimary = false;
        cacheExpiresAfter = 7;

        _recipeModel = new Recipe();
    }


    public void findAllRecipeByKeyword(String keyword) {
        JSONObject options = new JSONObject();

        try {
            options.put("q", keyword);
        } catch (JSONException e) {}

        // append the selected search filters
        Context ctx = App.getAppContext();
        // Only the keys of the stored selected object are sent, as filter[0], filter[1] and so on.
        // When the entry is missing, the default "[]" is not a JSON object, so parsing throws and
        // no filters are added, but the find still runs.
        SharedPreferences sharedPref = ctx.getSharedPreferences("searchfilters", Context.MODE_PRIVATE);
        int filterId = 0;
        try {
            String sharedPrefSerialized = sharedPref.getString("selected", "[]");
            JSONObject existingConflictFilters = new JSONObject(sharedPrefSerialized);
            Iterator<String> iter = existingConflictFilters.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                options.put("filter[" + filterId + "]", key);
                filterId++;
            }
        } catch (JSONException e) {}

        find("all", options);
    }


    public JSONObject findFromDb(String type, JSONObject queryData) {
        JSONObject response = new JSONObject();

        if (queryData.has("q")) {
            JSONObject recipeQuery = new JSONObject();
            String[] columnStrings = {"name", "cat", "ingreds", "info", "prepare"};
            // The columns are concatenated with spaces in SQL, so a keyword can match in any of
            // them. For example, gin gives (name || ' ' || cat || ' ' || ingreds || ' ' || info ||
            // ' ' || prepare) LIKE '%gin%'.
            String columnsToLookIn = TextUtils.join(" || ' ' || ", columnStrings);
            try {
                // single quotes are doubled so the keyword stays inside the SQL string literal
                recipeQuery.put("conditions", "(" + columnsToLookIn + ") LIKE '%" + queryData.optString("q").replace("'", "''") + "%'");
            } catch (JSONException e) {
                Log.e("JSONException", "Search::findFromDb() - tried to prepare query conditions");
            }

            // Recipe.findFromDb adds its limit option to this query and, since there is no id,
            // takes its inherited path.
            JSONObject recipeResult = _recipeModel.findFromDb("all", recipeQuery);
            Log.i("Search", "recipeResults = " + recipeResult);

            JSONArray recipes = recipeResult.optJSONArray("Recipe");

            try {
                response.put("Recipe", recipes);
            } catch (JSONException e) {
                Log.e("JSONException", "Search::findFromDb() - tried to handle recipe data");
            }

            JSONObject pagingData = new JSONObject();
            try {
                pagingData.put("count", recipes.length());
                pagingData.put("limited", false);
                pagingData.put("page", 1);
                pagingData.put("limit", recipes.length());
                pagingData.put("offline", true);
                response.put("Paging", pagingData);
            } catch (JSONException e) {
                Log.e("JSONException", "Search::findFromDb() - tried to handle paging data");
            }

            return response;
        } else {
            return super.findFromDb(type, queryData);
        }
    }


    /**
     * Saves the API results through Recipe, whose clearCache does nothing, so earlier recipe rows
     * stay.
     */
    public void cacheDataResults(JSONObject data, JSONObject options) {
        _recipeModel.clearCache(null);
        _recipeModel.saveToDb(data, null);
    }

}
