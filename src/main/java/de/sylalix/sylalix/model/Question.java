/*
 * Questions read from the local questions table and regrouped by category after each find.
 */
package de.sylalix.sylalix.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question extends AppModel {


    public Question() {
        name = "Question";
        useTable = "questions";
        dataSource = AppModel.DataSource.Db;
    }

    /**
     * Returns a new object that maps each category to its question texts in row order, dropping
     * the other keys of data. For example, rows (mood, A), (taste, B), (mood, C) give {mood:[A,C],
     * taste:[B]}.
     */
    public JSONObject afterFind(JSONObject data) {
        JSONObject categorizedQuestions = new JSONObject();

        if(data.has("Question")) {
            for(int i = 0; i < data.optJSONArray("Question").length(); i++) {
                JSONObject questionObj = data.optJSONArray("Question").optJSONObject(i);

                String category     = questionObj.optString("category");
                JSONArray questions = new JSONArray();

                if(!categorizedQuestions.has(category)) {
                    questions.put(questionObj.optString("question"));
                } else {
                    // The stored array is appended to in place, so putting it back under the same
                    // key changes nothing.
                    questions = categorizedQuestions.optJSONArray(category);
                    questions.put(questionObj.optString("question"));
                }

                try {
                    categorizedQuestions.put(category, questions);
                } catch (JSONException e) {}
            }
        }
        return categorizedQuestions;
    }

}
