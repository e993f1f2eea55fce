/*
 * Callbacks a data-driven list uses to start a load and to receive its success or error outcome.
 */
package de.sylalix.sylalix.view;

import org.json.JSONObject;

public interface DataListView {
    public void getData();
    public void handleDataResults(final JSONObject output, final JSONObject options);
    public void handleDataError(final Throwable error, final JSONObject options);
}
