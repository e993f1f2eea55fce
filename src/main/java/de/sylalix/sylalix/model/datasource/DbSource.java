/*
 * Reads and writes rows of a local SQLite database for one model, with table, conditions, order
 * and limit given as SQL fragments in JSON options. Each operation merges caller options with
 * defaults through DataUtils.mergeDefaults, builds SQL or ContentValues, and runs it on a writable
 * database fetched from DbHelper on every call. find() goes through selectQuery(), which puts the
 * rows in a JSON array under the model's key, and either returns them or hands them to the
 * delegate depending on returnData. save() upserts JSON objects after looking up the table's
 * columns and primary keys.
 */
package de.sylalix.sylalix.model.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.helper.DataUtils;
import de.sylalix.sylalix.helper.DbHelper;
import de.sylalix.sylalix.helper.Selector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DbSource implements DbSourceDelegate {

    /**
     * Static, so every instance shares the database name, raw resource and version, which each
     * constructor rewrites.
     */
    private static String _databaseName;
    private static String _databaseResource;
    private static int _databaseVersion;
    public DbSourceDelegate delegate;
    public String model;
    public String useTable;
    public Selector onSuccessAction;
    public Selector onErrorAction;
    public int page;
    /**
     * When false, the default, find() passes results to the delegate and returns null instead of
     * returning them.
     */
    public boolean returnData;

    public DbSource() {
        this._databaseName = App.getAppContext().getString(R.string.app_db_database);
        this._databaseVersion = 1;
        this._databaseResource = App.getAppContext().getString(R.string.app_db_database_raw);
        this.delegate = this; // point delegate to self
        this.page = 1;
    }

    /**
     * Each call asks DbHelper for the database by name, raw resource and version 1 and opens it
     * writable.
     */
    public SQLiteDatabase getDb() {
        return DbHelper.getInstance(App.getAppContext(), this._databaseName, this._databaseResource, this._databaseVersion).getWritableDatabase();
    }

    public void setDelegate(DbSourceDelegate anotherObject) {
        this.delegate = anotherObject;
    }

    public void setOnSuccessAction(Selector selector) {
        this.onSuccessAction = selector;
    }

    public void setOnErrorAction(Selector selector) {
        this.onErrorAction = selector;
    }

    public void resetOnSuccessAction() {
        this.onSuccessAction = new Selector(this.delegate, "handleDbDataResults", JSONObject.class, JSONObject.class);
    }

    public void resetOnErrorAction() {
        this.onErrorAction = new Selector(this.delegate, "handleDbDataError", Throwable.class, JSONObject.class);
    }

    public JSONObject find(String type) {
        return this.find(type, null);
    }

    /**
     * Selects rows from useTable or the options' table; conditions, order and fields default to 1,
     * 1 and *, and limit to empty, so a bare call returns every row.
     */
    public JSONObject find(String type, JSONObject options) {
        if (options == null) {
            options = new JSONObject();
        }

        JSONObject defaults = new JSONObject();
        try {
            defaults.put("conditions", "1");
            defaults.put("fields", "*");
            defaults.put("table", this.useTable);
            defaults.put("order", "1");
            defaults.put("limit", "");
        } catch (JSONException e) {
        }
        JSONObject optionsMerged = new JSONObject();

        try {
            optionsMerged = DataUtils.mergeDefaults(options, defaults);
        } catch (JSONException e) {
        }

        // A first lookup replaces any limit with LIMIT 1, since limit is appended to the SQL as
        // written.
        if ("first".equals(type)) {
            try {
                optionsMerged.put("limit", "LIMIT 1");
            } catch (JSONException e) {
            }
        }

        // Rows come back under the model's name, e.g. model Item gives {"Item":[{"id":"1",...}]}.
        JSONObject data = this.selectQuery(optionsMerged, this.model);

        if (this.returnData) {
            return data;
        } else {
            this.delegate.handleDbDataResults(data, optionsMerged);
            return null;
        }
    }

    /**
     * Wraps one object in an array so both overloads share the upsert path.
     */
    public void save(JSONObject data, JSONObject options) {
        JSONArray dataArray = new JSONArray();
        dataArray.put(data);

        this.save(dataArray, options);
    }

    /**
     * Upserts each object: writes only keys that match table columns, inserts when no row has the
     * same primary key values, and otherwise updates if updateOnDuplicate is true.
     */
    public void save(JSONArray data, JSONObject options) {

        if (data == null) {
            return;
        }

        // do defaults
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("table", this.useTable);
            defaults.put("fields", new JSONArray());
            defaults.put("values", new JSONArray());
            defaults.put("updateOnDuplicate", true);
        } catch (JSONException e) {
        }

        for (int index = 0; index < data.length(); index++) {
            JSONObject object = data.optJSONObject(index);

            // get info about the table written to: options' "table", else useTable
            String myQuery = "PRAGMA table_info(" + (options != null ? options.optString("table", this.useTable) : this.useTable) + ");";
            Cursor cursor = this.getDb().rawQuery(myQuery, null);
            cursor.moveToFirst();

            ContentValues cv = new ContentValues();
            List<String> primaryKeys = new ArrayList<String>();
            List<String> primaryKeyValues = new ArrayList<String>();
            List<String> primaryKeyArgs = new ArrayList<String>();
            for (int i = 0; i < cursor.getCount(); i++) {
                int columnIndex = cursor.getColumnIndex("name");
                String columnName = cursor.getString(columnIndex);
                if (object.has(columnName)) {
                    // Values are stored as strings via optString; object keys with no matching
                    // column are ignored.
                    cv.put(columnName, object.optString(columnName));
                    // is primary key?
                    if (cursor.getInt(cursor.getColumnIndex("pk")) > 0) {
                        primaryKeys.add(cursor.getString(columnIndex));
                        // Each key column adds a clause like (id = ?) and its value as the bound
                        // argument, joined with AND below for composite keys.
                        primaryKeyValues.add("(" + cursor.getString(columnIndex) + " = ?)");
                        primaryKeyArgs.add(object.optString(columnName));
                    }
                } else if (columnName.equals("created")) { // if no date assigned, use NOW
                    // A created column missing from the object gets the current local time,
                    // formatted as yyyy-MM-dd HH:mm:ss.
                    cv.put(columnName, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                }

                cursor.moveToNext();
            }
            cursor.close();

            // An object sharing no column with the table is skipped, so no empty insert is
            // attempted.
            if (cv.size() == 0) {
                Timber.i("Nothing to save");
                continue;
            }

            // merge defaults
            JSONObject optionsMerged = new JSONObject();
            try {
                optionsMerged = DataUtils.mergeDefaults(options, defaults);
            } catch (JSONException e) {
            }

            String[] primaryKeyArgArray = primaryKeyArgs.toArray(new String[0]);

            // is primary key? (= must not insert! perform UPDATE!) (may be an INSERT if no primary keys set up)
            int isAlreadySaved = 0;
            // Without a primary key among the given values the count stays 0 and the object is
            // inserted.
            if (primaryKeys.size() > 0) {
                // e.g. {"id":"5","name":"x"} with key column id runs SELECT COUNT(*) FROM the
                // table WHERE (id = ?) bound to 5.
                Cursor c = this.getDb().rawQuery("SELECT COUNT(*) FROM " + optionsMerged.optString("table") + " WHERE " + Joiner.on(" AND ").join(primaryKeyValues), primaryKeyArgArray);
                c.moveToFirst();
                isAlreadySaved = c.getInt(0);
                c.close();
            }

            //If record does not exist INSERT
            long rowsAffected;
            if (isAlreadySaved == 0) {
                rowsAffected = this.getDb().insert(optionsMerged.optString("table"), null, cv);
                Timber.i("save() inserted: " + rowsAffected);
            } else {
                //If it already exist in database UPDATE
                if (optionsMerged.optBoolean("updateOnDuplicate") && primaryKeys.size() > 0) {
                    // Runs only when updateOnDuplicate is true; when it is false an existing row
                    // is left unchanged.
                    Timber.i("save() updated: " + this.getDb().update(optionsMerged.optString("table"), cv, Joiner.on(" AND ").join(primaryKeyValues), primaryKeyArgArray));
                }
            }
        }
    }

    /**
     * Sets every key of data as a string column on all rows matching conditions, a raw SQL WHERE
     * fragment with no bound arguments; with the default 1, every row of the table is updated.
     */
    public void update(JSONObject data, JSONObject options) {
        if (options == null) {
            options = new JSONObject();
        }

        // do defaults
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("table", this.useTable);
            defaults.put("conditions", "1");
        } catch (JSONException e) {
        }

        // merge defaults
        JSONObject optionsMerged = new JSONObject();
        try {
            optionsMerged = DataUtils.mergeDefaults(options, defaults);
        } catch (JSONException e) {
        }

        ContentValues cv = new ContentValues();
        for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
            String key = iter.next();
            cv.put(key, data.optString(key));
        }

        this.getDb().update(optionsMerged.optString("table"), cv, optionsMerged.optString("conditions"), null);
    }

    /**
     * Deletes rows matching the conditions fragment; without conditions the default 1 deletes
     * every row of the table.
     */
    public void delete(JSONObject options) {

        if (options == null) {
            options = new JSONObject();
        }

        // do defaults
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("table", this.useTable);
            defaults.put("conditions", "1");
        } catch (JSONException e) {
        }

        // merge defaults
        JSONObject optionsMerged = new JSONObject();
        try {
            optionsMerged = DataUtils.mergeDefaults(options, defaults);
        } catch (JSONException e) {
        }

        this.getDb().delete(optionsMerged.optString("table"), optionsMerged.optString("conditions"), null);
    }

    /*
     Runs a SELECT built from the given options (defaults applied) and returns the rows under the given key
     */
    public JSONObject selectQuery(JSONObject options, String key) {

        //set defaults
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("fields", "*");
            defaults.put("table", this.useTable);
            defaults.put("conditions", "1");
            defaults.put("order", "1");
            defaults.put("limit", "");
        } catch (JSONException e) {
        }

        // merge defaults
        JSONObject optionsMerged = new JSONObject();
        try {
            optionsMerged = DataUtils.mergeDefaults(options, defaults);
        } catch (JSONException e) {
        }

        // Parts are joined as written, e.g. the defaults give SELECT * FROM items WHERE 1 ORDER BY
        // 1 followed by an empty limit, so each option must be valid SQL.
        String query = "SELECT " + optionsMerged.optString("fields")
                + " FROM " + optionsMerged.optString("table")
                + " WHERE " + optionsMerged.optString("conditions")
                + " ORDER BY " + optionsMerged.optString("order")
                + " " + optionsMerged.optString("limit");
        Cursor cursor = this.getDb().rawQuery(query, null);

        Timber.i("selectQuery() query: " + query);

        cursor.moveToFirst();

        JSONObject records = new JSONObject();
        JSONArray recordsArray = new JSONArray();

        // Every column is read with getString, so numbers come back as strings and an SQL NULL
        // leaves the key out.
        for (int i = 0; i < cursor.getCount(); i++) {
            JSONObject data = new JSONObject();
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                //Return the name of a specified zero-based column index.
                String columnName = cursor.getColumnName(j);
                try {
                    data.put(columnName, cursor.getString(j));
                } catch (JSONException e) {
                }
            }
            try {
                recordsArray.put(i, data);
            } catch (JSONException e) {
            }

            cursor.moveToNext();
        }
        cursor.close();

        try {
            records.put(key, recordsArray);
        } catch (JSONException e) {
        }

        return records;
    }

    /*
     Runs the given query
     */
    public void executeQuery(String query) {
        // execSQL runs a single statement and returns nothing, so it suits statements whose rows
        // are not needed.
        this.getDb().execSQL(query);
    }


    /**
     * Empty defaults: until setDelegate is called, find() results sent to the delegate are
     * dropped.
     */
    @Override
    public void handleDbDataResults(JSONObject data, JSONObject options) {

    }

    @Override
    public void handleDbDataError(Throwable error, JSONObject options) {

    }
}
