/*
 * Creates each typeface from assets once per name and hands back the same instance on later calls.
 */
package de.sylalix.sylalix.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Helper to load the typefaces and caching them afterwards
 * Only access via TypefaceCache.get(String, context)
 */
public class TypefaceCache {

    private static Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    public static Typeface get(String name, Context context) {
        // Locking the table makes the check and put one step, so two threads cannot both create
        // the same font.
        synchronized (CACHE) {
            if (!CACHE.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(context.getAssets(), name);
                CACHE.put(name, t);
                Log.i("cache", "cached font file" + name);
            }
            return CACHE.get(name);
        }
    }

}
