/*
 * Robolectric tests that build MainActivity or SeasonListActivity against the ApiServer of
 * AppTestCase and, idling the main looper, wait for the API's answers to reach the views before
 * they assert. The helpers read the start screen's header title, its IndexFragment and the
 * navigation list in the left menu. The last test writes rows into the app database through
 * DbSource and swaps the server's data, and it restores the default server itself, as this class
 * has no @After step.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;

import de.sylalix.sylalix.model.datasource.DbSource;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and navigation, the start screen, the season list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    private static String headerTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.header_title)).getText().toString();
    }

    /**
     * Package-visible so other tests can wait for the start screen too; fails after waitFor's ten
     * seconds if the header never reads title.
     */
    static void waitForHeader(MainActivity activity, String title) {
        waitFor("the header " + title, () -> title.equals(headerTitle(activity)));
    }

    /**
     * Casts whatever content_main holds, so it throws while another screen is shown.
     */
    private static IndexFragment index(MainActivity activity) {
        return (IndexFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
    }

    private static ListView navigation(MainActivity activity) {
        return activity.findViewById(R.id.menu_left).findViewById(android.R.id.list);
    }

    /** The collections screen shows the API's four collections. */
    static void waitForCollections(MainActivity activity) {
        // The instanceof check comes first because a replace commits later and the previous
        // fragment may still sit in content_main.
        waitFor("the collections", () -> {
            Object shown = activity.getFragmentManager().findFragmentById(R.id.content_main);
            return shown instanceof CollectionsFragment && ((CollectionsFragment) shown).adapter.getCount() == 4;
        });
    }

    @Test
    public void tappingAnEntryShowsItsScreenHighlightsItAndClosesTheMenu() {
        // Two favorite ids are stored before the activity exists, so the favorites row counts 2.
        App.getAppContext().getSharedPreferences("favorites", 0).edit().putString("data", "[3,7]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForHeader(activity, "Winterzauber");
        activity.getSlidingMenu().showMenu();
        ListView navigation = navigation(activity);
        // Child 5 matches navigation index 5, the favorites screen.
        assertEquals("2", ((TextView) navigation.getChildAt(5).findViewById(R.id.counter)).getText().toString());

        // Position 3 is collections; the tap marks it active and loads it, and
        // loadFragmentForIndex closes the menu through showContent.
        navigation.performItemClick(null, 3, 3);

        assertEquals(3, ((NavigationFragment.NavigationAdapter) navigation.getAdapter()).getActiveItem());
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        waitForCollections(activity);
    }

    @Test
    public void loadFragmentIdPicksTheFirstScreen() {
        // onCreate hands this extra both to NavigationFragment as its active item and to
        // loadFragmentForIndex.
        Intent intent = new Intent(App.getAppContext(), MainActivity.class).putExtra("loadFragmentId", 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(3, ((NavigationFragment.NavigationAdapter) navigation(activity).getAdapter()).getActiveItem());
        waitForCollections(activity);
    }

    @Test
    public void startScreenShowsTheCurrentEventAndItsRowOpensTheSeasonList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForHeader(activity, "Winterzauber");
        IndexFragment index = index(activity);

        assertEquals("Wärmende Drinks für kalte Abende",
                ((TextView) index.header.findViewById(android.R.id.title)).getText().toString());
        // The start screen lists one row for the current event: its drinks title and a recipe
        // count.
        assertEquals(1, index.adapter.getCount());
        assertEquals("Wintercocktails", index.adapter.getItem(0).optString("_title"));
        assertEquals("5 Rezepte", index.adapter.getItem(0).optString("_summary"));
        assertTrue(index.optionsMenu.findItem(R.id.action_info).isVisible());
        // Selecting the info action opens a dialog with the image's info; trim drops the
        // whitespace around it.
        index.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Foto: sylalix mehr", shadowOf(info).getMessage().toString().trim());

        // Position 1 is the event's row, which leads to SeasonListActivity.
        index.listView.performItemClick(null, 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeasonListActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void seasonListShowsTheEventsRecipesAndOpensTheTappedOne() throws Exception {
        SeasonListActivity activity = Robolectric.buildActivity(SeasonListActivity.class).setup().get();
        // The title is set from the event's drinks name once the answer arrives.
        waitFor("the event's drinks as title", () -> "Wintercocktails".equals(activity.getTitle().toString()));
        SeasonListFragment list = (SeasonListFragment) activity.getFragmentManager().findFragmentById(R.id.content_seasonlist);

        String[] names = {"Glühwein", "Lumumba", "Kinderpunsch", "Weißer Russe", "Whisky Sour"};
        assertEquals(names.length, list.adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.adapter.getItem(i).optString("name"));
        }

        // The started DetailActivity gets the tapped recipe as a JSON string in the "recipe"
        // extra.
        list.listView.performItemClick(null, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(11, new JSONObject(started.getStringExtra("recipe")).getInt("id"));

        // An answer without a current event leaves the title as it is.
        list.handleDataResults(new JSONObject("{\"Event\":[],\"Recipe\":[],\"Paging\":{\"count\":0}}"), new JSONObject());
        assertEquals("Wintercocktails", activity.getTitle().toString());
    }

    @Test
    public void cachedEventIsShownFirstAndAfterThreeDaysTheApiAnswerWithoutEventGivesTheDefaultHeader() throws Exception {
        // The server's data loses its events, so an event can only come from the database here.
        JSONObject data = ApiServer.defaultData();
        data.remove("events");
        startApi(data);
        try {
            // created is written as local time in this format; the first event row is stamped with
            // the current time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SQLiteDatabase db = new DbSource().getDb();
            db.execSQL("INSERT INTO events (id, name, excerpt, drinks, media_url, media_info, created)"
                    + " VALUES (1, 'Herbstfest', 'Bunte Blätter', 'Herbstdrinks', '', '', ?)", new Object[] {format.format(new Date())});
            db.execSQL("INSERT INTO recipes (id, name, cat) VALUES (1, 'Mojito', 'Longdrink')");
            db.execSQL("INSERT INTO events_recipes (event_id, recipe_id) VALUES (1, 1)");

            // No wait here: a current cached event is in the header and list right after setup,
            // before any API answer.
            MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("Herbstfest", headerTitle(fresh));
            assertEquals("Herbstdrinks", index(fresh).adapter.getItem(0).optString("_title"));
            // One recipe gives the singular "1 Rezept", where five gave "5 Rezepte".
            assertEquals("1 Rezept", index(fresh).adapter.getItem(0).optString("_summary"));
            SeasonListActivity season = Robolectric.buildActivity(SeasonListActivity.class).setup().get();
            SeasonListFragment list = (SeasonListFragment) season.getFragmentManager().findFragmentById(R.id.content_seasonlist);
            assertEquals("Herbstdrinks", season.getTitle().toString());
            assertEquals("Mojito", list.adapter.getItem(0).optString("name"));

            // Moving created four days back (4 × 86400000 ms) puts the event past the three days
            // the cache is used, so the new activity asks the API, whose answer without event
            // brings the default title.
            db.execSQL("UPDATE events SET created = ?", new Object[] {format.format(new Date(System.currentTimeMillis() - 4L * 86400000))});
            MainActivity expired = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForHeader(expired, expired.getString(R.string.default_title));
            // The refresh above asked the API after any request the fresh cache could have made.
            assertEquals("Herbstfest", headerTitle(fresh));
        } finally {
            // Restarts the default server even after a failed assertion, so the following tests
            // find default data.
            startApi(ApiServer.defaultData());
        }
    }
}
