/*
 * Keeps the events_recipes link table that ties an event to its recipes, using the database as its
 * only data source. Event fills this table from the same API payload it caches and reads it back
 * to find which recipes belong to the current event.
 */
package de.sylalix.sylalix.model;

import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsRecipe extends AppModel {


    public EventsRecipe() {

        name             = "EventsRecipe";
        useTable         = "events_recipes";

        useApi           = "/events.json?event=current"; // same API call as event
        dataSource       = DataSource.Db;

    }


    /**
     * Returns the recipe_id of each link row for the event, as ints. Single quotes in the id are
     * doubled so the value stays inside the quoted SQL literal.
     */
    public JSONArray findAllRecipeIdsForEvent(String eventId) {
        DbSource dataSource = new DbSource();

        dataSource.model = name;
        dataSource.useTable = useTable;
        dataSource.delegate = this;
        dataSource.page = page;

        dataSource.returnData = true;

        JSONObject options = new JSONObject();
        try {
            options.put("conditions", "event_id = '" + eventId.replace("'", "''") + "'");
        } catch (JSONException e) {}

        JSONObject responseObject = dataSource.find("all", options);

        JSONArray recipeIds = new JSONArray();
        JSONArray events_recipes = responseObject.optJSONArray("EventsRecipe");
        for(int i = 0; i < events_recipes.length(); i++) {
            recipeIds.put(events_recipes.optJSONObject(i).optInt("recipe_id"));
        }

        return recipeIds;
    }


    public void saveToDb(JSONObject data, JSONObject options) {
        JSONArray recipesArray = data.optJSONArray("Recipe");
        JSONArray eventsArray = data.optJSONArray("Event");

        // Nothing is written unless both the Recipe and Event arrays have entries.
        if(recipesArray.length() > 0 && eventsArray.length() > 0) {
            // Every recipe in the payload is linked to the first event only, and optInt yields 0
            // for a missing id. For example, event 2 with recipes 5 and 9 gives rows (2,5) and
            // (2,9).
            Integer eventId = eventsArray.optJSONObject(0).optInt("id");

            JSONArray events_recipes = new JSONArray();

            for (int i = 0; i < recipesArray.length(); i++) {
                Integer recipeId = recipesArray.optJSONObject(i).optInt("id");

                JSONObject events_recipe = new JSONObject();

                try {
                    events_recipe.put("event_id", eventId);
                    events_recipe.put("recipe_id", recipeId);
                } catch (JSONException e) {}

                events_recipes.put(events_recipe);
            }

            DbSource dataSource = new DbSource();

            dataSource.model = name;
            dataSource.useTable = useTable;

            dataSource.save(events_recipes, options);
        }
    }

}
