/*
 * Shows the user's recipe collections in a list and opens a selected collection in
 * CollectionsListActivity. The base list fragment calls loadDataForListView, which registers this
 * fragment as the Collection model's delegate and asks for all collections. The model reports back
 * through handleDataResults, which turns each record into an adapter item with _title, _summary
 * and _data keys. onItemClick takes the _data record of the tapped row and passes it to the next
 * activity as a JSON string extra.
 */
package de.sylalix.sylalix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Collection;
import de.sylalix.sylalix.view.DataListFragment;
import de.sylalix.sylalix.view.DataListViewDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsFragment extends DataListFragment implements AppModelDelegate, DataListViewDelegate
{
    public Collection collectionModel = new Collection();

    public CollectionsFragment() {
        // Tells the base class this fragment must fetch its data, which leads to
        // loadDataForListView being called.
        super.needsLoadData = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(R.string.collections_title);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ImageView backgroundView = (ImageView) view.findViewById(R.id.background);
        // header is a field of the base class and must already exist here, since its title is set
        // before super.onViewCreated runs.
        backgroundView.setImageResource(R.drawable.index_collections);

        // format header
        TextView label = (TextView)header.findViewById(android.R.id.title);
        label.setText(R.string.collections_header);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getTracker can still return null, for example when the tracker URL fails to parse; the
        // NullPointerException catch then skips both tracking calls silently.
        if (App.canSendStats()) {
            try {
                App.getTracker().trackScreenView("/collections");

                Answers.getInstance().logCustom(new CustomEvent("Collections"));

            } catch (NullPointerException e) {
               return;
            }
        }
    }

    @Override
    public void loadDataForListView() {
        this.loader.showInHeader();

        collectionModel.delegate = this;
        collectionModel.find("all");
    }

    @Override
    public void handleDataResults(JSONObject data, JSONObject options) {
        this.loader.hide();
        this.data = data;

        // When the response has no Collection array or it is empty, the adapter is left untouched
        // and keeps whatever items it already had.
        if (this.data.has("Collection") && this.data.optJSONArray("Collection").length() > 0) {
            adapter.clear();
            JSONArray collections = this.data.optJSONArray("Collection");
            for (int i=0; i< collections.length(); i++) {
                JSONObject item = new JSONObject();
                JSONObject record = collections.optJSONObject(i);
                try {
                    item.put("_title", record.optString("name"));
                    int recipeCount = record.optJSONArray("recipes").length();
                    // The summary uses the singular only for exactly one recipe: 1 gives "1
                    // Rezept" and 3 gives "3 Rezepte".
                    item.put("_summary", recipeCount + " " + (recipeCount == 1 ? "Rezept" : "Rezepte"));
                    item.put("_data", record);
                } catch (JSONException e) {

                }
                adapter.addItem(item);
            }
        }
    }

    @Override
    public void handleDataError(Throwable throwable, JSONObject options) {
        super.handleDataError(throwable, options);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // adapter contains header view -> we have to subtract this header
        JSONObject data = adapter.getItem(position-1).optJSONObject("_data");

        Intent intent = new Intent(getActivity(), CollectionsListActivity.class);
        // The record travels as a string extra and is parsed back into a JSONObject in
        // CollectionsListFragment.onCreate.
        intent.putExtra("collection", data.toString());
        startActivity(intent);
    }
}
