/*
 * Drives the favourites screen of the main activity under Robolectric. Before launch, the
 * favourite ids are seeded as a JSON array into the "favorites" preferences. openFavorites starts
 * the activity, selects navigation entry 5 and waits until the fragment holds its loaded data.
 * rows, header, counter and stored then read back the list titles, the header texts, the
 * navigation badge and the saved array. The fields are assigned by openFavorites, so every helper
 * needs it to have run first in the same test.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestCase {

    private MainActivity main;
    private NavigationFragment navigation;
    private FavoritesFragment favorites;

    /** Starts the app and taps the Favourites entry of the navigation. */
    private void openFavorites(String stored) {
        // A null argument leaves the preference unwritten, which is how the new-user test reaches
        // the empty list; commit writes synchronously, so the value exists before the activity
        // reads it.
        if (stored != null) {
            App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("data", stored).commit();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        navigation = (NavigationFragment) main.getFragmentManager().findFragmentById(R.id.menu_left);
        // Entry 5 is the favourites screen; the fragment is swapped in later, hence the wait that
        // follows.
        navigation.loadFragmentForIndex(5);
        waitFor("the favourites screen", () -> main.getFragmentManager().findFragmentById(R.id.content_main) instanceof FavoritesFragment);
        favorites = (FavoritesFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
        // Waits until data is set and waitForData has cleared, so rows and header read the loaded
        // list and not a half-built one.
        waitFor("the favourites from the API", () -> favorites.data != null && !favorites.waitForData);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < favorites.adapter.getCount(); i++) {
            // Each row is built with a null convertView, so titles come straight from the adapter,
            // not from whatever the ListView happens to have laid out.
            View row = favorites.adapter.getView(i, null, favorites.listView);
            rows.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return rows;
    }

    private String header(int id) {
        TextView view = favorites.header.findViewById(id);
        // A hidden view yields null, so a test can assert that the title is absent, as with no
        // favourites.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The favourites row's counter, drawn on a recycled row whose counter was hidden. */
    private String counter() {
        // Row 0 yields a view whose counter is hidden; passing it as convertView for row 5 checks
        // that the adapter makes the counter visible again on a recycled view.
        View recycled = navigation.listView.getAdapter().getView(0, null, navigation.listView);
        TextView counter = navigation.listView.getAdapter().getView(5, recycled, navigation.listView).findViewById(R.id.counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    private String stored() {
        return App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("data", null);
    }

    @Test
    public void favouritesEntryListsTheStoredRecipes() {
        // Ids 14 and 3 load in stored order, giving Hugo then Cuba Libre, two recipes and a badge
        // of 2.
        openFavorites("[14,3]");

        assertEquals("Favoriten", main.getSupportActionBar().getTitle());
        assertEquals("[Hugo, Cuba Libre]", rows().toString());
        assertEquals("2 Rezepte", header(android.R.id.title));
        assertEquals("2", counter());
        ViewGroup adHolder = favorites.getView().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adHolder.getVisibility());
        assertEquals("Anzeige", ((TextView) adHolder.getChildAt(0)).getText().toString());
    }

    @Test
    public void newUserWithoutSavedFavouritesSeesTheEmptyList() {
        openFavorites(null);

        assertEquals("[]", rows().toString());
        assertEquals(main.getString(R.string.no_results), header(R.id.notfound));
        assertEquals(null, header(android.R.id.title));
        assertEquals("0", counter());
    }

    @Test
    public void longPressOffersDeleteWhichRemovesRowAndId() {
        openFavorites("[14,3]");

        // Cancel comes first: both the row list and the stored array must stay untouched.
        longPressFirstRowAndChoose(1); // Abbrechen
        assertEquals("[Hugo, Cuba Libre]", rows().toString());
        assertEquals("[14,3]", stored());

        AlertDialog menu = longPressFirstRowAndChoose(0); // Löschen
        assertEquals("[Löschen, Abbrechen]", "[" + menu.getListView().getAdapter().getItem(0) + ", "
                + menu.getListView().getAdapter().getItem(1) + "]");
        assertEquals("[Cuba Libre]", rows().toString());
        assertEquals("[3]", stored());
        assertEquals("1", counter());
        // The header text changes only after the list reloads, so it is polled; the rows are then
        // read again to see that the reload did not bring the deleted recipe back.
        waitFor("the list reloaded", () -> "1 Rezept".equals(header(android.R.id.title)));
        assertEquals("[Cuba Libre]", rows().toString());
    }

    private AlertDialog longPressFirstRowAndChoose(int item) {
        // Comparing the shown-dialog count before and after checks that the long press opened
        // exactly one new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The child index equals the header count, so this presses the first recipe row below any
        // header views among the laid-out children.
        favorites.listView.getChildAt(favorites.listView.getHeaderViewsCount()).performLongClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        // Waits for the dialog to dismiss so that the chosen action has run before the caller
        // asserts on it.
        waitFor("the menu closed", () -> !menu.isShowing());
        return menu;
    }
}
