/*
 * Runs a keyword recipe search from a SearchView placed in the action bar, with a right-hand
 * sliding filter menu alongside the list. Creating the view takes the activity's SlidingMenu,
 * attaches FilterFragment as its secondary menu and registers this fragment for open and close
 * events; onStart and onStop switch the right side on and off. Submitting a query, tapping the
 * "did you mean" subtitle, or closing the filter menu after the stored filters changed resets to
 * page 1 and asks the Search model for results. The filters live in the "searchfilters"
 * preferences as a string that is compared with the last one seen.
 */
package de.sylalix.sylalix;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.sylalix.sylalix.helper.AdMobHelper;
import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Search;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;


import org.json.JSONObject;

public class SearchFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate, SearchView.OnQueryTextListener, SlidingMenu.OnOpenListener, SlidingMenu.OnClosedListener {

    /**
     * Starts empty rather than "[]", so the first close of the filter menu always counts as a
     * change: the stored default "[]" differs from "", and the list reloads if a query is present.
     */
    private String lastFilters = "";
    public SearchView searchView;
    public Search searchModel = new Search();
    private SlidingMenu menu;
    private AdView adView;
    /**
     * Set only when the right (secondary) menu opens, so closing the left menu never triggers a
     * reload.
     */
    private Boolean filterMenuOpened;

    public SearchFragment() {
        super();
        // Loading here is driven by query submission and filter changes instead of happening on
        // its own.
        needsLoadData = false;
        filterMenuOpened = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view recreation, so the inflated list and its contents survive.
        if (view == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        ((ImageView) view.findViewById(R.id.background)).setImageResource(R.drawable.index_search);

        // Must run before onStart, which calls setMode on the menu this assigns.
        loadFilterMenu();

        // Define ads
        if (adView == null) {
            adView = AdMobHelper.displayAd((ViewGroup) view.findViewById(R.id.adView), "ca-app-pub-0000000000000000/0000000000");
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Drops the items other screens added before this fragment's own menu is inflated.
        menu.clear();

        // Inflate the menu of this fragment
        inflater.inflate(R.menu.actionbar_searchfragment, menu);

        // The SearchView is built once and reused, so the typed query survives menu rebuilds; only
        // the listener is attached again each time.
        if (searchView == null) {
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
            searchView.setQueryHint("Suchen");
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
            searchView.setLayoutParams(params);
        }
        searchView.setOnQueryTextListener(this);

        // remove icon
        int searchIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        // Zero width and height hide the magnifier icon without removing the view.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams( 0, 0);
        searchIcon.setLayoutParams(linearParams);

        menu.findItem(R.id.search).setActionView(searchView);

        MenuItem filter = menu.findItem(R.id.filter);
        filter.setIcon(R.drawable.icon_filter);
        int color = ContextCompat.getColor(App.getAppContext(), R.color.main_tint);
        filter.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Before layout the decor view reports width 0, which yields 0; with a width of 1080 the
        // result is 1080 / 3 * 2 = 720, and with 1000 it is 333 * 2 = 666 because of integer
        // division.
        int w = getActivity().getWindow().getDecorView().getWidth();
        searchView.setMaxWidth(w / 3 * 2);
        searchView.setMinimumWidth(w / 3 * 2);

        setMenuVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.filter:
                menu.showSecondaryMenu();
            return true;
            // The action view handles search itself, so the click is consumed here.
            case R.id.search:
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // The right side is enabled only while this screen is visible; onStop puts the menu back
        // to left-only for other screens.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (App.canSendStats()) {
            try {
                App.getTracker().trackScreenView("/search");
                Answers.getInstance().logCustom(new CustomEvent("Search"));
            } catch (NullPointerException e) {}
        }
    }

    @Override
    public void onStop() {
        menu.setMode(SlidingMenu.LEFT);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // loadFilterMenu attaches them again when the view is created again.
        menu.setOnOpenListener(null);
        menu.setSecondaryOnOpenListner(null);
        menu.setOnClosedListener(null);
        super.onDestroyView();
    }

    @Override
    public void loadDataForListView() {
        waitForData = true;

        // Later pages show the spinner under the list, while the first page shows it at the top.
        if (page > 1) {
            loader.showInFooter();
        } else {
            loader.showInHeader();
        }

        // The keyword goes as typed; the API source encodes it for the URL.
        String query = searchView.getQuery().toString();

        // The model reports back through this fragment as its delegate.
        searchModel.delegate = this;
        searchModel.page = page;
        searchModel.findAllRecipeByKeyword(query);
    }

    public void loadFilterMenu() {
        menu = ((MainActivity) getActivity()).getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setSecondaryMenu(R.layout.fragment_menu_right);

        // Load the fragment for the right menu
        getFragmentManager().beginTransaction()
            .replace(R.id.menu_right, new FilterFragment())
            .commit();

        // OnOpenListener
        menu.setOnOpenListener(this);
        menu.setSecondaryOnOpenListner(this);
        menu.setOnClosedListener(this);
    }

    @Override
    public void onOpen() {
        // Opening either menu takes focus away from the search field.
        searchView.clearFocus();
        if (menu.isSecondaryMenuShowing()) {
            filterMenuOpened = true;
        }
    }

    @Override
    public void onClosed() {
        if (filterMenuOpened) {
            String filters = App.getAppContext().getSharedPreferences("searchfilters", Context.MODE_PRIVATE).getString("selected", "[]");
            if (!filters.equals(lastFilters)) {
                // Without a query there is nothing to filter, so no request is made, but
                // lastFilters is still updated below.
                if (! searchView.getQuery().toString().isEmpty()) {
                    page = 1;
                    loadDataForListView();
                }
            }
            lastFilters = filters;
        }
        filterMenuOpened = false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        page = 1;
        loadDataForListView();
        // Returning false leaves the default submit handling of the SearchView in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void setListViewHeader() {
        super.setListViewHeader();

        // The header is reused, so the subtitle is hidden and its listener dropped before it is
        // rebuilt from the new data.
        TextView subtitle = (TextView) header.findViewById(R.id.alternative);
        subtitle.setVisibility(View.GONE);
        subtitle.setOnTouchListener(null);

        final JSONObject search = data.optJSONObject("Search");
        if (search != null) {
            String alt = search.optString("alt", "");
            // optString gives the text "null" for a JSON null, so that is excluded along with
            // empty.
            if (! alt.equals("null") && ! alt.equals("")) {

                // Change the color from r.color.main_tint to string so we can use it in HTML code
                String main_tint = getResources().getString(R.color.main_tint).substring(3);
                String string = "<font color=\"#"+ main_tint +"\">"+ alt +"</font>";
                string =  String.format(getResources().getString(R.string.search_did_you_mean), string);

                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(Html.fromHtml(string));
                subtitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (search.has("alt") && ! search.optString("alt").isEmpty()) {
                            // Passing true submits the query, which goes through onQueryTextSubmit
                            // and reloads page 1 with the suggested word.
                            searchView.setQuery(search.optString("alt"), true);
                        }
                        // Returning false does not consume the touch.
                        return false;
                    }
                });
            }
        }
    }

}
