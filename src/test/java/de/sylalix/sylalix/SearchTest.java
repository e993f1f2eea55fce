/*
 * Drives the recipe search screen against the stub API that the base test case runs. It covers
 * keyword results with paging, a keyword containing an ampersand, the did-you-mean alternative,
 * the offline fallback to recipes cached in the local database, and the filter drawer. openSearch
 * opens navigation entry 1 and waits until the fragment and its search view exist. submit sets the
 * query, submits it and waits on a condition, by default that the header title equals the expected
 * text. Tests that change or stop the stub restore its default data in a finally block.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import apistub.ApiServer;

import de.sylalix.sylalix.model.datasource.DbSource;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestCase {

    private MainActivity activity;
    private SearchFragment fragment;

    /** Starts the app and opens Search from the navigation. */
    private void openSearch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.loadFragmentForIndex(1);
        // The search view exists only after the fragment has built its view, so both conditions
        // must hold before tests touch it.
        waitFor("the search field", () -> activity.getFragmentManager().findFragmentById(R.id.content_main) instanceof SearchFragment
                && ((SearchFragment) activity.getFragmentManager().findFragmentById(R.id.content_main)).searchView != null);
        fragment = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
    }

    private void submit(String keyword, String header) {
        // The header title is polled because it changes only once the answer has been shown.
        submit(keyword, () -> header.equals(text(android.R.id.title)));
    }

    private void submit(String keyword, BooleanSupplier answered) {
        // Passing true submits the query, which starts the request.
        fragment.searchView.setQuery(keyword, true);
        waitFor("the answer to " + keyword, answered);
    }

    private String text(int id) {
        return ((TextView) fragment.header.findViewById(id)).getText().toString();
    }

    @Test
    public void keywordListsRecipesAndScrollingLoadsTheNextPage() {
        openSearch();
        // Fifteen matches but ten rows: the first page holds ten.
        submit("cl", "15 Rezepte");
        assertEquals(10, fragment.adapter.getCount());
        AbsListView.OnScrollListener scroll = shadowOf(fragment.listView).getOnScrollListener();
        // The listener gets the touch-scroll state before onScroll, matching the order of a real
        // fling.
        scroll.onScrollStateChanged(fragment.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 5 plus 7 visible reaches the total of 12, so the list end is on screen,
        // which loads the next page; afterwards the adapter holds all 15.
        scroll.onScroll(fragment.listView, 5, 7, 12);
        waitFor("page 2", () -> fragment.adapter.getCount() == 15);
        assertEquals("Whisky Sour", fragment.adapter.getItem(14).optString("name"));
    }

    @Test
    public void keywordWithAmpersandIsSentWhole() throws Exception {
        // Renames Gin Tonic in the stub data so that a stored recipe name contains an ampersand.
        JSONObject data = ApiServer.defaultData();
        JSONArray recipes = data.getJSONArray("recipes");
        for (int i = 0; i < recipes.length(); i++) {
            if (recipes.getJSONObject(i).getString("name").equals("Gin Tonic")) {
                recipes.getJSONObject(i).put("name", "Gin & Tonic");
            }
        }
        startApi(data);
        try {
            openSearch();
            // A single result whose name holds the ampersand shows that the stub received the
            // whole keyword.
            submit("gin & tonic", "1 Rezept");
            assertEquals("Gin & Tonic", fragment.adapter.getItem(0).optString("name"));
        } finally {
            // Restores the default data so later tests see the usual recipes.
            startApi(ApiServer.defaultData());
        }
    }

    @Test
    public void nearMissOffersTheAlternativeAndTouchingItSearchesForIt() {
        openSearch();
        TextView alternative = fragment.header.findViewById(R.id.alternative);
        // The misspelt keyword finds nothing, so the wait is on the alternative becoming visible
        // instead of on a result count.
        submit("Mojtio", () -> alternative.getVisibility() == View.VISIBLE);
        assertEquals("Meintest du Mojito?", alternative.getText().toString());
        assertEquals(View.VISIBLE, fragment.header.findViewById(R.id.notfound).getVisibility());

        // Only a touch-down is dispatched, and that alone starts the search for Mojito.
        alternative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("the alternative's answer", () -> "1 Rezept".equals(text(android.R.id.title)));
        assertEquals("Mojito", fragment.searchView.getQuery().toString());
        assertEquals("Mojito", fragment.adapter.getItem(0).optString("name"));
        // Once the alternative has been searched, its hint is hidden.
        assertEquals(View.GONE, alternative.getVisibility());
    }

    @Test
    public void unreachableApiAnswersFromCachedRecipesMarkedOffline() throws Exception {
        openSearch();
        submit("gin tonic", "1 Rezept");
        // Reads the local database directly to wait until the online answer has cached Gin Tonic;
        // otherwise the offline search could run before the cache is filled.
        DbSource db = new DbSource();
        db.useTable = "recipes";
        JSONObject ginTonic = new JSONObject().put("conditions", "name = 'Gin Tonic'");
        waitFor("the cached recipe", () -> db.selectQuery(ginTonic, "Recipe").optJSONArray("Recipe").length() == 1);
        View offline = fragment.header.findViewById(R.id.offline);
        // An answer from the API leaves the offline marker hidden.
        assertEquals(View.GONE, offline.getVisibility());

        stopApi();
        try {
            // The wait is on the offline marker, because the header already reads "1 Rezept" from
            // the online search.
            submit("gin tonic", () -> offline.getVisibility() == View.VISIBLE);
            assertEquals(1, fragment.adapter.getCount());
            assertEquals("Gin Tonic", fragment.adapter.getItem(0).optString("name"));
            assertEquals("1 Rezept", text(android.R.id.title));
            offline.performClick();
            // Tapping the marker opens a dialog titled "Offline".
            assertEquals("Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            startApi(ApiServer.defaultData());
        }
    }

    @Test
    public void filterMenuTogglesResetsAndSearchesAgainOnClose() {
        openSearch();
        // The keyword "e" matches 15 recipes before any filter.
        submit("e", "15 Rezepte");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
        FilterFragment filters = (FilterFragment) activity.getFragmentManager().findFragmentById(R.id.menu_right);
        // The filter items load asynchronously, so the wait is on all 9; reset starts disabled
        // since nothing is checked.
        waitFor("the search filters", () -> filters.adapter.getCount() == 9);
        assertEquals("Geschmack", filters.adapter.getItem(0).optString("_title"));
        assertEquals("Süß", filters.adapter.getItem(1).optString("_title"));
        assertEquals("Spirituose", filters.adapter.getItem(5).optString("_title"));
        TextView counter = filters.headerView.findViewById(R.id.counter);
        View reset = filters.headerView.findViewById(R.id.reset);
        assertFalse(reset.isEnabled());

        // Item 1 is checked, and item 6 is checked and then unchecked by the second click, leaving
        // one active filter.
        shadowOf(filters.listView).performItemClick(1);
        shadowOf(filters.listView).performItemClick(6);
        shadowOf(filters.listView).performItemClick(6);
        assertEquals("1", counter.getText().toString());
        assertTrue(reset.isEnabled());
        // getChildAt takes an on-screen index, so the first visible position is subtracted to
        // reach row 1.
        View row = filters.listView.getChildAt(1 - filters.listView.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.checked).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.sidebar_text_selected),
                ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());

        // Closing the drawer runs the search again with the filter, cutting 15 recipes to 8.
        activity.getSlidingMenu().showContent();
        waitFor("the filtered answer", () -> "8 Rezepte".equals(text(android.R.id.title)));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        // Reset sets the counter to 0 at once; the row's check mark is redrawn later, hence the
        // wait.
        reset.performClick();
        assertEquals("0", counter.getText().toString());
        waitFor("the unchecked row", () -> filters.listView.getChildAt(1 - filters.listView.getFirstVisiblePosition())
                .findViewById(R.id.checked).getVisibility() == View.GONE);
        // Closing the drawer after the reset searches again without filters, back to 15.
        activity.getSlidingMenu().showContent();
        waitFor("the unfiltered answer", () -> "15 Rezepte".equals(text(android.R.id.title)));

        activity.loadFragmentForIndex(0);
        waitFor("the start screen", () -> activity.getFragmentManager().findFragmentById(R.id.content_main) instanceof IndexFragment);
        // Leaving search for the start screen locks the right drawer closed, so the filter drawer
        // cannot be opened there.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getSlidingMenu().getDrawerLockMode(Gravity.END));
    }
}
