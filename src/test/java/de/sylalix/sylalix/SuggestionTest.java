/*
 * Robolectric tests of the suggestions screen at navigation index 2 and of the questionnaire it
 * starts. A test restarts the ApiServer with a chosen set of suggest filters, opens the screen,
 * stops MainActivity and builds QuestionnaireActivity from the intent it started, then answers
 * three questions by tapping yes or no. Checks then read the selected filters saved by
 * Questionnaire, the filters cached in the database, and the suggestion list with its header after
 * main is restarted and resumed. restoreApi gives each following test the default data again.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import apistub.ApiServer;

import de.sylalix.sylalix.model.Filter;
import de.sylalix.sylalix.model.Questionnaire;
import de.sylalix.sylalix.model.datasource.DbSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest extends AppTestCase {

    /**
     * Kept for the whole test so the same activity can be stopped while the questionnaire runs and
     * resumed after it.
     */
    private ActivityController<MainActivity> main;
    private SuggestionFragment fragment;

    @After
    public void restoreApi() throws Exception {
        startApi(ApiServer.defaultData());
    }

    /** The stand-in's data with only these suggest filters (added ones given as JSON). */
    private static void startApiWithSuggestFilters(String... filters) throws Exception {
        JSONObject data = ApiServer.defaultData();
        JSONArray kept = new JSONArray();
        for (String filter : filters) {
            // An argument starting with "{" is a whole filter object; otherwise the inner loop
            // looks the id up among the default filters of type suggest and stops at the first
            // match, as added is then no longer null.
            JSONObject added = filter.startsWith("{") ? new JSONObject(filter) : null;
            for (int i = 0; added == null && i < data.getJSONArray("filters").length(); i++) {
                JSONObject f = data.getJSONArray("filters").getJSONObject(i);
                added = f.getString("id").equals(filter) && f.getString("type").equals("suggest") ? f : null;
            }
            // Arguments keep their order: ("taste:sweet", "{…glass:tall…}") gives the default
            // sweet filter followed by the parsed glass one.
            kept.put(added);
        }
        // put returns data itself, so the server starts with the default data holding only these
        // filters.
        startApi(data.put("filters", kept));
    }

    /** Starts the app and opens Suggestions; returns the intent it starts. */
    private Intent openSuggestions() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().loadFragmentForIndex(2);
        // The fragment commit from loadFragmentForIndex(2) runs only on this idle; after it the
        // fragment can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SuggestionFragment) main.get().getFragmentManager().findFragmentById(R.id.content_main);
        // The suggestions screen starts the questionnaire by itself, so stopping main here returns
        // that intent.
        return stopMain();
    }

    private Intent stopMain() {
        // Pausing and stopping mirrors main leaving for the started activity; tests bring it back
        // with restart().resume().
        main.pause().stop();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static QuestionnaireActivity questionnaire(Intent intent) {
        assertEquals(QuestionnaireActivity.class.getName(), intent.getComponent().getClassName());
        QuestionnaireActivity activity = Robolectric.buildActivity(QuestionnaireActivity.class, intent).setup().get();
        // The loader view is hidden once the first question is in place.
        waitFor("the first question", () -> activity.findViewById(R.id.loader).getVisibility() == View.GONE);
        return activity;
    }

    /** Answers three questions (no where the question names noFor); returns their texts. */
    private static List<String> answer(QuestionnaireActivity activity, String noFor) {
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String question = label(activity, R.id.label1) + label(activity, R.id.label2) + label(activity, R.id.label3);
            questions.add(question);
            // A question containing noFor gets no, every other yes; tests pass "none" to answer
            // yes throughout, as none of their question texts contains it.
            activity.findViewById(question.contains(noFor) ? R.id.btn_no : R.id.btn_yes).performClick();
            // The next question is set when the labels' out-animation ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the third answer the questionnaire finishes by itself.
        assertTrue(activity.isFinishing());
        return questions;
    }

    /** One of the questions is one of the templates with name in place of "%@", followed by "?". */
    private static void assertAsked(List<String> questions, String name, String... templates) {
        for (String template : templates) {
            // Template "Soll Dein Drink %@ sein" with "leicht" is matched as "Soll Dein Drink
            // leicht sein?"; the first match returns.
            if (questions.contains(template.replace("%@", name) + "?")) {
                return;
            }
        }
        throw new AssertionError(name + " not asked in " + questions);
    }

    private static String label(QuestionnaireActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean closed() {
        // False until the questionnaire is cancelled or left with back.
        return App.getAppContext().getSharedPreferences("questionnaire", 0).getBoolean("closed", false);
    }

    private static void waitForCachedFilters(int count) {
        // Filters reach the database after the API answer, so the filters table is polled through
        // DbSource until it holds count rows.
        DbSource db = new DbSource();
        db.useTable = "filters";
        waitFor("the cached filters", () -> db.selectQuery(new JSONObject(), "Filter").optJSONArray("Filter").length() == count);
    }

    @Test
    public void questionnaireAnswersGiveTheSuggestionsAndTheirSentence() throws Exception {
        startApiWithSuggestFilters("taste:sweet", "alc:light", "base:rum");
        QuestionnaireActivity activity = questionnaire(openSuggestions());
        // No to the question naming Rum, yes to the other two.
        List<String> questions = answer(activity, "Rum");
        assertAsked(questions, "leicht", "Soll Dein Drink %@ sein", "Magst Du Deinen Cocktail heute %@");
        JSONObject saved = new Questionnaire().findSelectedFilters();
        // The saved object maps each asked filter id to its answer: three entries, rum false.
        assertEquals("3 true true false", saved.length() + " " + saved.getBoolean("taste:sweet") + " "
                + saved.getBoolean("alc:light") + " " + saved.getBoolean("base:rum"));
        waitForCachedFilters(3);

        main.restart().resume();
        waitFor("the suggestions", () -> fragment.adapter.getCount() == 3);
        assertEquals("3 Rezepte", ((TextView) fragment.header.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Tequila Sunrise", fragment.adapter.getItem(0).optString("name"));
        // The subtitle joins the answers into one sentence, with a no-break space between "nicht"
        // and "mit".
        assertEquals("Leicht, nicht\u00a0mit Rum und süß.", ((TextView) fragment.header.findViewById(R.id.subtitle)).getText().toString());

        // Back from a recipe: no questionnaire; the button asks again.
        shadowOf(fragment.listView).performItemClick(1);
        assertEquals(DetailActivity.class.getName(), stopMain().getComponent().getClassName());
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.get().findViewById(R.id.call_to_action).performClick();
        assertEquals(QuestionnaireActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void questionsFollowTheRulesAlsoWhenFiltersComeFromTheCache() throws Exception {
        // Three taste filters (sweet and sour conflict) and one of a category without questions:
        // at most two taste questions and no conflicting pair leave exactly one valid choice set.
        startApiWithSuggestFilters("taste:sweet", "taste:sour", "taste:fruity",
                "{\"id\":\"glass:tall\",\"name\":\"im hohen Glas\",\"cat\":\"glass\",\"type\":\"suggest\",\"conflicts\":[]}");
        // Every answer is yes; assertRules checks which questions came and what was saved.
        assertRules(answer(questionnaire(openSuggestions()), "none"));
        waitForCachedFilters(4);
        JSONArray cached = new Filter(Filter.FilterType.Suggest).findFromDb("all", new JSONObject()).getJSONArray("Filter");
        // The cache keeps each filter's conflicts: row 2 is taste:sour, listing taste:sweet.
        assertEquals("taste:sour [\"taste:sweet\"]", cached.getJSONObject(2).getString("id") + " " + cached.getJSONObject(2).get("conflicts"));

        // Asked again within the cache's 7 days, with the API out of reach.
        main.restart().resume();
        // The server is stopped only after main resumed, so the second questionnaire can take its
        // filters only from the cache.
        stopApi();
        main.get().findViewById(R.id.call_to_action).performClick();
        assertRules(answer(questionnaire(stopMain()), "none"));
    }

    /**
     * Question templates of the taste category; %@ takes the filter's name.
     */
    private static final String[] TASTE = {"Magst Du Deinen Drink %@", "Soll Dein Cocktail %@ schmecken", "Darf es heute %@ sein"};

    private static void assertRules(List<String> questions) throws Exception {
        // Glass has no template here, so the filter's name itself is asked, capitalised and
        // followed by "?".
        assertTrue(questions.toString(), questions.contains("Im hohen Glas?"));
        assertAsked(questions, "fruchtig", TASTE);
        JSONObject saved = new Questionnaire().findSelectedFilters();
        assertTrue(saved.toString(), saved.length() == 3 && saved.has("taste:fruity") && saved.has("glass:tall"));
        // Comparing the two has() results with != demands exactly one of sweet and sour.
        assertTrue(saved.toString(), saved.has("taste:sweet") != saved.has("taste:sour"));
    }

    @Test
    public void templatesOfACategoryAreAskedAgainWhenAllWereAsked() throws Exception {
        // Two glass filters and one glass template: the template is asked for both.
        new DbSource().getDb().execSQL("INSERT INTO questions (id, category, question) VALUES (9, 'glass', 'Im %@')");
        startApiWithSuggestFilters("taste:fruity",
                "{\"id\":\"glass:tall\",\"name\":\"hohen Glas\",\"cat\":\"glass\",\"type\":\"suggest\",\"conflicts\":[]}",
                "{\"id\":\"glass:short\",\"name\":\"kurzen Glas\",\"cat\":\"glass\",\"type\":\"suggest\",\"conflicts\":[]}");
        List<String> questions = answer(questionnaire(openSuggestions()), "none");
        assertTrue(questions.toString(), questions.contains("Im hohen Glas?") && questions.contains("Im kurzen Glas?"));
    }

    @Test
    public void roundEndsEarlyWhenNoFilterIsLeft() throws Exception {
        // Sweet and sour conflict: after one answer no filter is left, and that answer is saved.
        startApiWithSuggestFilters("taste:sweet", "taste:sour");
        QuestionnaireActivity activity = questionnaire(openSuggestions());
        activity.findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(1, new Questionnaire().findSelectedFilters().length());
    }

    @Test
    public void suggestionsBeforeTheFiltersGetTheirSentenceWhenTheFiltersArrive() throws Exception {
        // A saved answer and no server: suggestion and filter answers are then fed to
        // handleDataResults by hand, in that order.
        new Questionnaire().saveSelectedFilters(new JSONObject().put("taste:sweet", true));
        stopApi();
        openSuggestions();
        // The "model" key of the second argument tells the fragment which answer it gets.
        fragment.handleDataResults(new JSONObject("{\"Recipe\":[{\"id\":\"14\",\"name\":\"Hugo\"}],"
                + "\"Paging\":{\"count\":1,\"limited\":false,\"page\":1,\"limit\":10}}"), new JSONObject().put("model", "Suggest"));
        assertEquals("Hugo", fragment.adapter.getItem(0).optString("name"));
        fragment.handleDataResults(new JSONObject("{\"Filter\":[{\"id\":\"taste:sweet\",\"name\":\"süß\",\"cat\":\"taste\"}]}"),
                new JSONObject().put("model", "Filter"));
        // The sentence appears only once the filter named "süß" arrives, capitalised and ended
        // with a period.
        assertEquals("Süß.", ((TextView) fragment.header.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void cancelOrBackClosesTheQuestionnaireAndItStaysClosed() {
        QuestionnaireActivity activity = questionnaire(openSuggestions());
        activity.findViewById(R.id.cancel_button).performClick();
        // Cancel sets the closed flag in the "questionnaire" preferences.
        assertTrue(activity.isFinishing());
        assertTrue(closed());
        main.restart().resume();
        // Leaving for the start screen and coming back reuses the SuggestionFragment kept in
        // MainActivity's fragments array, and still starts nothing.
        main.get().loadFragmentForIndex(0);
        main.get().loadFragmentForIndex(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // The next start of the app asks again; back closes it as cancel does.
        activity = questionnaire(openSuggestions());
        // openSuggestions builds a new MainActivity, and by then the closed flag is false again.
        assertTrue(!closed());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(closed());
    }
}
