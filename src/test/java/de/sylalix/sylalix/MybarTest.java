package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.TextView;

import de.sylalix.sylalix.view.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MybarTest extends AppTestCase {

    private MainActivity main;
    private MybarFragment mybar;

    private void showMybar() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadFragmentForIndex(4);
        waitFor("my bar", () -> main.getFragmentManager().findFragmentById(R.id.content_main) instanceof MybarFragment);
        mybar = (MybarFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Taps the ingredient's row and returns the action text its row shows then. */
    private String tap(String name) {
        int position = titles().indexOf(name) + mybar.listView.getHeaderViewsCount();
        mybar.listView.performItemClick(null, position, position);
        return ((TextView) mybar.listView.getAdapter().getView(position, null, mybar.listView).findViewById(R.id.action)).getText().toString();
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < mybar.adapter.getCount(); i++) {
            out.add(mybar.adapter.getItem(i).optString("_title"));
        }
        return out;
    }

    private Set<String> stored(String key) {
        return App.getAppContext().getSharedPreferences("MyBar", 0).getStringSet(key, new HashSet<String>());
    }

    @Test
    public void markedIngredientsFindRecipesAndMissingOnes() throws Exception {
        showMybar();
        assertEquals(6 + 33, mybar.adapter.getCount());
        assertEquals("Liköre & Wein", mybar.adapter.getItem(0).optString("_title"));
        assertEquals("Kaffeelikör", mybar.adapter.getItem(1).optString("_title"));
        IndexableListView list = (IndexableListView) mybar.listView;
        assertEquals("ABCGHKLMORSTWZ", String.join("", (String[]) list.getSectionIndexer().getSections()));
        // A touch on the index bar at "H" scrolls to the first H ingredient.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 1, list.getHeight() * 4.5f / 14, 0));
        waitFor("the scroll", () -> list.getFirstVisiblePosition() > 0);
        assertEquals("Holunderblütensirup", titles().get(list.getFirstVisiblePosition() - list.getHeaderViewsCount()));

        for (String name : new String[] {"Gin", "Tonic Water", "Limette", "Rohrzucker"}) {
            assertEquals("habe ich", tap(name));
        }
        assertEquals(new HashSet<>(Arrays.asList("3", "18", "28", "23")), stored("ingredsPos"));

        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MybarSearchActivity.class.getName(), intent.getComponent().getClassName());
        MybarSearchActivity search = Robolectric.buildActivity(MybarSearchActivity.class, intent).setup().get();
        MybarSearchFragment results = (MybarSearchFragment) search.getFragmentManager().findFragmentById(R.id.content_mybarsearchlist);
        waitFor("the recipes", () -> results.adapter.getCount() == 3);
        assertEquals("Gin Tonic", results.adapter.getItem(0).optString("_name"));
        assertEquals("Cachaça fehlt für ...", results.adapter.getItem(1).optString("_title"));
        assertEquals("Caipirinha", results.adapter.getItem(2).optString("_name"));

        results.listView.performItemClick(null, 3, 3);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Caipirinha", new JSONObject(detail.getStringExtra("recipe")).optString("name"));
    }

    @Test
    public void tapCyclesStatesAndFilterShowsOnlyMarked() {
        showMybar();
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("MyBar", 0);

        // Nothing marked: "only marked" falls back to all, with a toast.
        shadowOf(main).clickMenuItem(1);
        assertEquals("No ingredients selected!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("settingFilter", -1));
        assertEquals(39, mybar.adapter.getCount());

        assertEquals("habe ich", tap("Cola"));
        assertEquals("ohne", tap("Cola"));
        assertEquals(new HashSet<>(Arrays.asList("21")), stored("ingredsNeg"));
        assertEquals(new HashSet<String>(), stored("ingredsPos"));
        assertEquals("", tap("Cola"));
        assertEquals(new HashSet<String>(), stored("ingredsNeg"));

        tap("Sekt");
        shadowOf(main).clickMenuItem(1);
        assertEquals(1, prefs.getInt("settingFilter", -1));
        List<String> items = new ArrayList<>();
        for (int i = 0; i < mybar.adapter.getCount(); i++) {
            if (mybar.adapter.isEnabled(i)) {
                items.add(mybar.adapter.getItem(i).optString("_title"));
            }
        }
        assertEquals(Arrays.asList("Sekt"), items);
        assertEquals("Gewählte Zutaten", ((TextView) mybar.header.findViewById(android.R.id.title)).getText().toString());
        // Marking in the filtered view keeps the filter.
        assertEquals("ohne", tap("Sekt"));
        assertEquals(1, prefs.getInt("settingFilter", -1));

        shadowOf(main).clickMenuItem(1);
        assertEquals(0, prefs.getInt("settingFilter", -1));
        assertEquals(39, mybar.adapter.getCount());
    }
}
