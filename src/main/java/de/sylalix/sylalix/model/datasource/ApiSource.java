/*
 * Sends queries and saves to a remote HTTP API and hands each parsed reply to a callback. find()
 * and save() turn an options object into a query string on apiPath and build a payload of model,
 * type or data, and query. getPath() and postPath() add the device key, prefix the base API
 * address and send the request on a client shared by all instances. Replies arrive asynchronously
 * through onSuccessAction or onErrorAction, which are reset after firing to the delegate's
 * handleApiDataResults or handleApiDataError. apiPath must be set, e.g. through setUseApi(),
 * before find() or save() do anything.
 */
package de.sylalix.sylalix.model.datasource;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.helper.Selector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApiSource implements ApiSourceDelegate {

    /**
     * Static, so the device key header and the encoding setting made in any constructor apply to
     * requests from every instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    public ApiSourceDelegate delegate;
    public String model;
    public String apiPath;
    /**
     * Both actions start null; while an action is null, a reply is only logged and no callback
     * runs.
     */
    public Selector onSuccessAction;
    public Selector onErrorAction;
    public int page;

    public ApiSource() {
        client.addHeader("x-device-key", App.getAppContext().getString(R.string.app_api_device_key));
        // The values are encoded in find(); the client's own pass would decode them again.
        client.setURLEncodingEnabled(false);
        this.delegate = this; // point delegate to self
        this.page = 1;
    }

    /**
     * Changes only where later reset calls point; selectors already built keep the delegate they
     * were made with.
     */
    public void setDelegate(ApiSourceDelegate anotherObject) {
        this.delegate = anotherObject;
    }

    public void setOnSuccessAction(Selector selector) {
        this.onSuccessAction = selector;
    }

    public void resetOnSuccessAction() {
        // Built from the delegate current at call time; the response handlers call this after each
        // success, so a custom action fires for one reply and later replies go to the delegate.
        this.onSuccessAction = new Selector(this.delegate, "handleApiDataResults", JSONObject.class, JSONObject.class);
    }

    public void setOnErrorAction(Selector selector) {
        this.onErrorAction = selector;
    }

    public void resetOnErrorAction() {
        this.onErrorAction = new Selector(this.delegate, "handleApiDataError", Throwable.class, JSONObject.class);
    }

    public void setUseApi(String useApi) {
        this.apiPath = useApi;
    }

    public void find(String type) {
        this.find(type, null);
    }

    /**
     * Builds a GET query from options and sends it; the reply arrives later through
     * onSuccessAction or onErrorAction, so nothing is returned here.
     */
    public void find(String type, JSONObject options) {

        // Without an API path the call returns silently and no callback fires.
        if (this.apiPath == null) {
            return;
        }

        String requestURL = this.apiPath;
        if (options == null) {
            options = new JSONObject();
        }

        // filter for 'conditions'
        options.remove("conditions");

        // The caller's options object is changed in place: conditions removed above, and limit and
        // page added here; a first lookup adds limit=1.
        try {
            if ("first".equals(type)) {
                options.put("limit", "1");
            }
            options.put("page", String.valueOf(this.page));
        } catch (JSONException e) {}

        // Each option becomes name=value in the object's key order; e.g. path items, options
        // {"q":"a b"} and page 2 give items?q=a+b&page=2.
        for (Iterator<String> iter = options.keys(); iter.hasNext(); ) {
            String name = iter.next();
            String value = options.optString(name);
            try {
                // e.g. "gin & tonic" is sent as "gin+%26+tonic"
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            // The first pair opens the query with ?, and each later one joins with &, also when
            // apiPath already holds a query.
            requestURL += (requestURL.contains("?")?"&":"?")+name+"="+value;
        }

        // The payload is not sent with the GET; it only travels to the callbacks as their second
        // argument.
        JSONObject payload = new JSONObject();
        try {
            payload.put("model", this.model);
            payload.put("type", type);
            payload.put("query", options);
        } catch (JSONException e) {}

        this.getPath(requestURL, payload);

    }

    /**
     * Posts data as JSON to apiPath with query's entries in the URL; returns without a request
     * when data or apiPath is null.
     */
    public void save(JSONObject data, JSONObject query) {

        if (data == null) {
            return;
        }

        if (this.apiPath == null) {
            return;
        }

        JSONObject options;
        if (query != null) {
            options = query;
        } else {
            options = new JSONObject();
        }

        // filter for 'conditions'
        options.remove("conditions");

        String requestURL = this.apiPath;
        // Unlike find(), values are appended without URL encoding and no page is added, so they
        // must already be safe in a URL.
        for (int i = 0; i < options.length(); i++) {
            String name = options.names().optString(i);
            String value = options.optString(name);
            requestURL += (requestURL.contains("?")?"&":"?")+name+"="+value;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("model", this.model);
            payload.put("data", data);
            payload.put("query", query);
        } catch (JSONException e) {}

        this.postPath(requestURL, payload);

    }

    /**
     * Sends a GET to the base API address plus requestURL and routes the reply to the current
     * actions; options is passed to them unchanged.
     */
    private void getPath(String requestURL, final JSONObject options) {

        // The device key is added as a key parameter unless the URL already contains key=.
        if (!requestURL.contains("key=")) {
            requestURL += (requestURL.contains("?")?"&":"?")+"key="+App.getAppContext().getString(R.string.app_api_device_key);
        }

        Timber.i("Fetching data for requestURL: "+requestURL);
        client.get(App.getAppContext().getString(R.string.app_api)+requestURL, null, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                Timber.i("getPath() - onSuccess - for model " + ApiSource.this.model );

                // An empty or unparseable body leaves data as an empty object, so the success
                // action still runs.
                JSONObject data = new JSONObject();
                try {
                    data = new JSONObject(response);
                } catch (JSONException e) {
                    Timber.e("getPath() - JSONException: could not parse JSON response.");
                }

                // any action set up?
                if (ApiSource.this.onSuccessAction != null) {
                    // exists() is checked before invoke(); after the call the action is reset, so
                    // the next reply goes to the delegate's handler.
                    if (ApiSource.this.onSuccessAction.exists()) {
                        ApiSource.this.onSuccessAction.invoke(data, options);
                        ApiSource.this.resetOnSuccessAction();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {

                Timber.i("getPath() - onError - for model " + ApiSource.this.model );

                // Same one-shot rule as success: the error action gets the Throwable and the
                // payload, then is reset to handleApiDataError.
                if (ApiSource.this.onErrorAction != null) {
                    if (ApiSource.this.onErrorAction.exists()) {
                        ApiSource.this.onErrorAction.invoke(error, options);
                        ApiSource.this.resetOnErrorAction();
                    }
                }

            }

            @Override
            public void onFinish() {

                Timber.i("getPath() - Finished");
            }

        });

    }

    /**
     * Like getPath() but a POST; the whole payload still goes to the callbacks.
     */
    private void postPath(String requestURL, final JSONObject options) {

        if (!requestURL.contains("key=")) {
            requestURL += (requestURL.contains("?")?"&":"?")+"key="+App.getAppContext().getString(R.string.app_api_device_key);
        }

        Timber.i("postPath() - Sending data to requestURL: " + requestURL);
        Timber.i("postPath() - With data: " + options.optJSONObject("data").toString());

        StringEntity entity = null;
        try {
            // Only the data part is sent as the JSON body; model and query stay in the payload for
            // the callbacks.
            entity = new StringEntity(options.optJSONObject("data").toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            Timber.i("postPath() - UTF-8 is unknown");
        }

        client.post(App.getAppContext(), App.getAppContext().getString(R.string.app_api)+requestURL, entity, "application/json", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                Timber.i("postPath() - onSuccess - for model " + ApiSource.this.model + " / response: " + response);

                JSONObject data = new JSONObject();
                try {
                    data = new JSONObject(response);
                } catch (JSONException e) {
                    Timber.e("postPath() - JSONException: could not parse JSON response.");
                }

                // any action set up?
                if (ApiSource.this.onSuccessAction != null) {
                    if (ApiSource.this.onSuccessAction.exists()) {
                        ApiSource.this.onSuccessAction.invoke(data, options);
                        ApiSource.this.resetOnSuccessAction();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {

                Timber.i("postPath() - onError - for model " + ApiSource.this.model + " / response: " + statusCode + " - " + response + " - " + error);

                if (ApiSource.this.onErrorAction != null) {
                    if (ApiSource.this.onErrorAction.exists()) {
                        ApiSource.this.onErrorAction.invoke(error, options);
                        ApiSource.this.resetOnErrorAction();
                    }
                }

            }

            @Override
            public void onFinish() {

                Timber.i("postPath() - Finished");
            }

        });

    }

    /**
     * Empty defaults: while delegate is still this object, replies routed to the delegate are
     * dropped.
     */
    @Override
    public void handleApiDataResults(JSONObject data, JSONObject query) {}

    @Override
    public void handleApiDataError(Throwable error, JSONObject query) {}

}
