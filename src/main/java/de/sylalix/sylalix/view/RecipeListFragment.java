/*
 * Shows a paged recipe search result as one list of sections, with the found recipes first and
 * then groups of suggested recipes. Each answer arrives in handleDataResults, where page 1
 * replaces the stored data and later pages append their recipes. setDataForListView then flattens
 * that data into per-id recipe objects, per-section group data and ordered id lists, which the
 * base class hands to the RecipeListAdapter. The endless scroll listener calls loadNextPage, which
 * increases page and calls getData while more recipes remain and no request is pending. Header and
 * footer views are refreshed after every result.
 */
package de.sylalix.sylalix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.DetailActivity;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.helper.EndlessScrollListener;
import de.sylalix.sylalix.helper.Selector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of recipes, optionally followed by sections
 * of suggested recipes.
 */
public class RecipeListFragment
        extends DataListFragment
        implements RecipeListView,
        RecipeListViewDelegate,
        AppListView,
        AdapterView.OnItemClickListener {

    //  Adapter, init with or without data
    public void setAdapter () {
        // Create the adapter only once
        if ( adapter == null ) {
            // Repeated calls reuse this one adapter instead of building a new one each time.
            adapter = new RecipeListFragment.RecipeListAdapter(App.getAppContext());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The listener reaches loadNextPage through its name as a string, so renaming that method
        // also means changing this string.
        listView.setOnScrollListener(new EndlessScrollListener(new Selector(this, "loadNextPage")));
    }

    public void loadNextPage () {
        // Without a Paging object both values stay 0, and the check 0 < 0 then fails, so no
        // request is made.
        int total = 0;
        int currentLimit = 0;

        // Calculate values for next page request
        if ( (data != null) && data.has("Paging")) {
            total = data.optJSONObject("Paging").optInt("count", 0);
            currentLimit = data.optJSONObject("Paging").optInt("limit", 0);
        }
        // Does it make sense to fetch next page?
        if ( (page * currentLimit < total) && !waitForData) {
            page++;
            getData();
        }
    }

    public void handleDataResults (JSONObject data, JSONObject options) {
        if ( page == 1 ) {
            // First page replaces the previous data
            this.data = data;
            // Clearing dataGroups and scrolling to the top makes the replaced list start again at
            // its first row.
            dataGroups = null;
            listView.smoothScrollToPosition(0);
        } else {
            // Save previous state
            JSONArray allRecipes = this.data.optJSONArray("Recipe");
            JSONArray thisPage = data.optJSONArray("Recipe");
            // A page or a previous result without a Recipe array counts as one without recipes
            if ( allRecipes == null ) {
                allRecipes = new JSONArray();
            }
            if ( thisPage == null ) {
                thisPage = new JSONArray();
            }
            // Append the recipes of this page
            for ( int i = 0; i < thisPage.length(); i++ ) {
                // For example, 20 stored recipes and 20 new ones give 40 entries. Only the Recipe
                // array is merged; every other key, Paging included, keeps its value from page 1.
                allRecipes.put(thisPage.optJSONObject(i));
            }
            try {
                this.data.put("Recipe", allRecipes);
            } catch (JSONException e) {}
        }
        // Map data for this fragment
        dataOptions.model             = "Recipe";
        dataOptions.displayField      = "name";
        dataOptions.groupDisplayField = "title";

        // Sort the data for use in the adapter and
        // set adapter
        setDataForListView();

        // The header reads Paging from this.data, so it must run after the data for this page has
        // been stored above.
        setListViewHeader();
        setListViewFooter();

        // The flag is cleared only here, so loadNextPage can request the following page only after
        // this one is shown.
        waitForData = false;
        loader.hide();
    }

    public void handleDataError (Throwable error, JSONObject options) {
        super.handleDataError(error, options);
        // Resetting the flag on failure too keeps the endless scroll from staying blocked after
        // one failed request.
        waitForData = false;
        loader.hide();
    }

    //  Sort data for use with a RecipeListAdapter
    public void setDataForListView () {
        // Reset data
        _dData = new JSONObject();
        // All four structures are rebuilt on every call. _dData maps recipe id to recipe,
        // _dDataGroups maps section key to group data, _dDataSorted maps section key to ordered
        // ids, and _dDataSortedCategories lists section keys in display order.
        _dDataGroups = new JSONObject();
        _dDataSorted = new JSONObject();
        _dDataSortedCategories = new JSONArray();

        // Prepare recipes
        if ( data != null ) {

            JSONArray recipesToIndex = new JSONArray();
            JSONArray recipesList = data.optJSONArray("Recipe");
            // An answer without a Recipe array, e.g. only suggestions, lists no recipes here
            if ( recipesList == null ) {
                recipesList = new JSONArray();
            }

            for ( int i = 0; i < recipesList.length(); i++ ) {
                // Ids are kept in list order. A later recipe with the same id replaces the earlier
                // object in _dData, while both ids stay in the list.
                String id = recipesList.optJSONObject(i).optString("id");
                JSONObject recipe = recipesList.optJSONObject(i);
                // Save recipes in flat data
                try {
                    recipesToIndex.put(id);
                    _dData.put(id, recipe);
                } catch (JSONException e) {}
            }
            // Save sorted list
            try {
                // In org.json a null value leaves no entry for "none", so getTitleForSection
                // returns null and the main recipes get no section title.
                _dDataGroups.put("none", null);
                _dDataSorted.put("none", recipesToIndex);
                // The main section always comes first, even when it holds no ids.
                _dDataSortedCategories.put("none");
            } catch (JSONException e) {}

            // Look for suggestions
            if ( data.has("Additional") ) {

                // When Additional is present, Suggest is used only through its index lists, and
                // the plain "suggest" section below is not built.
                JSONArray additionalIngredients = data.optJSONArray("Additional");
                JSONArray suggestedRecipes = data.optJSONArray("Suggest");

                for ( int i = 0; i < additionalIngredients.length(); i++ ) {

                    JSONObject state = additionalIngredients.optJSONObject(i);
                    try {
                        // The group title is the entry's msg plus a fixed suffix, stored under
                        // "title", the groupDisplayField, so getTitleForSection finds it. Sections
                        // are keyed "section0", "section1" and so on, in Additional order.
                        state.put("title", state.optString("msg") + " fehlt für ...");
                    } catch (JSONException e) {}
                    try {
                        _dDataGroups.put("section" + i, state);
                    } catch (JSONException e) {}

                    // Get ids for all suggestions
                    JSONArray suggestionIds = new JSONArray();
                    // Each index value is a position in the Suggest array. For example, index [0,
                    // 2] puts the ids of Suggest[0] and Suggest[2] into this section, so one
                    // recipe may appear in several sections.
                    JSONArray suggestionIndex = state.optJSONArray("index");
                    for ( int c = 0; c < suggestionIndex.length(); c++ ) {
                        JSONObject recipe = suggestedRecipes.optJSONObject(suggestionIndex.optInt(c));
                        String id = recipe.optString("id");
                        try {
                            suggestionIds.put(id);
                            _dData.put(id, recipe);
                        } catch (JSONException e) {}
                    }
                    try {
                        _dDataSorted.put("section" + i, suggestionIds);
                        _dDataSortedCategories.put("section" + i);
                    } catch (JSONException e) {}
                }
            } else if ( data.has("Suggest") && (data.optJSONArray("Suggest").length() > 0) ) {
                // Add dummy group data
                JSONObject groupData = new JSONObject();
                try {
                    // Without Additional, a non-empty Suggest array becomes a single section keyed
                    // "suggest" with a localized title.
                    groupData.put("title", App.getAppContext().getString(R.string.some_suggestions));
                    _dDataGroups.put("suggest", groupData);
                } catch (JSONException e) {}

                JSONArray suggestedRecipes = data.optJSONArray("Suggest");
                JSONArray allRecipes = new JSONArray();
                for ( int i = 0; i < suggestedRecipes.length(); ++i ) {
                    JSONObject recipe = suggestedRecipes.optJSONObject(i);
                    String id  = recipe.optString("id");
                    try {
                        allRecipes.put(id);
                        _dData.put(id, recipe);
                    } catch (JSONException e) {}
                }
                try {
                    _dDataSorted.put("suggest", allRecipes);
                    _dDataSortedCategories.put("suggest");
                } catch (JSONException e) {}
            }
        }
        // Feed results to adapter
        setDataForAdapter();
    }

    public void setDataForAdapter () {
        super.setDataForAdapter();
    }

    //  An item is a collection of key/value pairs
    public JSONObject getDataForItem (String itemId) {
        // item is the object stored in _dData, so the derived keys below are written into it and
        // each one is computed only once per object.
        JSONObject item = _dData.optJSONObject(itemId);

        // Add calculated local values
        if ( !item.has("_name") ) {
            try {
                // _name takes the displayField value. Missing fields give empty strings for _name
                // and _cat, and verified defaults to false.
                item.put("_name", item.optString(dataOptions.displayField));
            } catch (JSONException e) {}
        }
        if ( !item.has("_cat") ) {
            try {
                item.put("_cat", item.optString("cat"));
            } catch (JSONException e) {}
        }
        if ( !item.has("_verified") ) {
            try {
                item.put("_verified", item.optBoolean("verified", false));
            } catch (JSONException e) {}
        }
        return item;
    }

    public String getTitleForSection (String sectionId) {
        JSONObject sectionData = _dDataGroups.optJSONObject(sectionId);

        // Returns null for a section without group data, such as "none", or for one that has no
        // title field.
        if ( (sectionData == null) || (!sectionData.has(dataOptions.groupDisplayField))) {
            return null;
        }
        return sectionData.optString(dataOptions.groupDisplayField);
    }

    public void setListViewHeader () {
        TextView headerTitle = (TextView) header.findViewById(android.R.id.title);
        TextView notFound = (TextView) header.findViewById(R.id.notfound);

        // Prevent side effects
        if ( data.length() == 0 ) {
            // An empty data object has no Paging to read, so the header keeps its current state.
            return;
        }

        int recipesCount = data.optJSONObject("Paging").optInt("count");
        // A count of 0 shows the not-found text in place of the title.
        if ( recipesCount == 0 ) {

            // Dont use a footer or divider
            notFound.setVisibility(View.VISIBLE);
            headerTitle.setVisibility(View.GONE);
            listView.setHeaderDividersEnabled(false);
            listView.setFooterDividersEnabled(false);

            // Use the configured not found message if recipes were returned
            if ( data.has("Recipe") ) {
                notFound.setText(dataOptions.notFoundMessage);
            }
        } else {
            headerTitle.setVisibility(View.VISIBLE);
            notFound.setVisibility(View.GONE);
            listView.setHeaderDividersEnabled(true);
            listView.setFooterDividersEnabled(true);

            if ( recipesCount == 1 ) {
                headerTitle.setText(R.string.recipe_list_one_recipe);
            } else {
                // With more than one recipe, the limited flag chooses between the two string
                // variants, and the count fills the format placeholder.
                boolean hasResultLimit = data.optJSONObject("Paging").optBoolean("limited");
                String message;
                if ( hasResultLimit ) {
                    message = getResources().getString(R.string.recipe_list_more_recipes_limited);
                } else {
                    message = getResources().getString(R.string.recipe_list_more_recipes);
                }
                headerTitle.setText(String.format(message, recipesCount));
            }
        }
        // Offline solution
        boolean offline = data.optJSONObject("Paging").optBoolean("offline");
        ImageView offlineWidget = (ImageView) header.findViewById(R.id.offline);

        if ( offline ) {

            offlineWidget.setVisibility(View.VISIBLE);
            offlineWidget.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    // show information about this mode
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.search_offline)
                            .setMessage(R.string.search_offline_info)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick (DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });
        } else {
            offlineWidget.setVisibility(View.GONE);
        }
    }

    public void setListViewFooter () {
        TextView footerTitle = (TextView) footer.findViewById(android.R.id.title);
        // The footer title is hidden while its text is empty, so an empty footer takes no space.
        if ( footerTitle.getText().equals("") ) {
            footerTitle.setVisibility(View.GONE);
        } else {
            footerTitle.setVisibility(View.VISIBLE);
        }
    }

    //  Click on a recipe to get the details
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Position is shifted by the list header
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        // The recipe JSON is passed to the detail screen as a string extra under "recipe".
        intent.putExtra("recipe", adapter.getItem(position - 1).toString());
        startActivity(intent);
    }

    /**
     * Holds one row's child views in the row's tag so a recycled row skips the findViewById
     * lookups. verified stays null for section rows.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView infoView;
        public ImageView verified;
    }

    public class RecipeListAdapter extends DataListFragment.DataListAdapter {

        /**
         * getItemViewType picks between these two types; a TYPE_HEADER position is drawn as a
         * section title row.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;

        public RecipeListAdapter (Context context) {
            super(context);
        }

        @Override
        public void addItem (JSONObject item) {
            super.addItem(item);
        }

        @Override
        public void addSection (String section) {
            super.addSection(section);
        }

        public View getView (int position, View convertView, ViewGroup parent) {

            RecipeListFragment.ViewHolder holder;

            int rowType = getItemViewType(position);

            View view = convertView;

            if ( view == null ) {

                holder = new RecipeListFragment.ViewHolder();
                // Recipe rows and section rows use different layouts; a recycled view is reused
                // with the holder stored in its tag.
                if ( rowType != TYPE_HEADER ) {
                    view = _inflater.inflate(R.layout.listitem_data_recipe, null);
                    holder.titleView = (TextView) view.findViewById(android.R.id.title);
                    holder.infoView = (TextView) view.findViewById(R.id.summary);
                    holder.verified = (ImageView) view.findViewById(R.id.verified);
                    int mainColor = ContextCompat.getColor(App.getAppContext(), R.color.main_tint);
                    // The verified icon is tinted with the main colour once, when its row is first
                    // inflated.
                    holder.verified.getDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    view = _inflater.inflate(R.layout.listview_section, null);
                    holder.titleView = (TextView) view.findViewById(android.R.id.title);
                }
                // Link holder to view
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Now play with the data
            // Data has been sanitized in advance
            JSONObject item = _data.get(position);
            switch ( rowType ) {
                case TYPE_ITEM:
                    holder.titleView.setText(item.optString("_name"));
                    holder.infoView.setText(item.optString("_cat"));
                    holder.verified.setVisibility((item.optBoolean("_verified", false) ? View.VISIBLE : View.GONE));
                    break;
                case TYPE_HEADER:
                    holder.titleView.setText(item.optString("_title"));
                    break;
            }
            return view;
        }
    }

}
