package de.sylalix.sylalix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import apistub.ApiServer;

import de.sylalix.sylalix.helper.DbHelper;
import de.sylalix.sylalix.model.datasource.FileSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;

/**
 * Test support: the API stand-in on loopback (the address R.string.app_api names), the app's
 * static paths pointed at this test's files dir, and a bounded wait for callbacks on the main
 * looper.
 */
public abstract class AppTestCase {

    protected static ApiServer api;

    @Before
    public void setUpApp() throws Exception {
        // DbHelper and FileSource keep their paths (and DbHelper its instance) from the first
        // test's Application; each test has a files dir of its own.
        setStatic(DbHelper.class, "_instance", null);
        setStatic(DbHelper.class, "_databasePath", App.getFilesPath() + "/databases/");
        setStatic(FileSource.class, "_filePath", App.getFilesPath() + "/json/");
        setStatic(App.class, "mPiwikTracker", null);
        if (api == null) {
            startApi(ApiServer.defaultData());
        }
    }

    /** Replaces the running API stand-in by one with the given data. */
    protected static void startApi(JSONObject data) throws Exception {
        stopApi();
        Context context = App.getAppContext();
        int port = Uri.parse(context.getString(R.string.app_api)).getPort();
        api = new ApiServer(port, context.getString(R.string.app_api_device_key), data);
        api.start();
    }

    protected static void stopApi() {
        if (api != null) {
            api.stop();
            api = null;
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
