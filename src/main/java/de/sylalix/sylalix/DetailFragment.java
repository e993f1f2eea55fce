/*
 * Shows one recipe as a parallax list: a header row of favorite and rating buttons, then one
 * title/value row per filled-in field, under a header image. The recipe arrives as a JSON string
 * in the hosting activity's intent, and loadDataForListView builds everything from the static
 * recipe, so onCreate must have parsed it first. Favorites live in the "favorites" shared
 * preferences as a JSON array of ids, and ratings go through the Rating model. Both are read
 * lazily and cached in fields, and each toggle rewrites storage and then retints the buttons with
 * tintColor. The options menu and the button row drive the same actionFavorite toggle.
 */
package de.sylalix.sylalix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import de.sylalix.sylalix.helper.AdMobHelper;
import de.sylalix.sylalix.model.Rating;
import de.sylalix.sylalix.view.DataListFragment;
import de.sylalix.sylalix.view.DataListViewDelegate;
import de.sylalix.sylalix.view.ParallaxListFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends ParallaxListFragment implements DataListViewDelegate, View.OnClickListener {

    /**
     * DEFINITIONS
     */

    private static JSONObject recipe;
    protected DetailAdapter adapter;
    private JSONArray favorites;
    private Boolean isFavorite = false;
    private Rating.RatingValue rated;
    private ImageButton actionFavorite;
    private ImageButton actionRatepos;
    private ImageButton actionRateneg;
    private Toast toast;
    private AdView adView;

    /**
     * INIT
     */

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs; onUpdateOptionsMenuIcons switches to the collapsed icon
        // color only while this flag is true.
        actionBarIsTranslucent = true;
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
        // fragment.
        setHasOptionsMenu(true);

        final Bundle b = getActivity().getIntent().getExtras();
        if (b != null) {
            try {
                // recipe is static, so every DetailFragment shares it. If parsing fails, or there
                // are no extras, it keeps whatever recipe was parsed before.
                recipe = new JSONObject(b.getString("recipe"));
            } catch (JSONException e) {
                Log.i("DetailFragment", "JSONException when parsing recipe data");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize fragment
        if (view == null) {
            // The view is kept across onCreateView calls, so a second call reuses the earlier list
            // instead of building a new one.
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        // A missing support action bar or a null recipe throws NullPointerException here, and the
        // title is then left as it was.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(recipe.optString("name"));
        }
        catch (NullPointerException e) {}

        // Drops the list's header and footer views so that the action row added in
        // loadDataForListView stands at the top.
        listView.removeHeaderView(header);
        listView.removeFooterView(footer);

        // ad
        if( adView == null ) {
            // The ad is set up once per fragment; on later onCreateView calls adView is already
            // set and the holder is left alone.
            ViewGroup adHolder = (ViewGroup) view.findViewById(R.id.adView);
            adView = AdMobHelper.displayAd(adHolder, "ca-app-pub-0000000000000000/0000000000");
        }

        return view;
    }

    public void onResume() {
        super.onResume();

        if (App.canSendStats()) {
            // A null tracker, Answers instance or recipe throws NullPointerException, which skips
            // the remaining stats calls without failing onResume.
            try {
                Answers.getInstance().logCustom(new CustomEvent("Detail"));

                App.getTracker().trackScreenView("/details/" + recipe.optString("name", ""));
            } catch (NullPointerException e) {}
        }
    }

    /**
     * LIST VIEW
     */

    public void setAdapter() {
        // The adapter starts empty; loadDataForListView fills it row by row through addItem.
        adapter = new DetailAdapter(App.getAppContext());
        listView.setAdapter(adapter);
    }

    public void loadDataForListView() {

        // Without a recipe nothing is shown: no action row, no rows, no header image and no title.
        if( recipe == null ) {
            return;
        }

        // display action layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The action row is a list header, not an adapter row, so it scrolls with the list; its
        // three buttons report to onClick.
        LinearLayout actionsView = (LinearLayout) inflater.inflate(R.layout.listitem_detail_actions, null);
        actionFavorite = (ImageButton) actionsView.findViewById(R.id.action_favorite);
        actionFavorite.setOnClickListener(this);
        actionRatepos = (ImageButton) actionsView.findViewById(R.id.action_ratepos);
        actionRatepos.setOnClickListener(this);
        actionRateneg = (ImageButton) actionsView.findViewById(R.id.action_rateneg);
        actionRateneg.setOnClickListener(this);
        listView.addHeaderView(actionsView);
        // These must run after the three buttons are assigned above, because loadFavoriteIcon and
        // loadRatingButton write their icons into them.
        loadFavoriteIcon();
        loadRatingButton();

        // set data for list view
        String title;
        String value;

        // ingredients
        if( recipe.has("ingreds") ) {
            // Ingredients arrive as one comma-separated string and are shown one per line, e.g.
            // "Rum, Lime, Sugar" becomes three lines. The keys _title and _value are what
            // DetailAdapter.getView reads.
            title = getResources().getString(R.string.detail_ingredients);
            value = recipe.optString("ingreds");
            try {
			    JSONObject tmp = new JSONObject();
		    	tmp.put("_title", title);
	    		tmp.put("_value", value.replace(", ", "\n"));
    			adapter.addItem(tmp, DetailAdapter.TYPE_MULTI_LINE_CENTERED);
		    } catch(JSONException e) {}
        }

        // alcohol
        if( recipe.has("alcohol") ) {
            title = getResources().getString(R.string.detail_alcohol_content);
            String str = getResources().getString(R.string.detail_alcohol_format);
            try {
                // A value that does not parse as a float throws NumberFormatException and leaves
                // the alcohol row out. Otherwise the number is formatted with the
                // detail_alcohol_format pattern.
                float alcohol = Float.parseFloat( recipe.optString("alcohol") );
                value = String.format(str, alcohol);
			    JSONObject tmp = new JSONObject();
		    	tmp.put("_title", title);
	    		tmp.put("_value", value);
    			adapter.addItem(tmp, DetailAdapter.TYPE_SINGLE_LINE);
		    } catch(NumberFormatException | JSONException e) {}
        }

        // rating
        if( recipe.has("rating") ) {
            title = getResources().getString(R.string.detail_rating);
            float rating = 0;
            try {
                rating = Float.parseFloat( recipe.optString("rating") );
            } catch (NumberFormatException e) {}
            // A rating of zero or below, or one that is not a number, hides the row entirely
            // instead of showing five empty stars.
            if (rating > 0) {
                try {
                    JSONObject tmp = new JSONObject();
                    tmp.put("_title", title);
                    tmp.put("_value", starsForRating(rating));
                    adapter.addItem(tmp, DetailAdapter.TYPE_SINGLE_LINE);
                } catch (JSONException e) {
                }
            }
        }

        // category
        if( ! recipe.optString("cat","").equals("") ) {
            // The category, preparation and decoration rows appear only for a non-empty string; a
            // missing key counts as empty through the "" default.
            title = getResources().getString(R.string.detail_category);
            value = recipe.optString("cat");
            try {
			    JSONObject tmp = new JSONObject();
		    	tmp.put("_title", title);
	    		tmp.put("_value", value);
    			adapter.addItem(tmp, DetailAdapter.TYPE_SINGLE_LINE);
		    } catch(JSONException e) {}
        }

        // preparation
        if( ! recipe.optString("prepare","").equals("") ) {
            title = getResources().getString(R.string.detail_preparation);
            value = recipe.optString("prepare");
            try {
                JSONObject tmp = new JSONObject();
                tmp.put("_title", title);
                tmp.put("_value", value);
                adapter.addItem(tmp, DetailAdapter.TYPE_MULTI_LINE);
            } catch (JSONException e) {}
        }

        // decoration
        if( ! recipe.optString("deco","").equals("") ) {
            title = getResources().getString(R.string.detail_deco);
            value = recipe.optString("deco");
            try {
                JSONObject tmp = new JSONObject();
                tmp.put("_title", title);
                tmp.put("_value", value);
                adapter.addItem(tmp, DetailAdapter.TYPE_MULTI_LINE);
            } catch (JSONException e) {}
        }

        // header image
        String imageFilename = imageForRecipeName(recipe.optString("name"));
        int imageId = getStringIdentifier(App.getAppContext(), imageFilename);
        if ( imageId == 0 ) {
            imageId = R.drawable.bgimage_default;
        }
        if ( ! recipe.optString("media_url","").equals("") ) {
            // With a media URL, Picasso loads the remote image, shows the placeholder meanwhile
            // and shows the fallback drawable if loading fails.
            Picasso.with(App.getAppContext())
                .load( recipe.optString("media_url") )
                .error(imageId)
                .placeholder(R.drawable.bgimage_placeholder)
                .into(headerImageView);
        } else {
            setHeaderImageResource(imageId);
        }

        // media info
        setMediaInfo( recipe.optString("media_info") );

        // height for parallax header
        int screenHeight = App.getScreenSize().y;
        int statusHeight = App.getStatusBarHeight();
        // The parallax header fills half the screen minus the status bar, e.g. a 1920-pixel screen
        // with a 72-pixel status bar gives 960 - 72 = 888.
        int header = (screenHeight / 2) - statusHeight;
        setHeaderHeight(header);

        // set title
        setHeaderTitle( recipe.optString("name") );

        // One final refresh after all rows are in, although addItem already notifies for each one.
        adapter.notifyDataSetChanged();
    }

    /**
     * Position i gets a full star while the rating exceeds i - 1, so any fraction rounds up. For
     * example, 3.0 gives ★★★☆☆ (at i = 4, 3.0 <= 3), while 3.2 gives ★★★★☆, and 5 or more gives
     * five full stars.
     */
    public String starsForRating(float rating) {
        String str = "";

        for (int i = 1; i <= 5; i++) {
            if (rating <= i - 1) {
                str = str + "☆"; // empty star
            } else {
                str = str + "★"; // full star
            }
        }

        return str;
    }

    /**
     * Derives a stable drawable name from the recipe name. The MD5 digest is written as hex
     * without zero padding (byte 0x0a becomes "a"), the letters are removed, and the first
     * remaining digit is appended to "bgimage_0". For example, a hex string starting "f3b7" yields
     * "bgimage_03". The name's bytes use the platform default charset.
     */
    public String imageForRecipeName(String name) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(name.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }
            char first_char = hexString.toString().replaceAll("[^0-9]", "").charAt(0);
            return "bgimage_0" + first_char;
        } catch (NoSuchAlgorithmException e) {
            Log.e("DetailFragment", "NoSuchAlgorithmException");
            return null;
        }
    }

    /**
     * Tint for the action icons: the recipe's media_color when it is present and non-empty, in a
     * format Color.parseColor accepts such as "#RRGGBB"; otherwise the app's main_tint color.
     */
    public int tintColor() {
        if (recipe != null && ! recipe.optString("media_color").equals("")) {
            return Color.parseColor( recipe.optString("media_color") );
        }
        return ContextCompat.getColor(App.getAppContext(), R.color.main_tint);
    }

    /**
     * Looks the name up among the package's drawables and returns 0 when no drawable has that
     * name.
     */
    public static int getStringIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * ACTION BAR
     */

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, so that only this fragment's entries plus whatever
        // the superclass adds are shown.
        menu.clear();

        inflater.inflate(R.menu.actionbar_detailfragment, menu);

        // Exactly one of add and remove is visible. isFavorite is accurate only after loadFavorite
        // has run, which loadDataForListView triggers through loadFavoriteIcon.
        if( isFavorite ) {
            menu.findItem(R.id.action_favorite_add).setVisible(false);
            menu.findItem(R.id.action_favorite_remove).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_favorite_add).setVisible(true);
            menu.findItem(R.id.action_favorite_remove).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.action_favorite_add:
            case R.id.action_favorite_remove:
                // Both entries run the same toggle; invalidating the menu makes
                // onCreateOptionsMenu run again and swap which entry is visible.
                actionFavorite();
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.action_report:
                i = new Intent(getActivity(), FeedbackActivity.class);
                // The feedback screen receives a message header that names the recipe.
                i.putExtra("message", getString(R.string.feedback_message_header_recipe, recipe.optString("name")));
                startActivity(i);
		        return true;

            case R.id.action_share:
                actionShare();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ACTIONS
     */

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_favorite:
                actionFavorite();
                // As from the menu: the add/remove entries follow the toggled state.
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_ratepos:
                actionRating(Rating.RatingValue.Positive);
                break;
            case R.id.action_rateneg:
                actionRating(Rating.RatingValue.Negative);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the recipe's id in the cached favorites array, persists the array and shows a toast.
     * loadFavorite reads storage only while the cache is empty, so later toggles work on the
     * in-memory array, which saveFavorite writes back each time. With a null recipe, the list is
     * saved unchanged.
     */
    public void actionFavorite() {
        loadFavorite();

        String message = "";

        if (recipe != null) {
            int id = recipe.optInt("id");
            if (! isFavorite) {
                favorites.put(id);
                message = getString(R.string.recipe_saved_as_favorite);
                isFavorite = true;
            } else {
                // Removal rebuilds the array without any entry equal to the id, so duplicates of
                // the id go as well.
                JSONArray array = new JSONArray();
                for (int i = 0; i < favorites.length(); i++) {
                    if (favorites.optInt(i) != id) {
                        array.put(favorites.optInt(i));
                    }
                }
                favorites = array;
                message = getString(R.string.recipe_removed_from_favorites);
                isFavorite = false;
            }
        }
        saveFavorite();

        // display toast
        if (toast == null) {
            // One Toast is kept and its text replaced, rather than a new toast being made on each
            // tap.
            toast = Toast.makeText(App.getAppContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Each button toggles its own value. If the stored value is the other one or Neutral, pressing
     * sets it; otherwise, including when nothing was found (null), pressing resets it to Neutral.
     * For example, from Negative, positive gives Positive, and pressing positive again gives
     * Neutral.
     */
    public void actionRating(Rating.RatingValue value) {
        loadRating();

        String message = "";

        if( value == Rating.RatingValue.Positive ) {
            if (rated == Rating.RatingValue.Negative || rated == Rating.RatingValue.Neutral) {
                saveRating(Rating.RatingValue.Positive);
                message = getString(R.string.recipe_rated_positive);
            } else {
                saveRating(Rating.RatingValue.Neutral);
                message = getString(R.string.recipe_rated_neutral);
            }
        }
        if( value == Rating.RatingValue.Negative ) {
            if (rated == Rating.RatingValue.Positive || rated == Rating.RatingValue.Neutral) {
                saveRating(Rating.RatingValue.Negative);
                message = getString(R.string.recipe_rated_negative);
            } else {
                saveRating(Rating.RatingValue.Neutral);
                message = getString(R.string.recipe_rated_neutral);
            }
        }

        // display toast
        if (toast == null) {
            toast = Toast.makeText(App.getAppContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        toast.setText(message);
        toast.show();

        // Redraws both rating icons from the value saveRating just cached.
        loadRatingButton();
    }

    public void actionShare() {
        // A null recipe throws NullPointerException while the message is formatted, and the share
        // is skipped.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_recipe_subject));

            String body = getResources().getString(R.string.share_recipe_body);
            String url = getResources().getString(R.string.app_short_url_for_recipe);
            // share_recipe_body receives the recipe name, then the short URL with the recipe's
            // slug appended.
            String message = String.format(body, recipe.optString("name"), url + recipe.optString("slug"));
            i.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_via)));
        }
        catch (NullPointerException e) {}
    }

    /**
     * Reads storage only while favorites is null, so once per fragment. A missing "data" string
     * (default "") or an unparseable one gives an empty array. isFavorite becomes true if any
     * entry equals the recipe id; optInt gives 0 for non-numeric entries.
     */
    private void loadFavorite() {
        if( favorites == null ) {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
            try {
                favorites = new JSONArray(prefs.getString("data", ""));
            } catch (JSONException e) {
                favorites = new JSONArray();
            }

            isFavorite = false;
            if( recipe != null ) {
                int id = recipe.optInt("id");
                for( int i = 0; i < favorites.length(); i++ ) {
                    if( favorites.optInt(i) == id ) {
                        isFavorite = true;
                    }
                }
            }
        }
    }

    /**
     * apply writes asynchronously, and preference listeners on the same file, such as
     * FavoritesFragment's while registered, are notified and reload. The star icon is then redrawn
     * from the updated isFavorite.
     */
    private void saveFavorite() {
        SharedPreferences.Editor prefsEditor = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("data", favorites.toString());
        prefsEditor.apply();

        loadFavoriteIcon();
    }

    /**
     * Filled star for a favorite, outline otherwise, tinted with tintColor. actionFavorite must
     * already be assigned, which loadDataForListView does before calling this.
     */
    public void loadFavoriteIcon() {
        loadFavorite();

        Drawable icon;
        if( ! isFavorite ) {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_star_o);
            
        }
        else {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_star);
        }
        icon.setColorFilter( tintColor(), PorterDuff.Mode.SRC_ATOP);
        actionFavorite.setImageDrawable( icon );
    }

    /**
     * Queries the Rating model only while rated is null. Once a value is found, it stays cached
     * for the fragment's lifetime and only saveRating changes it.
     */
    public void loadRating() {
        if( rated == null && recipe != null ) {
            Rating ratingModel = new Rating();
            rated = ratingModel.findRatingForRecipe(recipe.optInt("id"));
        }
    }

    /**
     * The cache is updated even without a recipe, so the buttons show the choice although nothing
     * is stored.
     */
    public void saveRating(Rating.RatingValue value) {
        rated = value;
        if( recipe != null ) {
            Rating ratingModel = new Rating();
            ratingModel.saveRatingForRecipe(value, recipe.optInt("id"));
        }
    }

    /**
     * The positive button is filled only for Positive and the negative one only for Negative;
     * Neutral or null shows both outlined.
     */
    public void loadRatingButton() {
        loadRating();

        Drawable icon;
        if( rated == Rating.RatingValue.Positive ) {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_ratepos);
            
        }
        else {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_ratepos_o);
        }
        icon.setColorFilter( tintColor(), PorterDuff.Mode.SRC_ATOP);
        actionRatepos.setImageDrawable( icon );

        if( rated == Rating.RatingValue.Negative ) {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_rateneg);
            
        }
        else {
            icon = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_rateneg_o);
        }
        icon.setColorFilter( tintColor(), PorterDuff.Mode.SRC_ATOP);
        actionRateneg.setImageDrawable( icon );
    }

    /**
     * PARALLAX
     */

    public void onUpdateActionBarText(int state, Boolean forceUpdate) {
        // Acts only on a state change or when forced. The platform action bar title is looked up
        // by its framework id; if the id or the view is missing, nothing is shown or hidden.
        if( statusActionBarText != state || forceUpdate ) {
            int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
            TextView actionBarTitle = null;
            if (titleId > 0) {
                actionBarTitle = (TextView) getActivity().findViewById(titleId);
            }
            switch (state) {
                case 0: // STATUS_NORMAL
                    if( actionBarTitle != null ) {
                        actionBarTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1: // STATUS_COLLAPSED
                    if( actionBarTitle != null ) {
                        actionBarTitle.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
        super.onUpdateActionBarText(state, forceUpdate);
    }

    public void onUpdateOptionsMenuIcons(int state, Boolean forceUpdate) {
        if( statusOptionsMenuIcons != state || forceUpdate ) {
            // Icons use tintColor normally; with a translucent action bar, the collapsed state
            // uses actionbar_text_translucent. Only the action_more icon is tinted, and only once
            // the menu exists.
            Integer optionColor = tintColor();

            if( actionBarIsTranslucent ) {
                switch (state) {
                case 0: // STATUS_NORMAL
                    optionColor = tintColor();
                    break;
                case 1: // STATUS_COLLAPSED
                    optionColor = ContextCompat.getColor(App.getAppContext(), R.color.actionbar_text_translucent);
                    break;
                }
            }

            if( optionsMenu != null ) {
                MenuItem actionMore = optionsMenu.findItem(R.id.action_more);
                if( actionMore != null ) {
                    actionMore.getIcon().setColorFilter(optionColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        super.onUpdateOptionsMenuIcons(state, forceUpdate);
    }

    /**
     * ADAPTER
     */

    public class DetailAdapter extends DataListFragment.DataListAdapter {

        /**
         * These values must stay between 0 and getViewTypeCount() - 1, because the list uses them
         * as view type indices when recycling rows.
         */
        protected static final int TYPE_SINGLE_LINE = 0;
        protected static final int TYPE_MULTI_LINE = 1;
        protected static final int TYPE_MULTI_LINE_CENTERED = 2;

        public DetailAdapter(Context context) {
            super(context);
        }

        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Rows are for display only: none can be clicked or selected.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * _data and _rowType are parallel lists, so each item and its type must be appended
         * together.
         */
        public void addItem(JSONObject item, int type) {
            _data.add(item);
            _rowType.add(type);
            notifyDataSetChanged();
        }

        /**
         * A recycled row brings its holder through the view tag, and rows are recycled only within
         * the same view type, so the holder's views fit the layout. An unknown type falls back to
         * the single-line layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            int rowType = getItemViewType(position);
            ViewHolder holder;

            if( row == null ) {
                holder = new ViewHolder();
                switch (rowType) {

                    default:
                    case TYPE_SINGLE_LINE:
                        row = _inflater.inflate(R.layout.listitem_detail_single, null);
                        holder.titleView = (TextView) row.findViewById(R.id.title);
                        holder.valueView = (TextView) row.findViewById(R.id.value);
                        break;

                    case TYPE_MULTI_LINE_CENTERED:
                        row = _inflater.inflate(R.layout.listitem_detail_multi_centered, null);
                        holder.titleView = (TextView) row.findViewById(R.id.title);
                        holder.valueView = (TextView) row.findViewById(R.id.value);
                        break;

                    case TYPE_MULTI_LINE:
                        row = _inflater.inflate(R.layout.listitem_detail_multi, null);
                        holder.titleView = (TextView) row.findViewById(R.id.title);
                        holder.valueView = (TextView) row.findViewById(R.id.value);
                        break;
                }
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            JSONObject tmp = _data.get(position);
            // Every known type fills the same two fields; only the layout differs.
            if (rowType == TYPE_SINGLE_LINE || rowType == TYPE_MULTI_LINE || rowType == TYPE_MULTI_LINE_CENTERED) {
                holder.titleView.setText(tmp.optString("_title"));
                holder.valueView.setText(tmp.optString("_value"));
            }

            return row;
        }
    }

    /**
     * Caches a row's two text views so that getView does not look them up again when the row is
     * reused.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView valueView;
    }
}
