package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import apistub.ApiServer;

import de.sylalix.sylalix.helper.DbHelper;
import de.sylalix.sylalix.model.Collection;
import de.sylalix.sylalix.view.DataListFragment;

import java.util.ArrayList;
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

    @After
    public void restoreApi() throws Exception {
        startApi(ApiServer.defaultData());
    }

    private CollectionsFragment showCollections() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadFragmentForIndex(3);
        waitFor("collections screen", () -> main.getFragmentManager().findFragmentById(R.id.content_main) instanceof CollectionsFragment);
        return (CollectionsFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    private static List<String> rows(DataListFragment fragment, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            out.add(fragment.adapter.getItem(i).optString(key));
        }
        return out;
    }

    private static int count(String table) {
        App context = (App) App.getAppContext();
        try (Cursor c = DbHelper.getInstance(context, context.getString(R.string.app_db_database),
                context.getString(R.string.app_db_database_raw), 1).getWritableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void fillCache() {
        CollectionsFragment fragment = showCollections();
        waitFor("collections from the API", () -> fragment.adapter.getCount() == 4);
        waitFor("the cache rows", () -> count("collections") == 4 && count("collections_recipes") == 25);
    }

    @Test
    public void collectionOpensItsRecipesPagedAndADetail() throws Exception {
        CollectionsFragment fragment = showCollections();
        waitFor("collections", () -> fragment.adapter.getCount() == 4);
        assertEquals(List.of("Klassiker", "Alkoholfrei", "Sommerdrinks", "Partyhits"), rows(fragment, "_title"));
        assertEquals(List.of("6 Rezepte", "2 Rezepte", "5 Rezepte", "12 Rezepte"), rows(fragment, "_summary"));

        ListView list = fragment.listView;
        list.performItemClick(null, 4, 4);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(CollectionsListActivity.class.getName(), intent.getComponent().getClassName());

        CollectionsListActivity activity = Robolectric.buildActivity(CollectionsListActivity.class, intent).setup().get();
        assertEquals("Partyhits", activity.getSupportActionBar().getTitle().toString());
        CollectionsListFragment recipes = (CollectionsListFragment) activity.getFragmentManager().findFragmentById(R.id.content_collectionslist);
        waitFor("first page", () -> recipes.adapter.getCount() == 10);
        recipes.loadNextPage();
        waitFor("second page", () -> recipes.adapter.getCount() == 12);
        assertEquals(List.of("Mojito", "Caipirinha", "Cuba Libre", "Gin Tonic", "Moscow Mule", "Piña Colada",
                "Tequila Sunrise", "Margarita", "Weißer Russe", "Ipanema", "Hugo", "Whisky Sour"), rows(recipes, "_name"));

        recipes.listView.performItemClick(null, 12, 12);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Whisky Sour", new JSONObject(detail.getStringExtra("recipe")).optString("name"));
    }

    @Test
    public void cacheIsShownAtOnceWithJoinedRecipeIdsAndRefreshedOnlyWhenExpired() throws Exception {
        fillCache();
        JSONObject changed = ApiServer.defaultData();
        changed.getJSONArray("collections").getJSONObject(3).put("name", "Partykracher").put("recipes", new JSONArray("[1,2]"));
        startApi(changed);

        // Fresh cache: the collections come from the db, their recipe ids joined from collections_recipes.
        Collection model = new Collection();
        JSONObject cached = model.findInCache("all", null);
        assertFalse(model.isExpiredData(cached));
        JSONObject party = cached.getJSONArray("Collection").getJSONObject(3);
        assertEquals("Partyhits", party.optString("name"));
        assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"13\",\"14\",\"15\"]", party.getJSONArray("recipes").toString());
        CollectionsFragment fresh = showCollections();
        assertEquals("12 Rezepte", fresh.adapter.getItem(3).optString("_summary"));

        // As a push does: expired, so the next visit asks the API and refills the cache.
        new Collection().markAsExpired();
        assertTrue(model.isExpiredData(model.findInCache("all", null)));
        CollectionsFragment refreshed = showCollections();
        waitFor("the API's collections", () -> "Partykracher".equals(refreshed.adapter.getItem(3).optString("_title")));
        assertEquals("2 Rezepte", refreshed.adapter.getItem(3).optString("_summary"));
        waitFor("the refilled cache", () -> count("collections_recipes") == 15);
    }
}
