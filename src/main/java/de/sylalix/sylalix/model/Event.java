/*
 * Loads the current event and its linked recipes. It fetches them from the events API and caches
 * them in the events table, and that cache is primary. A database read runs three queries in
 * order: the events table, then the events_recipes link table through EventsRecipe to get the
 * first event's recipe ids, then the recipes table through Recipe with an IN condition. A single
 * API payload feeds all three tables, so cacheDataResults passes the same data object to each
 * model. afterFind adds a default event, an empty recipe list and default paging for any part the
 * result lacks, so callers can rely on all three keys.
 */
package de.sylalix.sylalix.model;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Event extends AppModel {

    /**
     * Helper models used only for their database reads and cache writes; recipes and their link
     * rows live in their own tables.
     */
    private Recipe      _recipeModel;
    private EventsRecipe _eventsRecipeModel;


    public Event() {

        name             = "Event";
        useTable         = "events";

        useApi           = "/events.json?event=current";
        dataSource       = DataSource.Api;

        dataSourceCache  = DataSource.Db;
        cacheIsPrimary   = true;
        cacheExpiresAfter = 3;

        _recipeModel = new Recipe();
        _eventsRecipeModel = new EventsRecipe();

    }


    /**
     * Builds an object with Event, Recipe and Paging keys from the local tables. When the events
     * table has no rows, the result stays empty and afterFind later supplies the defaults.
     */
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

        JSONObject responseObject = dataSource.find(type, options);
        JSONArray events = responseObject.optJSONArray("Event");

        if(events.length() > 0) {
            // Only the first event row is used, and its id selects the link rows in
            // events_recipes.
            String eventId = events.optJSONObject(0).optString("id");

            JSONArray recipeIds = _eventsRecipeModel.findAllRecipeIdsForEvent(eventId);

            JSONObject recipeQuery = new JSONObject();

            try {
                // The recipe ids are joined with commas into an SQL IN list, so ids [3,8] give id
                // IN (3,8).
                recipeQuery.put("conditions", "id IN (" + recipeIds.join(",") + ")");
            } catch (JSONException e) {
                Timber.e("Event::findFromDb() - tried to prepare recipeQuery");
            }

            JSONObject recipeResults = _recipeModel.findFromDb("all", recipeQuery);

            try {
                results.put("Recipe", recipeResults.optJSONArray("Recipe"));
            } catch (JSONException e) {
                Timber.e("Event::findFromDb() - tried to handle recipe data");
            }

            try {
                results.put("Event", events);
            } catch (JSONException e) {
                Timber.e("Event::findFromDb() - tried to handle event data");
            }

            // Paging reports everything as one unlimited page: count and limit both equal the
            // number of recipes found. For example, 5 recipes give count 5, limit 5 and page 1.
            JSONObject pagingData = new JSONObject();

            try {
                pagingData.put("count", recipeResults.optJSONArray("Recipe").length());
                pagingData.put("limited", false);
                pagingData.put("page", 1);
                pagingData.put("limit", recipeResults.optJSONArray("Recipe").length());
                results.put("Paging", pagingData);
            } catch (JSONException e) {
                Timber.e("Event::findFromDb() - tried to handle paging data");
            }

        }

        return results;
    }


    /**
     * Clears and refills the events, recipes and link tables from one API payload.
     * Recipe.clearCache does nothing, so old recipe rows stay while event and link rows are
     * replaced.
     */
    public void cacheDataResults(JSONObject data, JSONObject options) {
        clearCache(null);
        saveToDb(data, null);

        _recipeModel.clearCache(null);
        _recipeModel.saveToDb(data, null);

        _eventsRecipeModel.clearCache(null);
        _eventsRecipeModel.saveToDb(data, null);
    }


    public JSONObject afterFind(JSONObject data) {
        /* Events */
        if(!data.has("Event")) {
            try {
                JSONObject eventObj = new JSONObject();
                eventObj.put("name", App.getAppContext().getResources().getString(R.string.default_title));
                eventObj.put("excerpt", "Enjoy the drinks of sylalix");
                // media_url holds the drawable resource id as an int here, not a URL string.
                eventObj.put("media_url", R.drawable.bgimage_default);
                eventObj.put("media_info", "(c) 2015 drinks.example");

                JSONArray eventsArray = new JSONArray();
                eventsArray.put(eventObj);

                data.put("Event", eventsArray);
            } catch (JSONException e) {
                Timber.e("Event::afterFind() - tried to add default event data");
            }
        }

        /* Recipes */
        if(!data.has("Recipe")) {
            try {
                data.put("Recipe", new JSONArray());
            } catch (JSONException e) {
                Timber.e("Event::afterFind() - tried to add default recipe data");
            }
        }

        /* Paging */
        if(!data.has("Paging")) {
            try {
                JSONObject paginObj = new JSONObject();
                paginObj.put("count", 0);
                paginObj.put("limited", false);
                paginObj.put("page", 1);
                // The default paging has count 0 and a page size of 10.
                paginObj.put("limit", 10);

                data.put("Paging", paginObj);
            } catch (JSONException e) {
                Timber.e("Event::afterFind() - tried to add default paging data");
            }
        }

        return data;
    }


    /**
     * Overwrites the created column of the events rows with a fixed past timestamp. The quotes are
     * part of the value string, and update gets null options, so no conditions narrow the rows.
     */
    public void markAsExpired() {
        DbSource dataSource = new DbSource();

        dataSource.model = name;
        dataSource.useTable = useTable;
        dataSource.delegate = this;
        dataSource.page = 1;

        dataSource.onSuccessAction = null;
        dataSource.onErrorAction = null;

        dataSource.returnData = true;

        JSONObject data = new JSONObject();
        try {
            data.put("created", "'1999-01-01 00:00:00'");
        } catch (JSONException e) {}

        dataSource.update(data, null);
    }

}
