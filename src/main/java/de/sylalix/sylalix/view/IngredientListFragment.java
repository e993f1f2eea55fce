/*
 * Shows the ingredient list and lets each ingredient be marked positive, negative or neutral, with
 * the marks stored in the "MyBar" preferences. setDataForListView reads the filter setting and
 * turns the loaded data into keyed maps, keeping only marked ingredients when the filter is
 * active. It then refreshes sorting, the section index, the header and the footer, in that order.
 * setStateForIngredient writes a mark and redraws one row, and getStateForIngredient reads a mark
 * back. The inner adapter draws section and item rows and builds a sorted string of first letters
 * that backs fast-scroll indexing.
 */
package de.sylalix.sylalix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.common.base.Joiner;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientListFragment extends DataListFragment implements
        IngredientListView,
        IngredientListViewDelegate,
        AppListView,
        AdapterView.OnItemClickListener
{

    // VARS

    public SharedPreferences preferences;

    // INIT & LIFECYCLE

    public IngredientListFragment() {

        needsLoadData = true;
        // Preferences are opened from the application context in the constructor, so they can be
        // used before the fragment is attached; every key this class reads or writes lives in this
        // one file.
        this.preferences = App.getAppContext().getSharedPreferences("MyBar", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This runs before the base view is created and does nothing until _dData has been built,
        // for example when the view is recreated after data was already set.
        setSectionIndexer();
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void setDataForListView()
    {

        // Setting 1 filters to the union of the positive and negative sets: pos {"3"} and neg
        // {"7"} give {"3","7"}. Setting 2 leaves the set empty, so the check below resets it to 0.
        int indexFilterSetting = this.preferences.getInt("settingFilter", 0);
        Set<String> indexFilterIngredIDs = new HashSet<>();
        boolean filterIngredIDs = false;
        if (indexFilterSetting == 1) {
            filterIngredIDs = true;
            indexFilterIngredIDs.addAll(this.preferences.getStringSet("ingredsPos", new HashSet<String>()));
            indexFilterIngredIDs.addAll(this.preferences.getStringSet("ingredsNeg", new HashSet<String>()));
        }
        if (indexFilterSetting == 2) {
            filterIngredIDs = true;
        }
        // When filtering was asked for but no ID qualifies, the stored setting is reset to 0 and
        // the full list is shown. commit writes synchronously, so setListViewHeader later reads 0.
        if (filterIngredIDs && indexFilterIngredIDs.size() == 0) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putInt("settingFilter", 0);
            editor.commit();
            Toast.makeText(App.getAppContext(), "No ingredients selected!", Toast.LENGTH_SHORT).show();
            filterIngredIDs = false;
        }
        // Elements are keyed by the dataOptions.key field; JSONObject.put replaces an existing
        // key, so a later element with a duplicate key wins.
        _dData = new JSONObject();
        if (data != null) {
            JSONArray arr = data.optJSONArray(dataOptions.model);
            for (int a = 0; a < arr.length(); a++) {
                String key = arr.optJSONObject(a).optString(dataOptions.key);
                JSONObject element = arr.optJSONObject(a);
                if (filterIngredIDs) {
                    // The filter compares the element's "id" as a string, which matches how IDs
                    // are stored in the preference sets.
                    if (indexFilterIngredIDs.contains(element.optString("id"))) {
                        try {
                            _dData.put(key, element);
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    try {
                        _dData.put(key, element);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        // Groups are keyed the same way by groupKey; without group data a single empty "none"
        // group is stored instead.
        _dDataGroups = new JSONObject();
        if (dataGroups != null) {
            JSONArray arr = dataGroups.optJSONArray(dataOptions.groupModel);
            for (int a = 0; a < arr.length(); a++) {
                String key = arr.optJSONObject(a).optString(dataOptions.groupKey);
                JSONObject element = arr.optJSONObject(a);
                try {
                    _dDataGroups.put(key, element);
                } catch (JSONException e) {
                }
            }
        } else {
            try {
                _dDataGroups.put("none", new JSONObject());
            } catch (JSONException e) {
            }
        }
        // Sorting runs first, so the indexer, the header (which checks _dData.length) and the
        // footer all see the rebuilt data.
        sortDataForListView();
        setSectionIndexer();
        setListViewHeader();
        setListViewFooter();

    }

    @Override
    public void setAdapter() {
        // The adapter is created once and reused; item clicks are routed to this fragment.
        if (adapter == null)
            adapter = new IngredientListAdapter(App.getAppContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Needs listView to be an IndexableListView because of the casts. It enables fast scroll and
     * re-sets the adapter, then applies the index bar colours.
     */
    public void setSectionIndexer() {

        if (_dData != null) {
            listView.setFastScrollEnabled(true);
            listView.setAdapter(adapter);
            ((IndexableListView) listView).setBarColor(ContextCompat.getColor(App.getAppContext(), R.color.main_view_background));
            ((IndexableListView) listView).setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.main_tint));
        }

    }

    @Override
    public void setListViewHeader() {

        TextView titleHeader = header.findViewById(android.R.id.title);
        TextView notFound = header.findViewById(R.id.notfound);
        // An empty result hides the title and the dividers and shows the not-found message from
        // dataOptions instead.
        if (_dData.length() == 0) {
            notFound.setVisibility(View.VISIBLE);
            titleHeader.setVisibility(View.GONE);
            listView.setHeaderDividersEnabled(false);
            listView.setFooterDividersEnabled(false);
            notFound.setText(dataOptions.notFoundMessage);
        } else {
            titleHeader.setVisibility(View.VISIBLE);
            notFound.setVisibility(View.GONE);
            listView.setHeaderDividersEnabled(true);
            listView.setFooterDividersEnabled(true);
            int indexFilterSetting = this.preferences.getInt("settingFilter", 0);
            // Only settings 0 and 1 set a title; any other value leaves the previous text in
            // place.
            if (indexFilterSetting == 0)
                titleHeader.setText("Alle Zutaten");
            else if (indexFilterSetting == 1)
                titleHeader.setText("Gewählte Zutaten");
        }

    }

    @Override
    public void setListViewFooter() {

        TextView titleFooter = footer.findViewById(android.R.id.title);
        // A footer whose title text is empty is hidden so that no blank row shows.
        if (titleFooter.getText().equals("")) {
            titleFooter.setVisibility(View.GONE);
        } else {
            titleFooter.setVisibility(View.VISIBLE);
        }

    }

    // PUBLIC

    public void setStateForIngredient(IngredientState state, String ingredientID, int itemPosition) {

        // Copies: the sets the preferences return must not be changed
        Set<String> positive = new HashSet<String>(this.preferences.getStringSet("ingredsPos", new HashSet<String>()));
        Set<String> negative = new HashSet<String>(this.preferences.getStringSet("ingredsNeg", new HashSet<String>()));
        // Each state leaves the ID in at most one set. For example, Pos on an ID held in negative
        // moves it to positive, and None removes it from both.
        if (state == IngredientState.None) {
            positive.remove(ingredientID);
            negative.remove(ingredientID);
        } else if (state == IngredientState.Pos) {
            positive.add(ingredientID);
            negative.remove(ingredientID);
        } else if (state == IngredientState.Neg) {
            positive.remove(ingredientID);
            negative.add(ingredientID);
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.clear();
        // clear() also drops the filter setting kept in this file, so it is written back.
        editor.putInt("settingFilter", this.preferences.getInt("settingFilter", 0));
        // These are the copies, so the sets held by the preferences object are never changed in
        // place.
        editor.putStringSet("ingredsPos", positive);
        editor.putStringSet("ingredsNeg", negative);
        editor.commit();

        // Only the row at itemPosition is redrawn, not the whole list.
        updateItemAtPosition(itemPosition);

    }

    public IngredientState getStateForIngredient(String ingredientID) {

        Set<String> positive = this.preferences.getStringSet("ingredsPos", new HashSet<String>());
        Set<String> negative = this.preferences.getStringSet("ingredsNeg", new HashSet<String>());
        // Positive is checked first, and an ID in neither set is None.
        if (positive.contains(ingredientID))
            return IngredientState.Pos;
        if (negative.contains(ingredientID))
            return IngredientState.Neg;

        return IngredientState.None;

    }

    // ENUM

    public enum IngredientState {
        /**
         * Pos and Neg match the "ingredsPos" and "ingredsNeg" preference sets; None means the ID
         * is in neither set.
         */
        Pos,
        Neg,
        None
    }

    public enum GroupBy {
        Name,
        Category
    }

    // ADAPTER

    public static class ViewHolder {

        /**
         * Views are looked up once per inflated row; actionView is set only for item rows and
         * stays null in header rows.
         */
        public TextView titleView;
        public TextView actionView;

    }

    public class IngredientListAdapter extends DataListAdapter implements SectionIndexer {

        public static final int TYPE_ITEM = 0;
        public static final int TYPE_HEADER = 1;

        /**
         * Holds each index character at most once, sorted with an English Collator, with every
         * digit collapsed into "#".
         */
        private String letters = "";

        public IngredientListAdapter(Context context) {
            super(context);
        }

        @Override
        public void addItem(final JSONObject item) {

            // Each added item adds the first character of its _title as an index letter before it
            // is stored.
            addLetter(item.optString("_title", "").substring(0, 1));
            super.addItem(item);

        }

        @Override
        public void addSection(final String section) {

            super.addSection(section);

        }

        @Override
        public void clear() {

            // The letters are reset along with the items so the index matches only the new
            // content.
            this.letters = "";
            super.clear();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final int type = getItemViewType(position);
            final ViewHolder holder;
            // A recycled convertView already carries the holder for its type, so the lookups are
            // skipped.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_HEADER:
                        // Section rows use listview_section with a title only; item rows use
                        // listitem_data_ingredient with a title and an action text.
                        convertView = _inflater.inflate(R.layout.listview_section, null);
                        holder.titleView = convertView.findViewById(android.R.id.title);
                        break;
                    case TYPE_ITEM:
                    default:
                        convertView = _inflater.inflate(R.layout.listitem_data_ingredient, null);
                        holder.titleView = convertView.findViewById(android.R.id.title);
                        holder.actionView = convertView.findViewById(R.id.action);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Both row types read their texts from the same _data entry at this position.
            JSONObject ingredient = _data.get(position);
            switch (type) {
                case TYPE_HEADER: {
                    holder.titleView.setText(ingredient.optString("_title"));
                    break;
                }
                case TYPE_ITEM:
                default: {
                    holder.titleView.setText(ingredient.optString("_title"));
                    holder.actionView.setText(ingredient.optString("_action"));
                    break;
                }
            }
            return convertView;

        }

        public void addLetter(String letter) {

            // digits are grouped under "#"
            if (letter.matches("[0-9]"))
                letter = "#";
            // Adding "Gin" gives "G", and then "Apfel" gives "AG"; a second "Gin" leaves the
            // string unchanged.
            if (!letters.contains(letter)) {
                letters += letter;
                // The string is split into single characters, sorted with the Collator and joined
                // back; trim strips any surrounding whitespace.
                String[] arr = letters.split("");
                Arrays.sort(arr, Collator.getInstance(new Locale("en", "EN")));
                letters = Joiner.on("").join(arr).trim();
            }

        }

        @Override
        public int getPositionForSection(int section) {

            // Starting at the requested letter, the first item whose title begins with it is
            // returned. If none exists it falls back to earlier letters, so with "ABG" and no G
            // titles, section 2 returns B's first position. "#" matches titles beginning with any
            // digit 0–9.
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (String.valueOf(letters.charAt(i)).equals("#")) {
                        for (int k = 0; k <= 9; k++) {
                            if (getItem(j).optString("_title").substring(0, 1).equals(String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        String letterSub = getItem(j).optString("_title").substring(0, 1);
                        if (String.valueOf(letters.charAt(i)).equals(letterSub)) {
                            return j;
                        }
                    }
                }
            }
            // Reached only when no letter from the section back to the first has a matching item.
            return 0;

        }

        @Override
        public int getSectionForPosition(int position) {

            // Every position reports section 0.
            return 0;

        }

        @Override
        public String[] getSections() {

            // The lookahead splits between characters without adding a leading empty element, so
            // "#AG" becomes ["#","A","G"].
            String[] sections = letters.split("(?!^)");
            return sections;

        }

    }

}
