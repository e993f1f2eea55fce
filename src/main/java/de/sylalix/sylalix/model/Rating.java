/*
 * Stores a rating for a recipe locally in rating.json, keyed by recipe id, and sends each change
 * to the ratings API with a device token. Locally, Positive is stored as 1 and Negative as 2,
 * their enum ordinals. The API gets 5 for Positive and 1 for Negative. Resetting to Neutral
 * deletes the local entry and sends the API an empty value.
 */
package de.sylalix.sylalix.model;

import android.provider.Settings;

import de.sylalix.sylalix.App;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Rating extends AppModel {


    /**
     * The order of these constants matters: the file stores the ordinal, and findRatingForRecipe
     * indexes values() with it, so reordering would change the meaning of stored ratings.
     */
    public static enum RatingValue {Neutral, Positive, Negative};


    public Rating() {
        name = "Rating";
        useFile = "rating.json";
        useApi = "/ratings/store.json";
        dataSource = AppModel.DataSource.File;
    }


    public RatingValue findRatingForRecipe(int recipeId) {
        JSONObject options = new JSONObject();

        try {
            options.put("key", recipeId + "");
        } catch (JSONException e) {}

        JSONObject responseObject = findFromFile("first", options);

        int ratingValue = 0;
        try {
            // A missing entry or unparsable text gives 0, which is Neutral; a stored "2" maps to
            // Negative.
            ratingValue = Integer.parseInt(responseObject.optString("Rating", "0"));
        } catch (NumberFormatException e) {
        }
        return RatingValue.values()[ratingValue];
    }


    public void saveRatingForRecipe(RatingValue rating, int recipeId) {

        // The token is the device's ANDROID_ID prefixed with android-.
        String token = "android-" + Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (rating == RatingValue.Neutral) {
            try {
                JSONObject options = new JSONObject("{\"conditions\":{\"key\":\"" + recipeId + "\"}}");
                delete(options);
            } catch (JSONException e) {
                Timber.e("error: " + e);
            }

            try {
                JSONObject data = new JSONObject("{\"Rating\":{\"recipe_id\":\"" + recipeId + "\",\"token\":\"" + token + "\",\"value\":\"" + "" + "\"}}");
                saveToApi(data, null);
            } catch (JSONException e) {
                Timber.e("error: " + e);
            }
        } else {
            try {
                JSONObject data = new JSONObject("{\"Rating\":{\"key\":\"" + recipeId + "\",\"value\":\"" + (rating == RatingValue.Positive ? 1 : 2) + "\"}}");
                JSONObject options = null;
                Timber.i("saving to file: " + data);
                save(data, options);
            } catch (JSONException e) {
                Timber.e("error: " + e);
            }

            try {
                JSONObject data = new JSONObject(
                        "{\"Rating\":{\"recipe_id\":\"" + recipeId + "\",\"token\":\"" + token + "\",\"value\":\"" + (rating == RatingValue.Positive ? "5" : "1") + "\"}}"
                );
                Timber.i("saving to api: rating for recipe " + recipeId);

                saveToApi(data, null);
            } catch (JSONException e) {
                Timber.e("error: " + e);
            }
        }
    }


}
