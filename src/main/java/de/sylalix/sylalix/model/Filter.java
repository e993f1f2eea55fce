/*
 * Loads filter definitions of one kind, suggest or search, from the filters API and caches them in
 * the filters table. Conflicting-filter pairs are kept in a separate filterconflicts table. The
 * kind chosen at construction picks the API URL and becomes a type condition in find(type) and in
 * each cache clear, so both kinds share the tables without clearing each other's rows. A database
 * read joins the conflict rows back onto each filter as a conflicts array, and caching splits that
 * array back out through Filterconflict.
 */
package de.sylalix.sylalix.model;

import android.util.Log;

import de.sylalix.sylalix.helper.DataUtils;
import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter extends AppModel implements AppModelDelegate {


    /**
     * The lowercased constant names, suggest and search, are the values written to and matched
     * against the type column.
     */
    public enum FilterType {Suggest, Search};


    private FilterType _type;

    private Filterconflict _filterConflict;


    public Filter(FilterType type) {
        _type = type;

        name             = "Filter";
        useTable         = "filters";

        if(_type == FilterType.Suggest) {
            useApi       = "/filters.json?type=suggest";
        }
        else if(_type == FilterType.Search) {
            useApi       = "/filters.json?type=search";
        }
        dataSource       = AppModel.DataSource.Api;

        dataSourceCache  = AppModel.DataSource.Db;
        cacheIsPrimary   = true;
        cacheExpiresAfter = 7;

        _filterConflict = new Filterconflict(_type);
    }


    /**
     * Wraps find with a condition for this filter kind; for example, Search gives type = 'search'.
     */
    public void find(String type) {
        JSONObject options = new JSONObject();

        try {
            options.put("conditions", "type = '" + _type.toString().toLowerCase() + "'");
        } catch (JSONException e) {
            Log.e("JSONException", "Filter::find()");
        }

        find(type, options);

    }


    public JSONObject findFromDb(String type, JSONObject options) {
        DbSource dataSource = new DbSource();

        dataSource.model = name;
        dataSource.useTable = useTable;
        dataSource.delegate = this;
        dataSource.page = 1;

        dataSource.onSuccessAction = null;
        dataSource.onErrorAction = new Selector(this, "delegateDataError", JSONObject.class, JSONObject.class);

        dataSource.returnData = true;

        // find fills the defaults (table etc.) into its options, so the conflicts get a copy.
        JSONObject conflictOptions = DataUtils.clone(options);
        JSONObject responseObject = dataSource.find("all", options);

        // Conflicts are looked up only when filters were found. Because the conflict query uses
        // the same conditions, such as the type condition, it returns only conflict rows of this
        // kind.
        if(responseObject.has(name)) {
            dataSource.model = _filterConflict.name;
            dataSource.useTable = _filterConflict.useTable;

            // Each filter gets its conflicting filter ids as a "conflicts" array, as the API sends.
            JSONArray conflicts = dataSource.find("all", conflictOptions).optJSONArray(_filterConflict.name);
            JSONArray filters = responseObject.optJSONArray(name);
            // For each filter, every conflict row whose filter_id equals the filter's id adds its
            // filterconflict_id, and the ids are compared as strings. For example, rows (4,7) and
            // (4,9) give filter 4 the conflicts ["7","9"], and a filter with no rows gets an empty
            // array.
            for(int i = 0; i < filters.length(); i++) {
                JSONArray filterConflicts = new JSONArray();
                for(int j = 0; j < conflicts.length(); j++) {
                    if(conflicts.optJSONObject(j).optString("filter_id").equals(filters.optJSONObject(i).optString("id"))) {
                        filterConflicts.put(conflicts.optJSONObject(j).optString("filterconflict_id"));
                    }
                }
                try {
                    filters.optJSONObject(i).put("conflicts", filterConflicts);
                } catch (JSONException e) {}
            }
        }

        return responseObject;
    }


    /**
     * Replaces only this kind's rows in both tables with the new payload; Filterconflict.save
     * reads the conflicts arrays from the same data.
     */
    public void cacheDataResults(JSONObject data, JSONObject options) {
        JSONObject queryOptions = new JSONObject();
        try {
            queryOptions.put("conditions", "type = '" + _type.toString().toLowerCase() + "'");
        } catch (JSONException e) {}

        clearCache(queryOptions);
        saveToDb(data, queryOptions);

        _filterConflict.clearCache(queryOptions);
        _filterConflict.save(data, queryOptions);
    }

}
