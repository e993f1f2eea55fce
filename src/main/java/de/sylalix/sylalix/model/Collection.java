package de.sylalix.sylalix.model;

import de.sylalix.sylalix.helper.DataUtils;
import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads from the API and caches into the "collections" table. The cache is served first and
 * refreshed once it is older than 3 days.
 */
public class Collection extends AppModel {

    private CollectionsRecipe _collectionsRecipeModel;

    public Collection() {
        super();

        name = "Collection";
        useTable = "collections";
        useApi = "/collections.json";
        dataSource = DataSource.Api;
        dataSourceCache = DataSource.Db;
        cacheIsPrimary = true;
        cacheExpiresAfter = 3; // days

        this._collectionsRecipeModel = new CollectionsRecipe();
    }

    /**
     * override the db find to append the recipe ids of every collection
     * by calling CollectionsRecipe findAllRecipeIdsForCollection( collection.id )
     *
     * @param type = all, first, ...
     * @param options some options to form the query conditions
     * @return data with array of collections and corresponding array of recipe_ids { [recipes:[]] }
     */
    @Override
    public JSONObject findFromDb(String type, JSONObject options) {
        JSONObject dataToReturn = new JSONObject();

        DbSource db = new DbSource();
        db.model = name;
        db.useTable = useTable;
        db.delegate = this;
        // Always page 1 here, whatever this.page holds.
        db.page = 1;

        db.onSuccessAction = null;
        db.onErrorAction = new Selector(this, "delegateDataError", JSONObject.class, JSONObject.class);
        db.returnData = true; // tell the delegate to return data directly

        JSONObject resultsFromDb = db.find(type, options);

        // With no rows, no "Collection" key is returned. afterFind adds an empty array, and
        // isExpiredData then reports expired.
        if (resultsFromDb.optJSONArray("Collection").length() > 0) {

            JSONArray newCollArr = new JSONArray();
            JSONArray fetchedCollArr = resultsFromDb.optJSONArray("Collection");

            for (int i = 0; i < fetchedCollArr.length(); i++) {
                JSONObject fetchedCollection = fetchedCollArr.optJSONObject(i);

                // for every fetched collection: query for recipe ids and append them
                // to a deep clone of the collection pulled from db
                JSONArray recipes = _collectionsRecipeModel.findAllRecipeIdsForCollection(fetchedCollection.optString("id", ""));
                JSONObject collection = DataUtils.clone(fetchedCollection);

                try {
                    collection.put("recipes", recipes);
                } catch (JSONException ignored) {}

                newCollArr.put(collection);
            }

            try {
                dataToReturn.put("Collection", newCollArr);
            } catch (JSONException ignored) {}
        }

        return dataToReturn;
    }

    public JSONObject findCollectionIdForIdentifier(String identifier) {

        // escape quotes for the sql condition
        String escapedIdentifier = identifier != null ? identifier.replace("'", "''") : null;

        JSONObject options = new JSONObject();
        try {
            options.put("conditions", "identifier = '" + escapedIdentifier + "'");
            options.put("fields", "id");
        } catch (JSONException ignored) {}

        // Calls the base lookup, so no recipe ids are attached. Only the first match's id is
        // returned, under "Collection".
        JSONObject data = super.findFromDb("first", options);

        return data;
    }

    /**
     * freshly loaded collections will be cached:
     * this processes collections and collection-recipe table entries
     * @param data the data to save from this
     * @param options not used
     */
    public void cacheDataResults(JSONObject data, JSONObject options) {

        // first clear old cache, then save the data again
        this.clearCache(null);
        // Both models get the same data. CollectionsRecipe.saveToDb reads each collection's
        // "recipes" array.
        this.saveToDb(data, null);

        // same for the collection-recipe entries
        _collectionsRecipeModel.clearCache(null);
        _collectionsRecipeModel.saveToDb(data, null);
    }

    /**
     * Override the afterFind to always return a "Collection" array
     * @param data the found data
     * @return a copy of the data with a "Collection" key
     */
    @Override
    public JSONObject afterFind( JSONObject data ){
        JSONObject dataToReturn = DataUtils.clone(data);

        // in case of cache find returns null data
        // just create an empty array for the key
        if (dataToReturn.has("Collection") == false) {
            try {
                dataToReturn.put("Collection", new JSONArray());
            } catch (JSONException ignored) {}
        }
        return dataToReturn;
    }

    /**
     * Gives the cached rows a long-past "created", so isExpiredData reports expired and the next
     * find asks the API.
     */
    public void markAsExpired() {
        DbSource db = new DbSource();
        db.model = name;
        db.useTable = useTable;
        db.delegate = this;
        db.page = 1;

        db.onSuccessAction = null;
        db.onErrorAction = null;
        db.returnData = true; // tell the delegate to return data directly

        JSONObject update = new JSONObject();
        try {
            update.put("created", "'1999-01-01 00:00:00'");
        } catch (JSONException ignored) {}

        db.update(update, null);
    }

}
