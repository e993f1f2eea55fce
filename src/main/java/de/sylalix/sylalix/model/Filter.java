package de.sylalix.sylalix.model;

import android.util.Log;

import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.DbSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter list of one FilterType. Suggest and search filters share the filters table and are told
 * apart by a type column.
 */
public class Filter extends AppModel implements AppModelDelegate {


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


    public void find(String type) {
        JSONObject options = new JSONObject();

        try {
            // Enum name in lower case, "suggest" or "search", matching the type value in useApi.
            options.put("conditions", "type = '" + _type.toString().toLowerCase() + "'");
        } catch (JSONException e) {
            Log.e("JSONException", "Filter::find()");
        }

        find(type, options);

    }


    /**
     * Always reads all rows on page 1, whatever type is passed.
     */
    public JSONObject findFromDb(String type, JSONObject options) {
        DbSource dataSource = new DbSource();

        dataSource.model = name;
        dataSource.useTable = useTable;
        dataSource.delegate = this;
        dataSource.page = 1;

        dataSource.onSuccessAction = null;
        dataSource.onErrorAction = new Selector(this, "delegateDataError", JSONObject.class, JSONObject.class);

        dataSource.returnData = true;

        JSONObject responseObject = dataSource.find("all", options);

        if(responseObject.has(name)) {
            dataSource.model = _filterConflict.name;
            dataSource.useTable = _filterConflict.useTable;

            dataSource.find("all", options);
        }

        return responseObject;
    }


    /**
     * The type condition scopes clearing and saving, so refreshing suggest filters leaves search
     * filters in place and the other way round. Conflicts are stored from the same response.
     */
    public void cacheDataResults(JSONObject data, JSONObject options) {
        JSONObject queryOptions = new JSONObject();
        try {
            queryOptions.put("conditions", "type = '" + _type.toString().toLowerCase() + "'");
        } catch (JSONException e) {}

        clearCache(queryOptions);
        saveToDb(data, queryOptions);

        _filterConflict.clearCache(queryOptions);
        _filterConflict.saveToDb(data, queryOptions);
    }

}
