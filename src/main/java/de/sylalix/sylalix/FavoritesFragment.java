/*
 * Lists the recipes whose ids are stored as a JSON array under "data" in the "favorites" shared
 * preferences, the same store DetailFragment writes. loadDataForListView reads the ids and asks
 * the Recipe model for them page by page, with this fragment as the delegate for results and
 * errors. A preference listener registered in onViewCreated reloads the list on every change to
 * that store. A long press opens a context menu whose delete entry removes the favorite from both
 * storage and the adapter.
 */
package de.sylalix.sylalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import de.sylalix.sylalix.helper.AdMobHelper;
import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Recipe;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate {

    /**
     * DEFINITIONS
     */

    public Recipe recipeModel = new Recipe();
    /**
     * The last id list that parsed; removeFavoriteFromPosition filters this array, so a load must
     * have happened before any delete.
     */
    private JSONArray _favorites;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private AdView adView;

    /**
     * INIT
     */

    public FavoritesFragment() {
        needsLoadData = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize fragment
        if (view == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.favorites_title);

        // set background image
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.background);
        backgroundImage.setImageResource(R.drawable.index_favorites);

        // ad
        if( adView == null ) {
            ViewGroup adHolder = (ViewGroup) view.findViewById(R.id.adView);
            adView = AdMobHelper.displayAd(adHolder, "ca-app-pub-0000000000000000/0000000000");
        }

        // Registering the list lets a long press on a row open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so the list opens the context
                // menu registered in onCreateView, with the pressed row's info.
                return false;
            }
        });
        
        // reload list view whenever the stored favorites change
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Any key change in this file triggers a full reload, including the write made by
            // removeFavoriteFromPosition.
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                loadDataForListView();
            }
        };
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);

    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onViewCreated, so that saves made after the view is gone no
        // longer call loadDataForListView here.
        App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();


        if (App.canSendStats()) {
            try {
                App.getTracker().trackScreenView("/favorites");

                Answers.getInstance().logCustom(new CustomEvent("Favorites"));
            } catch (NullPointerException e) {}
        }
    }

    /**
     * LIST VIEW
     */

    public void loadDataForListView() {

        waitForData = true;
        // Later pages show the loader below the list, the first page above it.
        if( page > 1 ) {
            loader.showInFooter();
        }
        else {
            loader.showInHeader();
        }

        SharedPreferences prefs = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        try {
            // Before any favorite was saved there is no "data": that is an empty list, not a
            // request for every recipe. On a parse error _favorites keeps its previous value.
            _favorites = new JSONArray(prefs.getString("data","[]"));
        } catch (JSONException e) {};

        // The model reports back through handleDataResults or handleDataError on this fragment.
        recipeModel.delegate = this;
        recipeModel.page = page;
        recipeModel.findAllRecipeByIds(_favorites);
    }

    public void handleDataResults(JSONObject response, JSONObject options) {
        super.handleDataResults(response, options);
    }

    public void handleDataError(Throwable error, JSONObject options) {
        // On failure only the loader is hidden; rows already shown stay.
        Log.i("FavoritesFragment", "FavoritesFragment::handleDataError()");
        loader.hide();
    }

    /**
     * ACTION BAR
     */

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already present, leaving only what the superclass adds.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // remove action item
            case 0:
		        // Item id 0 is consumed without any action.
		        return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * CONTEXT MENU
     */

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle( R.string.favorites_delete_title );
        // Item ids 1 (delete) and 2 (cancel) are the ones onContextItemSelected switches on.
        menu.add(0, 1, 0, R.string.favorites_delete);         
        menu.add(0, 2, 1, R.string.favorites_cancel);
    }
    
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The pressed row's adapter id is used as the position for both the storage removal and
        // the adapter removal.
        int position = (int) menuInfo.id;
        
        switch (item.getItemId()) {
            
            case 1:
                // Storage is updated before the row is dropped, because removeFavoriteFromPosition
                // reads the recipe id from the adapter at that position.
                removeFavoriteFromPosition(position);
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
                break;

            case 2:
                // do nothing
                break;
        }
        
        // Returns true whatever the item, so the selection is always reported as handled.
        super.onContextItemSelected(item);
        return true;
    }

    public void removeFavoriteFromPosition(int position)
    {
        // A row without an id, or with id 0, leaves storage untouched. Otherwise every entry equal
        // to the id is dropped and the list is saved.
        int id = adapter.getItem(position).optInt("id",0);
        if( id != 0 )
        {
            JSONArray array = new JSONArray();

            for( int i = 0; i < _favorites.length(); i++ ) {
                if( _favorites.optInt(i) != id ) {
                    array.put(_favorites.optInt(i));
                }
            }
            _favorites = array;

            // save data
            SharedPreferences.Editor prefsEditor = (App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE)).edit();
            prefsEditor.putString("data", _favorites.toString());
            prefsEditor.apply();
        }
    }
}
