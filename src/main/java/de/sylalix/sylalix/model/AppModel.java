package de.sylalix.sylalix.model;

import de.sylalix.sylalix.helper.DataUtils;
import de.sylalix.sylalix.helper.Selector;
import de.sylalix.sylalix.model.datasource.ApiSource;
import de.sylalix.sylalix.model.datasource.ApiSourceDelegate;
import de.sylalix.sylalix.model.datasource.DbSource;
import de.sylalix.sylalix.model.datasource.DbSourceDelegate;
import de.sylalix.sylalix.model.datasource.FileSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Base model for a dataSource independent data access.
 * dataSource types are None, Api, Db, File
 *
 * Any model (Collection, etc.) inherits from this base class which manages the data finding.
 * The AppModel find() is the core piece for all subsequent find functions.
 *
 * Models override the hooks (beforeFind, afterFind, beforeSave, ...)
 * to implement model-specific behavior.
 */
public class AppModel implements AppModelDelegate, ApiSourceDelegate, DbSourceDelegate {

    /**
     * Where a model reads from and writes to. None and null both mean there is no cache.
     */
    public static enum DataSource { None, Api, Db, File }

    public AppModelDelegate delegate;
    public String name = null; // eg. Collection, ...
    public String useApi = null; // eg. /collections.json, ...
    public String useTable = null; // eg. collections, ...
    public String useFile = null;
    public DataSource dataSource = DataSource.Api;
    /**
     * null means no cache, like None: findFromApi takes the cache path only for a cache source,
     * and findInCache returns null for both.
     */
    public DataSource dataSourceCache = null;
    public boolean cacheIsPrimary = false;
    /**
     * 0 turns off the expiry check in find and the cache callbacks in findFromApi.
     */
    public int cacheExpiresAfter = 0; // days
    public int page = 1;

    /**
     * @param delegate handling the data of a find
     */
    public void setDelegate(AppModelDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * without options JSONObject
     * @param type quantity types like first, all
     */
    public void find(String type) {
        find(type, null);
    }

    /**
     * general find method. use this to get all data from model
     * call the delegate with the result ( JSONObject results, JSONOBject options )
     * the request built by find() is returned with handleDataResults(...)
     *
     * @param type quantity types like first, all
     * @param options should contain params like conditions, fields, ...
     */
    public void find(String type, JSONObject options) {

        options = DataUtils.clone(options);

        // manage request for delegate
        JSONObject request = new JSONObject();
        try {
            request.put("model", this.name);
            request.put("type", type != null ? type : "all");
            // Cached, Db and File results are delivered with this request as the delegate's
            // options.
            request.put("query", options != null ? options  : new JSONObject()); // the params for the query
        } catch (JSONException ignored) {}


        // different search sources
        JSONObject apiData, dbData, fileData;

        // when cacheIsPrimary: pre-populate results with cached data, then check for new data and update
        if (dataSource == DataSource.Api && useApi != null) {
            // The delegate first gets the cached data. If the cache has expired, it gets a second
            // handleDataResults later, once the API answers.
            if (cacheIsPrimary == true) {

                // query the cache and return the data immediately
                apiData = findInCache(type, options);
                if (apiData != null) {
                    delegateDataResults(apiData, request);
                }

                // call api if cache has expired
                if (cacheExpiresAfter > 0 && isExpiredData(apiData)) {
                    // With a cache configured, the answer goes through cacheWriteDataResults,
                    // which refreshes the cache before delivering.
                    findFromApi(type, options);
                    Timber.i("updating db for " + this.name);
                }
            } else {
                // fresh data from api, no data from cache
                findFromApi(type, options);
            }
        }
        // dataSource holds one value, so at most one of these branches runs. The Db and File
        // results are delivered synchronously.
        if (dataSource == DataSource.Db && useTable != null) {
            dbData = findFromDb(type, options);
            delegateDataResults(dbData, request);
        }
        if (dataSource == DataSource.File && useFile != null) {
            fileData = findFromFile(type, options);
            delegateDataResults(fileData, request);
        }
    }

    /**
     * save entry to its source
     *
     * @param data the data to save
     * @param options simple flags
     */
    public void save(final JSONObject data, final JSONObject options) {
        JSONObject saveData = DataUtils.clone(options);

        if (dataSource == DataSource.Api && useApi != null) {
            saveToApi(data, saveData);
        }
        if (dataSource == DataSource.Db && useTable != null) {
            saveToDb(data, saveData);
        }
        if (dataSource == DataSource.File && useFile != null) {
            saveToFile(data, saveData);
        }
    }

    /**
     * deletes entries from the db table and the file, if used
     *
     * @param options data to delete: can have conditions
     */
    public void delete(final JSONObject options) {
        // Deletes from every local store the model names, whatever dataSource is. The API is never
        // called. The file branch runs only with options whose "conditions" hold "key".
        JSONObject deleteData = DataUtils.clone(options);

        if (useTable != null) {
            DbSource db = new DbSource();
            db.model = this.name;
            db.useTable = this.useTable;
            db.delegate = this;
            db.page = this.page;

            db.delete(deleteData);
        }
        if (useFile != null && deleteData.optJSONObject("conditions") != null) {
            FileSource file = new FileSource();
            file.model = this.name;
            file.useFile = this.useFile;
            file.deleteDataForKey(deleteData.optJSONObject("conditions").optString("key"));
        }
    }

    public void findFromApi(String type, final JSONObject options) {

        ApiSource api = new ApiSource();
        api.model = this.name;
        api.apiPath = this.useApi;
        api.delegate = this;
        api.page = this.page;

        // using the cache expects "cacheWriteDataResults" instead of "delegateDataResults"
        if (dataSourceCache != null && dataSourceCache != DataSource.None && cacheExpiresAfter > 0) {
            api.onSuccessAction = new Selector(this, "cacheWriteDataResults", JSONObject.class, JSONObject.class);
            api.onErrorAction = new Selector(this, "cacheReadDataOnError", Throwable.class, JSONObject.class);
        } else {
            api.onSuccessAction = new Selector(this, "delegateDataResults", JSONObject.class, JSONObject.class);
            api.onErrorAction = new Selector(this, "delegateDataError", Throwable.class, JSONObject.class);
        }

        api.find(type, options);
    }

    /**
     * read method using the dbSource
     * @param type all, first, ...
     * @param options query parameters ( conditions, order, ... )
     */
    public JSONObject findFromDb(String type, JSONObject options) {

        DbSource db = new DbSource();
        db.model = this.name;
        db.useTable = this.useTable;
        db.delegate = this;
        db.page = this.page;

        db.onSuccessAction = null;
        db.onErrorAction = new Selector(this, "delegateDataError", Throwable.class, JSONObject.class);

        db.returnData = true; // tell the delegate to return data directly

        return db.find(type, options);
    }

    public JSONObject findFromFile(String type, JSONObject options) {

        FileSource file = new FileSource();
        file.model = name;
        file.useFile = useFile;

        JSONObject fileData = new JSONObject();
        // A non-empty "key" returns only that entry, wrapped under the model name. Otherwise the
        // whole file is returned.
        if (options != null && !options.optString("key", "").equals("")) {
            Object data = file.getDataForKey(options.optString("key", ""));
            try {
                fileData.put(name, data);
            } catch (JSONException ignored) {}
        } else {
            fileData = file.readFileData();
        }

        return fileData;
    }

    public void saveToApi(JSONObject data, JSONObject options) {
        JSONObject updatedData = this.beforeSave(data);

        if (useApi != null) {
            ApiSource api = new ApiSource();
            api.model = name;
            api.apiPath = useApi;
            api.setDelegate(this);
            api.page = this.page;

            // Only the object stored under the model name is sent.
            api.save(updatedData.optJSONObject(name), options);
        }
    }

    public void saveToDb(final JSONObject data, final JSONObject options) {
        final JSONObject saveData = DataUtils.clone(options);

        // beforeSave runs on the caller's thread. The write itself runs on a new thread, so this
        // returns before any row is stored, and errors reach the delegate from that thread.
        final JSONObject updatedData = beforeSave(data);
        Timber.i("saveToDb() saveData (" + name + "): " + updatedData.optJSONArray(name));

        // don't do anything on success but do something on failure
        if (useTable != null) {

            final DbSource db = new DbSource();

            db.model = name;
            db.useTable = useTable;
            db.setDelegate(this);
            db.page = this.page;

            db.onSuccessAction = null;
            db.onErrorAction = new Selector(this, "delegateDataError", Throwable.class, JSONObject.class);

            // use a new Thread to asynchronously save the data to the db
            Thread saveThread;
            saveThread = new Thread( new Runnable() {
                public void run() {
                    db.save(updatedData.optJSONArray(name), saveData );
                }
            });
            saveThread.start();
        }
    }

    public void saveToFile(JSONObject data, JSONObject options) {
        JSONObject updatedData = this.beforeSave(data);

        if (useFile != null) {

            FileSource file = new FileSource();
            file.model = this.name;
            file.useFile = this.useFile;

            // Expects the object under the model name to hold "key" and "value".
            file.setDataForKey(updatedData.optJSONObject(name).optString("key"), updatedData.optJSONObject(name).opt("value"));
        }
    }

    /**
     * called on api success to write the results to the cache before passing them on
     * @param results the data || null
     * @param options contains all options needed to restore the old arguments
     */
    public void cacheWriteDataResults(JSONObject results, JSONObject options) {
        options = DataUtils.clone(options);

        // let the model cache the results if it implements "cacheDataResults"
        if (dataSourceCache != DataSource.None) {
            // Looked up by name and parameter types. A model without a matching method caches
            // nothing and raises no error.
            Selector cacheSelector = new Selector(this, "cacheDataResults", JSONObject.class, JSONObject.class);
            if (cacheSelector.exists()) {
                cacheSelector.invoke(results, options);
            }
        }

        delegateDataResults(results, options);
    }

    /**
     * read data from cache when the api request failed
     *
     * @param error the api error
     * @param options the request with type and query
     */
    public void cacheReadDataOnError(Throwable error, JSONObject options) {
        options = DataUtils.clone(options);

        // pass the original query to fetch data from the cache source
        JSONObject data = this.findInCache(options.optString("type"), options.optJSONObject("query"));
        delegateDataResults(data, options);
    }

    /**
     * returns data for findInCache using the defined cache datasource
     * @param type type of query ( all, first, ... )
     * @param options options for the query
     * @return the fetched data
     */
    public JSONObject findInCache(String type, JSONObject options) {
        // Returns null when the cache source is None, null or Api.
        if (dataSourceCache != DataSource.None) {
            if (dataSourceCache == DataSource.Db) {
                Timber.i("Using cached data for model " + name + " from db.");
                return this.findFromDb(type, options);
            } else if (dataSourceCache == DataSource.File) {
                Timber.i("Using cached data for model " + name + " from file.");
                return this.findFromFile(type, options);
            }
        }
        return null;
    }

    /**
     * evaluate the expiration by the created date of the data
     *
     * @param data the data from find()
     * @return bool true || false
     */

    public boolean isExpiredData(JSONObject data) {
        // Worked example with cacheExpiresAfter 3: data created 2 days ago expires one day from
        // now, so expireSeconds is -86400. That is not expired, and the log says 1440 minutes.
        int expireSeconds = 0;
        // No result, or one without the model's key, counts as expired.
        if (data == null || data.has(name) == false) {
            return true;
        }

        // we will ONLY check for the created property in the data here
        JSONArray dataArray = data.optJSONArray(name);
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject itemData = dataArray.optJSONObject(i);
            // Once an item is found expired, later items are skipped. Otherwise each parsed item
            // overwrites the value, so the last one decides.
            if (expireSeconds > 0) continue;
            if (itemData.has("created") == false) continue;

            // eval data
            try {
                // "created" is parsed in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dataDate = sdf.parse(itemData.optString("created"));
                // The day count is multiplied in long milliseconds, so it cannot overflow.
                Date expirationDate = new Date(dataDate.getTime() + cacheExpiresAfter * 1000L * 60 * 60 * 24);
                Date currentDate = new Date();
                // Positive means past expiry by this many seconds. Zero counts as expired, which
                // also covers no "created" at all or a final parse error.
                expireSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime() - expirationDate.getTime());
            } catch (ParseException e) {
                Timber.i("isExpiredData error: " + e);
                expireSeconds = 0;
            }
        }

        if (expireSeconds >= 0) {
            Timber.i("data for " + this.name + " expired.");
            return true;
        }
        Timber.i("next db update for " + this.name + " in " + (-expireSeconds / 60) + " minutes.");
        return false;
    }

    public void clearCache(JSONObject options) {
        delete(options);
    }

    /**
     * Only this path runs afterFind. The four handle*Data* callbacks below pass results on
     * unchanged.
     */
    public void delegateDataResults(JSONObject results, JSONObject options) {
        JSONObject resultsToReturn;

        resultsToReturn = this.afterFind(results);
        // delegate must be set before any find, because it is used without a null check.
        this.delegate.handleDataResults(resultsToReturn, options);
    }

    public void delegateDataError(Throwable error, JSONObject options) {
        this.delegate.handleDataError(error, options);
    }

    @Override
    public void handleDbDataResults(JSONObject results, JSONObject options) {
        this.delegate.handleDataResults( results, options );
    }

    @Override
    public void handleDbDataError(Throwable error, JSONObject options) {
        this.delegate.handleDataError( error, options );
    }

    @Override
    public void handleApiDataResults( JSONObject results, JSONObject options ) {
        this.delegate.handleDataResults( results, options );
    }

    @Override
    public void handleApiDataError( Throwable error, JSONObject options ) {
        this.delegate.handleDataError( error, options );
    }

    /*
     * AppModelDelegate
     */
    public void handleDataResults(JSONObject results, JSONObject options) {
        Timber.i("handle data results in AppModel");
    }
    public void handleDataError(Throwable error, JSONObject options) {
        Timber.i("handle data error in AppModel");
    }

    /**
     * Hooks return their input unchanged. Subclasses override them.
     */
    public JSONObject beforeFind(JSONObject options) {
        return options;
    }
    public JSONObject beforeSave(JSONObject options) {
        return options;
    }
    public JSONObject afterFind(JSONObject options) {
        return options;
    }

}
