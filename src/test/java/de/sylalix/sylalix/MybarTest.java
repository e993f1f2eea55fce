/*
 * Exercises the My Bar ingredient screen: marking ingredients, the section index bar, the filter
 * menu item and the search for recipes the marked ingredients allow. showMybar opens navigation
 * entry 4 and keeps the "MyBar" preferences, where marks are saved as string sets of ingredient
 * ids. row maps an ingredient title to its list position, and tap clicks that position and returns
 * the action label the row then shows. Tapping one row repeatedly moves it through "habe ich",
 * "ohne" and unmarked, and menu item 1 switches between all ingredients and only marked ones.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.TextView;

import de.sylalix.sylalix.view.IndexableListView;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MybarTest extends AppTestCase {

    private MainActivity main;
    private MybarFragment bar;
    private SharedPreferences prefs;

    private void showMybar() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadFragmentForIndex(4);
        // Loading the fragment posts work to the main thread; idling runs it so that
        // findFragmentById returns the new fragment.
        shadowOf(main.getMainLooper()).idle();
        bar = (MybarFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
        prefs = main.getSharedPreferences("MyBar", 0);
    }

    private int row(String name) {
        for (int i = 0; i < bar.adapter.getCount(); i++) {
            // Adds one to turn an adapter index into the list position used for clicks and
            // getView; -1 when no item carries that title.
            if (bar.adapter.getItem(i).optString("_title").equals(name)) return i + 1;
        }
        return -1;
    }

    /** Taps the ingredient and returns the action its row shows then. */
    private String tap(String name) {
        // The list position serves as both position and id; the view argument is null since only
        // the item-click listener matters.
        bar.listView.performItemClick(null, row(name), row(name));
        // The row is built anew from the list's own adapter after the click, so the label reflects
        // the state the click just set.
        return ((TextView) bar.listView.getAdapter().getView(row(name), null, bar.listView).findViewById(R.id.action)).getText().toString();
    }

    @Test
    public void markedIngredientsFindRecipesAndMissingOnes() throws Exception {
        showMybar();
        assertEquals(6 + 33, bar.adapter.getCount());
        assertEquals("Liköre & Wein", bar.adapter.getItem(0).optString("_title"));
        IndexableListView list = (IndexableListView) bar.listView;
        // The 14 letters share the index bar's height evenly, so a touch at height × 4.5 / 14
        // lands mid-way in the fifth slot: A, B, C, G, H gives H.
        assertEquals("ABCGHKLMORSTWZ", String.join("", (String[]) list.getSectionIndexer().getSections()));
        // A touch on the index bar at "H" scrolls to the first H ingredient.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 1, list.getHeight() * 4.5f / 14, 0));
        // Scrolling happens asynchronously, so the first visible position is polled until it is
        // the first H ingredient.
        waitFor("the scroll", () -> list.getFirstVisiblePosition() == row("Holunderblütensirup"));

        for (String name : new String[] {"Gin", "Tonic Water", "Limette", "Rohrzucker"}) {
            assertEquals("habe ich", tap(name));
        }
        // The four marks are stored as ingredient ids in ingredsPos; comparing as a HashSet
        // ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("3", "18", "28", "23")), prefs.getStringSet("ingredsPos", null));

        // Menu item 2 only records an intent under Robolectric, so that intent is replayed into a
        // freshly built MybarSearchActivity.
        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MybarSearchActivity search = Robolectric.buildActivity(MybarSearchActivity.class, intent).setup().get();
        MybarSearchFragment found = (MybarSearchFragment) search.getFragmentManager().findFragmentById(R.id.content_mybarsearchlist);
        // The three items are a matching recipe, a heading for recipes missing Cachaça, and one
        // such recipe.
        waitFor("the recipes", () -> found.adapter.getCount() == 3);
        assertEquals("Gin Tonic", found.adapter.getItem(0).optString("_name"));
        assertEquals("Cachaça fehlt für ...", found.adapter.getItem(1).optString("_title"));
        assertEquals("Caipirinha", found.adapter.getItem(2).optString("_name"));

        // List position 3 maps to adapter index 2, Caipirinha, the same one-off shift that row
        // uses.
        found.listView.performItemClick(null, 3, 3);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Caipirinha", new JSONObject(detail.getStringExtra("recipe")).optString("name"));

        // An answer with no Recipe array, only recipes that miss one ingredient, lists those.
        found.handleDataResults(new JSONObject("{\"Suggest\":[{\"id\":\"5\",\"name\":\"Caipirinha\"}],"
                + "\"Additional\":[{\"msg\":\"Cachaça\",\"index\":[0]}],\"Paging\":{\"count\":0}}"), new JSONObject());
        // That answer yields two items: the Cachaça heading and, after it, the suggested
        // Caipirinha.
        assertEquals(2, found.adapter.getCount());
        assertEquals("Caipirinha", found.adapter.getItem(1).optString("_name"));
    }

    @Test
    public void tapCyclesStatesAndFilterShowsOnlyMarked() {
        showMybar();
        shadowOf(main).clickMenuItem(1); // nothing marked: falls back to all
        assertEquals("No ingredients selected!", ShadowToast.getTextOfLatestToast());
        // settingFilter 0 means all ingredients and 1 only marked ones; with nothing marked it
        // stays 0 and all 39 rows remain.
        assertEquals(0, prefs.getInt("settingFilter", -1));
        assertEquals(39, bar.adapter.getCount());

        assertEquals("habe ich", tap("Cola"));
        assertEquals("ohne", tap("Cola"));
        // The second tap moves Cola's id from the positive to the negative set; joining both sets
        // checks them in one assertion.
        assertEquals("[21] []", prefs.getStringSet("ingredsNeg", null) + " " + prefs.getStringSet("ingredsPos", null));
        // A third tap empties both sets and clears the label.
        assertEquals("", tap("Cola"));
        assertEquals("[] []", prefs.getStringSet("ingredsNeg", null) + " " + prefs.getStringSet("ingredsPos", null));

        tap("Sekt");
        shadowOf(main).clickMenuItem(1);
        assertEquals(1, prefs.getInt("settingFilter", -1));
        assertEquals("Gewählte Zutaten", ((TextView) bar.header.findViewById(android.R.id.title)).getText().toString());
        // Counts enabled items only, which must leave Sekt alone in the filtered list.
        int items = 0;
        for (int i = 0; i < bar.adapter.getCount(); i++) {
            items += bar.adapter.isEnabled(i) ? 1 : 0;
        }
        assertEquals(1, items);
        // Sekt sits at list position 2, so one adapter item precedes it in the filtered view.
        assertEquals(2, row("Sekt"));
        assertEquals("ohne", tap("Sekt")); // marking in the filtered view keeps the filter
        assertEquals(1, prefs.getInt("settingFilter", -1));

        // A second press of the filter item restores all 39 rows.
        shadowOf(main).clickMenuItem(1);
        assertEquals(39, bar.adapter.getCount());
    }
}
