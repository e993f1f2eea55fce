/*
 * A database-only model of the rows linking collections to recipe ids.
 * findAllRecipeIdsForCollection reads the rows of one collection and returns their recipe ids as
 * strings. saveToDb turns the "recipes" array of each entry under "Collection" into rows and saves
 * them one collection at a time. Collection uses both: it reads ids when loading from the db, and
 * clears and then writes rows when caching API results.
 */
package de.sylalix.sylalix.model;

import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsRecipe extends AppModel {

    /**
     * db only model, its data comes with the collection fetch
     */
    public CollectionsRecipe(){

        super();

        name = "CollectionsRecipe";
        useTable = "collections_recipes";
        // No API path is set, so find reads only from the table.
        dataSource = DataSource.Db;
    }

    public JSONArray findAllRecipeIdsForCollection(String collectionId) {

        DbSource db = new DbSource();
        db.model = name;
        db.useTable = useTable;
        db.delegate = this;
        db.page = 1;

        db.onSuccessAction = null;
        db.onErrorAction = new Selector(this, "delegateDataError", JSONObject.class, JSONObject.class);
        db.returnData = true; // tell the delegate to return data directly

        // queries the CollectionsRecipe model for RecipeIds by CollectionId
        String escapedCollectionId = collectionId != null ? collectionId.replace("'", "''") : null;

        JSONObject options = new JSONObject();
        try {
            // The SQL condition is built as text. Quotes are doubled above, so id a'b becomes
            // collection_id = 'a''b', and id 7 becomes collection_id = '7'.
            options.put("conditions", "collection_id = '" + escapedCollectionId + "'");
        } catch (JSONException ignored) {}

        JSONObject dataFromDb = db.find("all", options);

        JSONArray recipeIds = new JSONArray();

        // Without rows the result is an empty array, not null.
        if (dataFromDb.has("CollectionsRecipe")) {
            JSONArray collRecArr = dataFromDb.optJSONArray("CollectionsRecipe");
            for (int i = 0; i < collRecArr.length(); i++) {
                JSONObject recipeId = collRecArr.optJSONObject(i);
                recipeIds.put(recipeId.optString("recipe_id"));
            }
        }
        return recipeIds;
    }

    /**
     * override of saving to db:
     * loop collections -> collectionId
     * loop collection.recipes -> recipeId as collectionRecipe
     *
     * @param data the collections with their recipe ids
     * @param options passed on to the db save
     */
    @Override
    public void saveToDb(JSONObject data, JSONObject options) {

        // Data without "Collection" saves nothing. Unlike the base saveToDb, this skips beforeSave
        // and saves on the calling thread.
        if (data.has("Collection")) {
            DbSource db = new DbSource();
            db.model = name;
            db.useTable = useTable;

            JSONArray collectionsRecipesArr;
            JSONArray collectionsArr = data.optJSONArray("Collection");

            for (int i = 0; i < collectionsArr.length(); i++) {
                JSONObject coll = collectionsArr.optJSONObject(i);
                JSONArray recipes = coll.optJSONArray("recipes");
                collectionsRecipesArr = new JSONArray();

                for (int j = 0; j < recipes.length(); j++) {
                    JSONObject collectionsRecipe = new JSONObject();
                    try {
                        // Example: {id:"4", recipes:["9","12"]} gives the rows (4, 9) and (4, 12),
                        // both saved in one call.
                        collectionsRecipe.put("collection_id", coll.optString("id"));
                        collectionsRecipe.put("recipe_id", recipes.optString(j));
                    } catch (JSONException ignored) {}
                    collectionsRecipesArr.put(collectionsRecipe);
                }
                // One save per collection, made even when its recipe list is empty.
                db.save(collectionsRecipesArr, options);
            }
        }
    }

}
