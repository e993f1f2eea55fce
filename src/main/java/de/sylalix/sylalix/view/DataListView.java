package de.sylalix.sylalix.view;

import org.json.JSONObject;

public interface DataListView {
    public void getData();
    public void handleDataResults(final JSONObject output, final JSONObject categories);
    public void handleDataError(final Throwable error, final JSONObject result);
}
