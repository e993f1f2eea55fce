/*
 * Launches the main activity and checks its start state. The start fragment fills the content
 * area, and the navigation list holds seven entries whose titles match navigation_drawer_items in
 * order. The header finally shows the current event's title.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import de.sylalix.sylalix.view.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsStartScreenAndSevenNavigationEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_main) instanceof IndexFragment);
        ListView navigation = activity.findViewById(R.id.menu_left).findViewById(android.R.id.list);
        assertEquals(7, navigation.getAdapter().getCount());
        String[] titles = activity.getResources().getStringArray(R.array.navigation_drawer_items);
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], ((NavigationItem) navigation.getAdapter().getItem(i)).getTitle());
        }
        // The event title arrives from the API after setup, so it is polled rather than read once.
        waitFor("the current event", () -> "Winterzauber".equals(
                ((TextView) activity.findViewById(R.id.header_title)).getText().toString()));
    }
}
