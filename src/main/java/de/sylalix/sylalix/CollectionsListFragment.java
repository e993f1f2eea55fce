/*
 * Lists the recipes of a single collection that is passed in as a JSON string extra on the host
 * activity's intent. onCreate parses that extra before the base class sets itself up,
 * onViewCreated uses the collection's name as the action bar title, and loadDataForListView hands
 * the collection's recipe id array and the current page to the Recipe model. Results come back
 * through the delegate methods inherited from RecipeListFragment.
 */
package de.sylalix.sylalix;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Recipe;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsListFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate
{
    public Recipe recipeModel = new Recipe();
    private JSONObject collection = null;

    public CollectionsListFragment() {
        super.needsLoadData = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle extras = getActivity().getIntent().getExtras();
        if(extras !=null)
        {
            try {
                // If parsing fails, collection stays null; the title step and the data load then
                // both throw NullPointerException, which is caught, so the screen shows no
                // recipes.
                collection = new JSONObject(extras.getString("collection"));
            } catch (JSONException e) {
                Log.i("CollectionsListFragment", "JSONException when parsing collection data");
            }
        }

        // Runs after parsing so that collection is already set when base-class setup leads to data
        // loading.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            activity.getSupportActionBar().setTitle(collection.optString("name"));
       } catch (NullPointerException e) {

        }

        ImageView backgroundView = (ImageView) view.findViewById(R.id.background);
        backgroundView.setImageResource(R.drawable.index_collections);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (App.canSendStats()) {
            try {
                Answers.getInstance().logCustom(new CustomEvent("CollectionsList"));
                // A null tracker throws here after the Answers event has already been logged; the
                // catch ends onResume.
                App.getTracker().trackScreenView("/collections/list");
            } catch (NullPointerException e) {
                return;
            }
        }
    }

    @Override
    public void loadDataForListView() {
        this.loader.showInHeader();
        this.recipeModel.delegate = this;
        // page comes from the base class, so each page the list requests is forwarded to the
        // model.
        this.recipeModel.page = page;

        try {
            // optJSONArray returns null when the collection has no recipes array, and that null is
            // passed on to the model as is.
            this.recipeModel.findAllRecipeByIds(collection.optJSONArray("recipes"));
        } catch (NullPointerException e)
        {

        }
    }
}
