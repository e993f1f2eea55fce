/*
 * Stores filter conflicts in the filterconflicts table, one row per conflicting pair, tagged with
 * the filter kind. Filter reads these rows back and regroups them per filter.
 */
package de.sylalix.sylalix.model;

import android.util.Log;

import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filterconflict extends AppModel {

    private Filter.FilterType _type;


    public Filterconflict(Filter.FilterType type) {
        _type = type;

        name = "Filterconflict";
        useTable = "filterconflicts";

        dataSource = AppModel.DataSource.Db;
    }


    /**
     * Flattens each filter's conflicts array into rows. For example, filter 4 of kind Suggest with
     * conflicts ["7","9"] gives (4,7,suggest) and (4,9,suggest). Nothing is saved when Filter is
     * missing or empty, and the options, such as Filter's type condition, are passed on to the
     * data source's save.
     */
    public void save(JSONObject data, JSONObject options) {
        if(data.has("Filter") && data.optJSONArray("Filter").length() > 0) {
            JSONArray filterconflicts = new JSONArray();

            JSONArray filters = data.optJSONArray("Filter");
            for(int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.optJSONObject(i);

                JSONArray conflicts = filter.optJSONArray("conflicts");
                if(conflicts.length() > 0) {
                    for(int j = 0; j < conflicts.length(); j++) {
                        String filterId     = filter.optString("id");
                        String conflictId   = conflicts.optString(j);

                        try {
                            JSONObject filterconflict = new JSONObject();
                            filterconflict.put("filter_id", filterId);
                            filterconflict.put("filterconflict_id", conflictId);
                            filterconflict.put("type", _type.toString().toLowerCase());

                            filterconflicts.put(filterconflict);
                        } catch (JSONException e) {
                            Log.e("JSONException", "Filterconflict::save()");
                        }
                    }
                }
            }

            DbSource dataSource = new DbSource();

            dataSource.model = name;
            dataSource.useTable = useTable;

            dataSource.save(filterconflicts, options);
        }
    }

}
