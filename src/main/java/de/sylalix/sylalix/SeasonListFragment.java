/*
 * Lists the recipes of seasonal events, loaded through the Event model with "all". The title
 * starts as season_title and is replaced by the first event's "drinks" text once results arrive;
 * errors only hide the loader.
 */
package de.sylalix.sylalix;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Event;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;

import org.json.JSONObject;

public class SeasonListFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate {

	public Event eventModel;

	public SeasonListFragment() {
		super();
		eventModel = new Event();
		
		// Unlike the search screen, this list is meant to load without user input.
		needsLoadData = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.season_title);

		if (view == null) {
			view = super.onCreateView(inflater, container, savedInstanceState);	
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (App.canSendStats()) {
			try {
				App.getTracker().trackScreenView("/seasonlist");
				Answers.getInstance().logCustom(new CustomEvent("SeasonList"));
			} catch (NullPointerException e) {}
		}

	}

	@Override
	public void loadDataForListView() {
		Log.i("SeasonListFragment", "SeasonListFragment::loadDataForListView()");
		
		waitForData = true;
		
		// The page number only decides where the spinner appears; the Event model receives no
		// page.
		if(page > 1){
		    loader.showInFooter();
		}
		else{
		    loader.showInHeader();
		}
		
		eventModel.delegate = this;
		eventModel.find("all");
	}

	@Override
	public void handleDataResults(JSONObject data, JSONObject params){
		// The base class handles the list first, so the title change comes after the rows are set.
		super.handleDataResults(data, params);

		// Replaces the title set in onCreateView with the first event's "drinks" value, if there is one.
		if (data.has("Event") && data.optJSONArray("Event").length() > 0) {
			String title = data.optJSONArray("Event").optJSONObject(0).optString("drinks");
			getActivity().setTitle(title);
		}
	}

	@Override
	public void handleDataError(Throwable error, JSONObject details) {
		// The base error handling is not called here; only the spinner is removed.
		Log.i("SeasonListFragment", "SeasonListFragment::handleDataError()");
		loader.hide();
	}


}
