/*
 * JSON helpers that fill missing keys from defaults and copy an object by serialising and parsing
 * it.
 */
package de.sylalix.sylalix.helper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DataUtils
{
    public static JSONObject mergeDefaults (JSONObject objectData, JSONObject objectDefaults)
    throws JSONException
    {
        // Otherwise objectData itself is changed and returned; keys it already has keep their
        // values.
        if(objectData == null)
            objectData = new JSONObject();
        Iterator<String> dataKeys = objectDefaults.keys();
        while(dataKeys.hasNext())
        {
            String key = dataKeys.next();
            if(!objectData.has(key))
            {
                // optString stores every default as a string, so a default of 5 becomes "5".
                objectData.put(key, objectDefaults.optString(key));
            }
        }
        return objectData;
    }


    public static JSONObject clone (final JSONObject objectData)
    {
        JSONObject output = new JSONObject();
        try
        {
            if(objectData != null)
            {
                output = new JSONObject(objectData.toString());
            }
        }
        catch(JSONException e)
        {
            Timber.e("Error cloning object.");
        }
        // Null input or a parse error gives an empty object.
        return output;
    }
}
