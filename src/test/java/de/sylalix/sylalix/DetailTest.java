/*
 * Tests the recipe detail screen: its rows, header, favourites, ratings, image info, sharing,
 * reporting, banner and header layout. Each test opens DetailActivity with an intent whose
 * "recipe" extra holds a recipe from the server's default data. show waits until the fragment has
 * built its options menu, which the menu checks need. rows renders every adapter row as "title:
 * value" text so a whole screen compares as one string. favoritesData reads the favourites list
 * stored in shared preferences.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;

import de.sylalix.sylalix.model.Rating;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestCase {

    /**
     * Set by show for the current screen; a second show in the same test replaces both.
     */
    private DetailActivity detail;
    private DetailFragment fragment;

    /** The intent a recipe list opens the detail with: extra "recipe" holds the recipe's JSON text. */
    private static Intent detailIntent(int id) throws Exception {
        // Id n is read from array index n - 1, so this relies on the default recipes being listed
        // by id starting at 1.
        JSONArray recipes = ApiServer.defaultData().getJSONArray("recipes");
        JSONObject recipe = recipes.getJSONObject(id - 1);
        return new Intent(App.getAppContext(), DetailActivity.class).putExtra("recipe", recipe.toString());
    }

    private void open(int id) throws Exception {
        show(detailIntent(id));
    }

    private void show(Intent intent) {
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        fragment = (DetailFragment) detail.getFragmentManager().findFragmentById(R.id.content_detail);
        // The menu field is filled once the fragment has created its menu; tests that look up
        // items need it.
        waitFor("the detail menu", () -> fragment.optionsMenu != null);
    }

    /** The rows as shown: "title: value". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter, without the list laying it out.
            View row = fragment.adapter.getView(i, null, fragment.listView);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    private String favoritesData() {
        return App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("data", null);
    }

    @Test
    public void recipeTappedInSeasonListShowsItsDetail() {
        SeasonListActivity season = Robolectric.buildActivity(SeasonListActivity.class).setup().get();
        SeasonListFragment list = (SeasonListFragment) season.getFragmentManager().findFragmentById(R.id.content_seasonlist);
        waitFor("the season's recipes", () -> list.adapter.getCount() == 5);
        // With one header row, position 1 is the first season recipe; the detail is then opened
        // from the intent that the list started.
        list.listView.performItemClick(null, 1, 1);
        show(shadowOf(season).getNextStartedActivity());

        assertEquals("[Zutaten: 20 cl Rotwein\n2 Orangenscheiben\n1 Zimtstange\n1 EL Rohrzucker, "
                + "Alkoholgehalt: ca. 10.0 % vol., Bewertung: ★★★★★, Kategorie: Heißgetränk, "
                + "Zubereitung: Rotwein mit Orangenscheiben, Zimt und Zucker erhitzen, aber nicht kochen lassen., "
                + "Dekoration: Orangenscheibe]", rows().toString());
        assertEquals("Glühwein", ((TextView) detail.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Glühwein", detail.getSupportActionBar().getTitle());
        // This recipe has no image info item; recipe 14 shows one, as the image info test checks.
        assertFalse(fragment.optionsMenu.findItem(R.id.action_info).isVisible());
        ViewGroup adHolder = detail.findViewById(R.id.adView);
        // With no adfree flag stored, the banner holder is visible and its first child is the
        // label.
        assertEquals(View.VISIBLE, adHolder.getVisibility());
        assertEquals("Anzeige", ((TextView) adHolder.getChildAt(0)).getText().toString());
    }

    @Test
    public void favouriteTogglesByButtonAndMenuAndNavigationCounterFollows() throws Exception {
        // Favourites are kept as a JSON array of ids; starting from [3], the counter goes 1, then
        // 2, then back to 1.
        App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("data", "[3]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationFragment navigation = (NavigationFragment) main.getFragmentManager().findFragmentById(R.id.menu_left);
        open(14);

        detail.findViewById(R.id.action_favorite).performClick();
        // The menu is rebuilt after the click, so the test waits until the remove item is visible.
        waitFor("the menu rebuilt", () -> fragment.optionsMenu.findItem(R.id.action_favorite_remove).isVisible());
        assertEquals("Als Favorit gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals("[3,14]", favoritesData());
        assertEquals("2", counter(navigation));

        shadowOf(detail).clickMenuItem(R.id.action_favorite_remove);
        waitFor("the menu rebuilt", () -> fragment.optionsMenu.findItem(R.id.action_favorite_add).isVisible());
        assertEquals("Aus den Favoriten entfernt", ShadowToast.getTextOfLatestToast());
        assertEquals("[3]", favoritesData());
        assertEquals("1", counter(navigation));
        assertFalse(fragment.optionsMenu.findItem(R.id.action_favorite_remove).isVisible());
    }

    private static String counter(NavigationFragment navigation) {
        // Index 5 is the favourites row in navigation order, and its counter follows the stored
        // list.
        View row = navigation.listView.getAdapter().getView(5, null, navigation.listView);
        return ((TextView) row.findViewById(R.id.counter)).getText().toString();
    }

    @Test
    public void ratingUpDownAndSameAgainBackToNeutral() throws Exception {
        open(14);
        // A positive rating sends 5, a negative one sends 1, and tapping negative again withdraws
        // the rating and sends an empty value.
        rate(R.id.action_ratepos, "Danke! Das Rezept gefällt dir.", Rating.RatingValue.Positive, "5");
        rate(R.id.action_rateneg, "Danke! Das Rezept gefällt dir nicht.", Rating.RatingValue.Negative, "1");
        rate(R.id.action_rateneg, "Deine Bewertung wurde zurückgenommen.", Rating.RatingValue.Neutral, "");
    }

    /** Taps a rating button; checks the toast, rating.json and the value the API received. */
    private void rate(int button, String toast, Rating.RatingValue stored, String sent) throws Exception {
        // Counting the earlier requests lets the check read this tap's body at index before and
        // confirm there is exactly one new request.
        int before = api.received("/ratings/store.json").size();
        detail.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The toast and the stored rating are checked at once, before the wait, so both happen
        // within the click itself.
        assertEquals(stored, new Rating().findRatingForRecipe(14));
        waitFor("the rating at the API", () -> api.received("/ratings/store.json").size() == before + 1);
        JSONObject body = new JSONObject(api.received("/ratings/store.json").get(before));
        assertEquals("14", body.getString("recipe_id"));
        assertEquals(sent, body.getString("value"));
    }

    @Test
    public void imageInfoDialogOffersMoreForItsUrl() throws Exception {
        open(14);
        assertTrue(fragment.optionsMenu.findItem(R.id.action_info).isVisible());

        shadowOf(detail).clickMenuItem(R.id.action_info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text comes from the recipe's image info; its positive button opens the linked
        // page with an ACTION_VIEW intent.
        assertEquals("Foto: sylalix mehr", shadowOf(dialog).getMessage().toString().trim());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the link opened", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://sylalix.example/foto", browser.getDataString());
    }

    @Test
    public void shareTextAndReportHeaderNameTheRecipe() throws Exception {
        open(14);

        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // Sharing goes through a chooser, which carries the text intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Probier mal „Hugo“: https://sylalix.example/r/hugo", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(R.id.action_report);
        Intent report = shadowOf(detail).getNextStartedActivity();
        // The report intent carries the recipe name into FeedbackActivity's header.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, report).setup().get();
        assertEquals("Fehler im Rezept „Hugo“ melden:",
                ((TextView) feedback.findViewById(R.id.feedback_message_header)).getText().toString());
    }

    @Test
    public void starsForRatingAndNoRatingRowAtZeroOrWithoutNumber() throws Exception {
        // Two recipes without a rating row: recipe 5 as in the default data, and recipe 14 with
        // its rating set to an empty string; in both, Zutaten stays the first row.
        JSONObject unrated = new JSONObject(detailIntent(14).getStringExtra("recipe")).put("rating", "");
        for (Intent intent : new Intent[] {detailIntent(5), detailIntent(14).putExtra("recipe", unrated.toString())}) {
            show(intent);
            assertTrue(rows().get(0).startsWith("Zutaten"));
            for (String row : rows()) {
                assertFalse(row, row.startsWith("Bewertung"));
            }
        }
        // There are always five stars: 3 gives three filled, while 3.2 gives four, so any fraction
        // above a whole number adds a filled star.
        assertEquals("☆☆☆☆☆", fragment.starsForRating(0f));
        assertEquals("★★★☆☆", fragment.starsForRating(3f));
        assertEquals("★★★★☆", fragment.starsForRating(3.2f));
        assertEquals("★★★★★", fragment.starsForRating(5f));
    }

    @Test
    public void imageNameTakesFirstDigitOfUnpaddedMd5Hex() throws Exception {
        open(14);
        // MD5 "Hugo" = 1b3840b0...; "Drink 6" = bf 0e 30 08 ... gives "bfe3082c..." unpadded.
        assertEquals("bgimage_01", fragment.imageForRecipeName("Hugo"));
        assertEquals("bgimage_03", fragment.imageForRecipeName("Drink 6"));
    }

    @Test
    public void noBannerWhenAdfreeIsStored() throws Exception {
        // The adfree flag lives in the app's main preferences file; with it set, the holder gets
        // no child and is gone.
        App.getAppContext().getSharedPreferences("de.sylalix.sylalix", Context.MODE_PRIVATE).edit().putBoolean("adfree", true).commit();
        open(14);
        // An always-true condition still idles the main looper once, so any pending banner work
        // has run before the checks.
        waitFor("idle", () -> true);
        ViewGroup adHolder = detail.findViewById(R.id.adView);
        assertEquals(0, adHolder.getChildCount());
        assertEquals(View.GONE, adHolder.getVisibility());
    }

    @Test
    public void headerLayoutSettlesAfterTheFirstFrame() throws Exception {
        // Frames run only as the clock moves on. A header that asks for a layout from every scroll
        // callback would leave one requested after each frame, for ever.
        ShadowChoreographer.setPaused(true);
        detail = Robolectric.buildActivity(DetailActivity.class, detailIntent(3)).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Two frame delays with the choreographer paused let exactly the first two frames run.
        looper.idleFor(ShadowChoreographer.getFrameDelay());
        looper.idleFor(ShadowChoreographer.getFrameDelay());

        // No layout is still requested after the second frame, which shows that the header layout
        // has settled.
        assertFalse(detail.getWindow().getDecorView().isLayoutRequested());
        ListView list = detail.findViewById(android.R.id.list);
        // The first list row starts right below the header, at an offset equal to the header's
        // height.
        assertEquals(list.getChildAt(0).getTop(), detail.findViewById(R.id.header_layout).getHeight());
    }
}
