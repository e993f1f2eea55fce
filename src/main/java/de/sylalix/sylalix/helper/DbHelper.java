package de.sylalix.sylalix.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.sylalix.sylalix.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * The database file comes from a bundled raw resource. onCreate only flags the new, empty file,
 * and the constructor then overwrites it with the template.
 */
public class DbHelper extends SQLiteOpenHelper
{
    private static DbHelper _instance;
    private static Context _context;
    /**
     * Built when the class loads, so App.getFilesPath() must already work by then.
     */
    private static String _databasePath = App.getFilesPath() + "/databases/";
    private static String _databaseName;
    private static String _databaseResource;
    private static int _databaseVersion;

    private static boolean _invalidDatabaseFile = false;

    public static SQLiteDatabase db;

    /**
     * Return a single instance of database helper
     * @param context Context
     * @param databaseName File name of the database
     * @param databaseResource Resource name of the bundled database template
     * @param databaseVersion Database version
     * @return Shared database helper
     */
    public static DbHelper getInstance (Context context, String databaseName, String databaseResource, int databaseVersion)
    {
        // Only the first call's arguments take effect. Later calls with another name or version
        // still get the first instance, unless the template copy failed: then a new one copies again.
        if (_instance == null || _invalidDatabaseFile)
        {
            _instance = new DbHelper(context.getApplicationContext(), databaseName, databaseResource, databaseVersion);
        }
        return _instance;
    }

    /**
     * Constructor of DB handler; pass constant db version
     * @param context Context
     */
    public DbHelper (Context context, String databaseName, String databaseResource, int databaseVersion)
    {
        super(context, _databasePath + databaseName, null, databaseVersion);
        SQLiteDatabase database = null;
        _context = context;
        _databaseName = databaseName;
        _databaseResource = databaseResource;
        _databaseVersion = databaseVersion;

        try
        {
            // Opening runs onCreate if the file does not exist yet. The database is closed before
            // the copy overwrites the file.
            database = getReadableDatabase ();
            if(database != null)
                database.close();
            if (_invalidDatabaseFile)
            {
                copyDatabase();
            }
        }
        catch (SQLiteException e)
        {
            // database doesn't exist yet or need to be updated
            if (database != null && database.isOpen())
                database.close();
        }
        finally
        {
            if (database != null && database.isOpen())
                database.close();
        }
    }

    @Override
    public void onCreate (SQLiteDatabase database)
    {
        // Mark the database file to be replaced by the bundled template
        Timber.i("Creating database.");
        // No tables are created here. The flag makes the constructor replace this empty file with
        // the template.
        _invalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Upgrades only log; no schema or data changes.
        Timber.i("Updating database from version " + oldVersion + " to " + newVersion +".");
    }


    private void copyDatabase ()
    {
        Timber.i("Database does not exist. Copy to user directory.");

        // With a null type the name must include it, e.g. "raw/name". The method returns 0 when
        // nothing matches.
        int databaseTemplateResource = _context.getResources().getIdentifier(_databaseResource, null, _context.getPackageName());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = _context.getResources().openRawResource(databaseTemplateResource);
            outputStream = new FileOutputStream(_databasePath + _databaseName);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, length);
        } catch (IOException ioException)
        {
            // copy failed: the empty file goes and the flag stays, so the copy runs again
            SQLiteDatabase.deleteDatabase(new File(_databasePath + _databaseName));
            return;
        }
        finally
        {
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException e) { /* ignore */ }
            if (outputStream != null)
                try { outputStream.close(); } catch (IOException exception) { /* ignore */ }
        }
        // Cleared only once the copy succeeded.
        _invalidDatabaseFile = false;
    }
}
