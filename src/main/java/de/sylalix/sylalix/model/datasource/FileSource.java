/*
 * Keeps a JSON object per file in a json folder under the app's files path and offers key-based
 * get, set and delete on it. Each accessor reads the whole file with readFileData(), changes one
 * key and writes it all back with saveFileData(), with no caching between calls. useFile picks the
 * file; when it is null, defaults.json is used. A model file missing from the folder is read from
 * the raw resource of the same base name, while writes always go to the folder, so after the first
 * save the folder copy is the one read.
 */
package de.sylalix.sylalix.model.datasource;

import android.util.Log;

import com.google.common.io.Files;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.helper.RawHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FileSource {

    /**
     * Static and shared; the constructor creates the last folder of this path if it is missing.
     */
    private static String _filePath = App.getFilesPath()+"/json/";
    public String useFile = null;
    public String model;

    public FileSource() {

        File filePath = new File(_filePath);
        if(!filePath.exists()) {
            filePath.mkdir();
        }

    }

    public JSONObject readFileData() {
        JSONObject data = null;

        // defaults.json is read only from the folder, with no resource fallback; any read or parse
        // error yields an empty object.
        if (this.useFile == null) { // read default data file - containing values for every model

            File jsonFile = new File(_filePath+"defaults.json");

            try {
                data = new JSONObject(Files.toString(jsonFile, Charset.forName("UTF-8")));
            } catch (IOException e) {
            } catch (JSONException e) {
            }

        } else { // read data file for given model

            // read file for model from app directories
            File jsonFile = new File(_filePath+this.useFile);
            if (!jsonFile.exists() || jsonFile.isDirectory()) {

                //read model file from resources if not accessible from app directories
                int resource = RawHelper.getResourceForName(Files.getNameWithoutExtension(this.useFile), "raw");

                // The resource is found by base name, e.g. items.json maps to raw resource items;
                // 0 means no such resource.
                if (resource != 0) {
                    Timber.i("Reading file from " + App.getAppContext().getString(resource));

                    try {
                        data = new JSONObject(RawHelper.readTextFile(App.getAppContext(), resource));
                    } catch (JSONException e) {
                        Log.i("FileSource", "ParseException when reading "+this.useFile+" from resources directory");
                    }

                } else {
                    Timber.i("Error when reading "+this.useFile+" from resources directory (file does not exists?)");
                }

            } else {

                Log.i("FileSource", "Reading file from " + _filePath + this.useFile);

                try {
                    Timber.i("data: "+Files.toString(jsonFile, Charset.forName("UTF-8")));
                    data = new JSONObject(Files.toString(jsonFile, Charset.forName("UTF-8")));
                } catch (IOException e) {
                    Timber.e("IOException when reading "+this.useFile+" from user directory");
                } catch (JSONException e) {
                    Timber.e("JSONException when reading "+this.useFile+" from user directory");
                }

            }

        }

        // Never returns null, so callers can use the result directly.
        return data == null ? new JSONObject() : data;
    }

    public boolean saveFileData(JSONObject data) {

        String fileToUse = this.useFile;
        if (fileToUse == null) {
            fileToUse = "defaults.json";
        }

        File jsonFile = new File(_filePath+fileToUse);
        if (!jsonFile.exists()) {
            try {
                jsonFile.createNewFile();
            } catch (IOException e) {
                Timber.i("Could not create file "+_filePath+fileToUse);
            }
        }

        boolean status = false;
        // The file is overwritten with the whole object; true is returned only if the write
        // completed.
        try (FileWriter file = new FileWriter(_filePath+fileToUse)) {
            file.write(data.toString());
            status = true;
        } catch (IOException e) {
            Timber.i("Could not store data in "+_filePath+fileToUse);
        }

        return status;
    }

    public boolean setDataForKey(String key, Object value) {
        JSONObject data = this.readFileData();
        try {
            // putOpt ignores a null key or value, so setting null leaves the stored key as it was.
            data.putOpt(key, value);
        } catch (JSONException e) {
        }

        return this.saveFileData(data);
    }

    public Object getDataForKey(String key) {
        JSONObject data = this.readFileData();
        return data.opt(key);
    }

    /**
     * Removing an absent key still rewrites the file; the result is saveFileData's status.
     */
    public boolean deleteDataForKey(String key) {
        JSONObject data = this.readFileData();
        data.remove(key);
        return this.saveFileData(data);
    }
}
