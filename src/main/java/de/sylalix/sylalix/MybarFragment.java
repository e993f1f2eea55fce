/*
 * Lists the local ingredients under their categories and lets the user mark each one.
 * loadDataForListView asks two models for all rows, with this fragment as their delegate.
 * handleDataResults keeps the ingredients in data and the categories in dataGroups, and builds the
 * list once both have arrived. getDataForItem and onItemClick add an "_action" label from the
 * ingredient's state, and each tap moves that state one step along a cycle. The options menu flips
 * the "settingFilter" preference and opens MybarSearchActivity.
 */
package de.sylalix.sylalix;

import android.content.Intent;
import android.os.Bundle;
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

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Ingredient;
import de.sylalix.sylalix.model.Ingredientcategory;
import de.sylalix.sylalix.view.IngredientListFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My Bar: the local ingredients grouped by category. Tapping an ingredient cycles it through at
 * hand, not wanted and neither. The menu switches between all and the marked ingredients and
 * searches the recipes for the marked ones in MybarSearchActivity.
 */
public class MybarFragment extends IngredientListFragment implements AppModelDelegate {

    /**
     * Item ids of the two entries that onCreateOptionsMenu adds, matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_FILTER = 1;
    private static final int MENU_SEARCH = 2;

    public Ingredient ingredientModel = new Ingredient();
    public Ingredientcategory ingredientcategoryModel = new Ingredientcategory();

    public MybarFragment() {
        super();
        // dataOptions tells the inherited list what to load: Ingredient rows linked by
        // ingredientcategory_id to Ingredientcategory groups, both sorted by name.
        layout = R.layout.list_data_ingredients;

        dataOptions.model = "Ingredient";
        dataOptions.foreignKey = "ingredientcategory_id";
        dataOptions.orderBy = "name";
        dataOptions.groupModel = "Ingredientcategory";
        dataOptions.groupOrderBy = "name";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.mybar_title);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView) view.findViewById(R.id.background)).setImageResource(R.drawable.index_mybar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stats go out only when App.canSendStats allows it; a NullPointerException from the
        // tracker or Answers is swallowed, so resuming the screen still completes.
        if (App.canSendStats()) {
            try {
                App.getTracker().trackScreenView("/mybar");
                Answers.getInstance().logCustom(new CustomEvent("Mybar"));
            } catch (NullPointerException e) {}
        }
    }

    @Override
    public void loadDataForListView() {
        // Both models read local tables, so the results arrive before find returns.
        ingredientModel.delegate = this;
        ingredientModel.find("all");
        ingredientcategoryModel.delegate = this;
        ingredientcategoryModel.find("all");
    }

    @Override
    public void handleDataResults(JSONObject results, JSONObject info) {
        // Any result whose info names a model other than Ingredient is taken as the categories, so
        // the two answers may come in either order.
        if (info.optString("model").equals("Ingredient")) {
            data = results;
        } else {
            dataGroups = results;
        }
        // The list is built only when both sets are present; after that, each further result
        // rebuilds it with the new data.
        if (data != null && dataGroups != null) {
            setDataForListView();
        }
    }

    @Override
    public JSONObject getDataForItem(String id) {
        JSONObject item = super.getDataForItem(id);
        try {
            // The label is a localized text for Pos or Neg and empty for any other state, so an
            // unmarked ingredient shows no action.
            item.put("_action", actionForState(getStateForIngredient(id)));
        } catch (JSONException e) {}
        return item;
    }

    public String actionForState(IngredientState state) {
        if (state == IngredientState.Pos) {
            return getString(R.string.mybar_state_pos);
        }
        if (state == IngredientState.Neg) {
            return getString(R.string.mybar_state_neg);
        }
        return "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list header is row 0, so list positions are one ahead of adapter positions.
        JSONObject item = adapter.getItem(position - listView.getHeaderViewsCount());
        String ingredientId = item.optString("_id");

        // Cycle None → Pos → Neg → None; Neg and any other state fall to None, so three taps bring
        // an unmarked ingredient back to unmarked.
        IngredientState state;
        switch (getStateForIngredient(ingredientId)) {
            case None: state = IngredientState.Pos; break;
            case Pos: state = IngredientState.Neg; break;
            default: state = IngredientState.None; break;
        }
        try {
            // The label is written before setStateForIngredient stores the new state, which
            // receives the list position with the header row still counted.
            item.put("_action", actionForState(state));
        } catch (JSONException e) {}
        setStateForIngredient(state, ingredientId, position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from adding the two entries twice; the filter entry
        // is titled after the view it switches to.
        menu.clear();
        boolean onlySelected = preferences.getInt("settingFilter", 0) == 1;
        menu.add(0, MENU_FILTER, 0, onlySelected ? R.string.mybar_show_all : R.string.mybar_show_selected);
        menu.add(0, MENU_SEARCH, 1, R.string.mybar_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FILTER:
                // 1 shows only the marked ingredients, 0 all of them.
                int setting = preferences.getInt("settingFilter", 0) == 1 ? 0 : 1;
                preferences.edit().putInt("settingFilter", setting).commit();
                setDataForListView();
                // Rebuilding the menu makes onCreateOptionsMenu show the opposite filter title.
                getActivity().invalidateOptionsMenu();
                return true;
            case MENU_SEARCH:
                startActivity(new Intent(getActivity(), MybarSearchActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
