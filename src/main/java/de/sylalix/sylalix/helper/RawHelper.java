package de.sylalix.sylalix.helper;

import android.content.Context;

import de.sylalix.sylalix.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawHelper
{
    /**
     * Returns the content of the given textfile
     * @param context Context
     * @param raw Resource id (R.raw.*)
     * @return String content
     */
    public static String readTextFile(Context context, int raw)
    {
        InputStream inputStream = context.getResources().openRawResource(raw);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try
        {
            while (( line = buffreader.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try { buffreader.close(); } catch (IOException e) { /* ignore */ }
        }
        return text.toString();
    }

    /**
     * Returns the resource ID for a resource name and type
     * @param name Name of the resource
     * @param type Name of the resource type
     * @return Resource identifier, 0 if not found
     */
    public static int getResourceForName(String name, String type)
    {
        Context context = App.getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
