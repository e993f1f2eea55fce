/*
 * Tests the collections screen and the model layer behind it against the local API server that
 * AppTestCase starts. Some tests restart that server with changed data, and restoreApi puts the
 * default data back after every test. showCollections builds MainActivity, switches to navigation
 * index 3 and returns the fragment shown in content_main. rows counts the rows of one table in the
 * app's database through DbHelper.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.AbsListView;

import apistub.ApiServer;

import de.sylalix.sylalix.helper.DbHelper;
import de.sylalix.sylalix.model.AppModel;
import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Collection;
import de.sylalix.sylalix.model.datasource.DbSource;
import de.sylalix.sylalix.model.datasource.FileSource;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest extends AppTestCase {

    /**
     * JUnit runs this after each test, even after a failing one, so the next test always starts
     * against the default data.
     */
    @After
    public void restoreApi() throws Exception {
        startApi(ApiServer.defaultData());
    }

    private CollectionsFragment showCollections() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadFragmentForIndex(3);
        // Idling the main looper runs the pending fragment transaction, so findFragmentById finds
        // the new fragment.
        shadowOf(main.getMainLooper()).idle();
        return (CollectionsFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    private static int rows(String table) {
        App c = (App) App.getAppContext();
        // Opens the app database through DbHelper with the app's names and version 1; -1 means the
        // count query returned no row.
        try (Cursor cursor = DbHelper.getInstance(c, c.getString(R.string.app_db_database), c.getString(R.string.app_db_database_raw), 1)
                .getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void collectionOpensItsRecipesPagedAndADetail() throws Exception {
        // Ten more recipes in Partyhits, so that it has three pages.
        JSONObject data = ApiServer.defaultData();
        JSONArray recipes = data.getJSONArray("recipes");
        for (int id = 16; id <= 25; id++) {
            // Each copy is rebuilt from recipe 0's JSON text, so changing its id and name leaves
            // the original entry untouched; collection 3 lists every new id.
            recipes.put(new JSONObject(recipes.getJSONObject(0).toString()).put("id", id).put("name", "Drink " + id));
            data.getJSONArray("collections").getJSONObject(3).getJSONArray("recipes").put(id);
        }
        startApi(data);
        CollectionsFragment fragment = showCollections();
        // The default data has four collections: index 3 is Partyhits, and index 1 holds two
        // recipes.
        waitFor("collections", () -> fragment.adapter.getCount() == 4);
        assertEquals("Partyhits", fragment.adapter.getItem(3).optString("_title"));
        assertEquals("2 Rezepte", fragment.adapter.getItem(1).optString("_summary"));

        // With one header row, list position 4 is adapter item 3, which is Partyhits, as the title
        // check below confirms.
        fragment.listView.performItemClick(null, 4, 4);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        CollectionsListActivity activity = Robolectric.buildActivity(CollectionsListActivity.class, intent).setup().get();
        assertEquals("Partyhits", activity.getSupportActionBar().getTitle().toString());
        CollectionsListFragment list = (CollectionsListFragment) activity.getFragmentManager().findFragmentById(R.id.content_collectionslist);
        // A page holds ten recipes, so Partyhits with its extra recipes needs more pages.
        waitFor("first page", () -> list.adapter.getCount() == 10);
        // Two scroll events near the end before page 2 has arrived load it once.
        AbsListView.OnScrollListener scroll = shadowOf(list.listView).getOnScrollListener();
        scroll.onScrollStateChanged(list.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Rows 5 to 11 of 12 are visible, then rows 6 to 11; both calls are near the end, but the
        // count stops at 20 rather than 30 and page is 2.
        scroll.onScroll(list.listView, 5, 7, 12);
        scroll.onScroll(list.listView, 6, 6, 12);
        waitFor("second page", () -> list.adapter.getCount() == 20);
        assertEquals(2, list.page);
        // Item 9 is the last of page 1 and item 11 belongs to page 2.
        assertEquals("Ipanema", list.adapter.getItem(9).optString("_name"));
        assertEquals("Whisky Sour", list.adapter.getItem(11).optString("_name"));

        // Position 12 minus the header row is adapter item 11, Whisky Sour; the detail receives
        // that recipe as JSON text in the "recipe" extra.
        list.listView.performItemClick(null, 12, 12);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Whisky Sour", new JSONObject(detail.getStringExtra("recipe")).optString("name"));
    }

    @Test
    public void cacheIsShownWithJoinedRecipeIdsAndRefreshedOnlyWhenExpired() throws Exception {
        CollectionsFragment first = showCollections();
        // Four collection rows and 25 collection–recipe pairs from the default data mark the cache
        // as filled.
        waitFor("the cache", () -> first.adapter.getCount() == 4 && rows("collections") == 4 && rows("collections_recipes") == 25);
        JSONObject changed = ApiServer.defaultData();
        changed.getJSONArray("collections").getJSONObject(3).put("name", "Partykracher").put("recipes", new JSONArray("[1,2]"));
        startApi(changed);

        Collection model = new Collection();
        JSONObject cached = model.findInCache("all", null);
        assertFalse(model.isExpiredData(cached));
        // Cached recipe ids come back as strings joined from collections_recipes: Partyhits has
        // 12, namely 1 to 9 plus 13, 14 and 15.
        assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"13\",\"14\",\"15\"]",
                cached.getJSONArray("Collection").getJSONObject(3).getJSONArray("recipes").toString());
        // A cache that has not expired wins over the changed API, so the summary still counts 12.
        assertEquals("12 Rezepte", showCollections().adapter.getItem(3).optString("_summary"));

        model.markAsExpired(); // as a push does
        assertTrue(model.isExpiredData(model.findInCache("all", null)));
        CollectionsFragment refreshed = showCollections();
        waitFor("the API's collections", () -> "Partykracher".equals(refreshed.adapter.getItem(3).optString("_title")));
        assertEquals("2 Rezepte", refreshed.adapter.getItem(3).optString("_summary"));
        // Partyhits dropping from 12 ids to 2 takes the join table from 25 rows to 15.
        waitFor("the refilled cache", () -> rows("collections_recipes") == 15);
    }

    @Test
    public void modelWithoutCacheSourceAsksTheApiAndHandsOnItsError() {
        List<Object> answers = new ArrayList<>();
        AppModel model = new AppModel();
        model.name = "Recipe";
        model.useApi = "/recipes.json";
        model.cacheIsPrimary = true;
        model.cacheExpiresAfter = 3;
        model.delegate = new AppModelDelegate() {
            public void handleDataResults(JSONObject results, JSONObject options) {
                answers.add(results.optJSONArray("Recipe").length());
            }

            public void handleDataError(Throwable error, JSONObject options) {
                answers.add(error.getClass());
            }
        };
        model.find("all");
        waitFor("the API's recipes", () -> answers.size() == 1);
        stopApi();
        model.find("all");
        waitFor("the error", () -> answers.size() == 2);
        // Answers arrive in call order: the 10 recipes of the default data first, then the error's
        // class.
        assertEquals(Arrays.asList(10, ConnectException.class), answers);
    }

    @Test
    public void sourcesStoreWhatTheyAreGiven() {
        FileSource file = new FileSource();
        // FileSource returns the stored value as it was given; DbSource runs a raw statement, so
        // deleting ingredient 1 lowers the count by exactly one.
        file.setDataForKey("seen", 3);
        assertEquals(3, file.getDataForKey("seen"));

        int before = rows("ingredients");
        new DbSource().executeQuery("DELETE FROM ingredients WHERE id = 1");
        assertEquals(before - 1, rows("ingredients"));
    }
}
