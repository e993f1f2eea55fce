package de.sylalix.sylalix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.helper.StringUtils;
import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Filter;
import de.sylalix.sylalix.model.Questionnaire;
import de.sylalix.sylalix.model.Suggest;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Recipes suggested from the questionnaire's filters, with a sentence describing those filters
 * above the list.
 */
public class SuggestionFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate {

    public Suggest suggestModel;
    public Questionnaire questionnaireModel;

    public Filter filterModel;
    private JSONArray dataFilters;
    private JSONObject dataFiltersSelected;
    private JSONObject dataFiltersLoaded; // The filters the list was last loaded with
    
    private Boolean openedDetailView = false;

    public SuggestionFragment() {
        super();

        suggestModel = new Suggest();
        questionnaireModel = new Questionnaire();
        filterModel = new Filter(Filter.FilterType.Suggest);
        // Starts empty, so the first non-empty selection always triggers a load.
        dataFiltersLoaded = new JSONObject();

        // Defaults
        needsLoadData = false;
        dataOptions.notFoundMessage = App.getAppContext().getResources().getString(R.string.no_matching_recipes);

        // Reset the opened status of the questionnaire, so it will be opened at the first start
        SharedPreferences pref = App.getAppContext().getSharedPreferences("questionnaire", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("closed", false);
        editor.apply();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.suggestion_title);

        layout = R.layout.fragment_suggestion;
        if (view == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        registerForContextMenu(listView);
        
		// define button
        Button button = (Button) view.findViewById(R.id.call_to_action);
		button.setText(R.string.button_ask_me);
		button.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View view) {
				openQuestionnaire();
			}
	
		});
        
        return view;
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((ImageView) view.findViewById(R.id.background)).setImageResource(R.drawable.index_suggest);
		// The background is set before the base view setup runs.
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onStart() {
    	/*
    	 * Check if the user closed the questionnaire
    	 * If the user not closed the questionnaire open the questionnaire to select filters
    	 */
        SharedPreferences pref = App.getAppContext().getSharedPreferences("questionnaire", Context.MODE_PRIVATE);
        Boolean closed = pref.getBoolean("closed", false);
        // Returning from a recipe detail must not reopen the questionnaire. The flag is cleared so
        // the next start checks again.
        if (! openedDetailView && ! closed) {
        	openQuestionnaire();
        }
        
        openedDetailView = false;
        super.onStart();
    }

    @Override
    public void onResume() {
        if (App.canSendStats()) {
            try {
                App.getTracker().trackScreenView("/suggest/list");
                Answers.getInstance().logCustom(new CustomEvent("SuggestList"));
            } catch (NullPointerException e) {}
        }

        /*
         * If there is no selected filter or the filters have changed since the last load,
         * so update it again
         */
        dataFiltersSelected = questionnaireModel.findSelectedFilters();
        // A null or empty selection loads nothing, and the list keeps its previous content.
        if (dataFiltersSelected != null) {
            if (dataFiltersSelected.length() > 0) {
                /*
                 * This will load data for listView if the user changed the filters or
                 * if the data is empty. Sometimes data can be null, so we just load it again
                 * without check for data.toString()
                 */
                if (! dataFiltersLoaded.toString().equals(dataFiltersSelected.toString()) || data == null || data.length() == 0) {
                    Timber.i("Update the values...");
                    loadDataForListView();
                    // Recorded after the load is started. It holds the same object as
                    // dataFiltersSelected.
                    dataFiltersLoaded = dataFiltersSelected;
                }
            }
        }

        super.onResume();
    }

    public void openQuestionnaire() {
        Intent intent = new Intent(getActivity(), QuestionnaireActivity.class);
        startActivity(intent);
    }
    
    /**
     * Needs both dataFilters and dataFiltersSelected; until the filters have arrived the subtitle
     * stays hidden, and their arrival builds it again. Example: a=true, b=false, c=true gives "A,
     * ‹not› b ‹and› c.", where the brackets stand for string resources. The "and" placement counts
     * only selected ids that appear in dataFilters.
     */
    public void showFilterInformation() {
    	TextView subtitle = (TextView) header.findViewById(R.id.subtitle);
    	subtitle.setVisibility(View.GONE);
    	if (dataFilters == null) {
    		return;
    	}

    	String string = "";
    	int cur = 0;
    	for (int i = 0; i < dataFilters.length(); i++) {
    		String filterId = dataFilters.optJSONObject(i).optString("id");
    		if (dataFiltersSelected.has(filterId)) {
    			Boolean active = dataFiltersSelected.optBoolean(filterId, false);
    			String name = dataFilters.optJSONObject(i).optString("name", "");
    			
    			if (cur > 0) {
    				if (cur == dataFiltersSelected.length() - 1) {
    					string = string +" "+ App.getAppContext().getResources().getString(R.string.suggestion_and) +" ";
    				} else {
    					string = string +", ";
    				}
    			}

                if (! active) {
                    // The non-breaking space keeps the negation on the same line as the name.
                    name = App.getAppContext().getResources().getString(R.string.suggestion_not) + "\u00a0" + name;
                }

                if (cur == 0) {
                    name = StringUtils.ucfirst(name);
                }

    			string = string + "<font color="+ ContextCompat.getColor(App.getAppContext(), R.color.main_tint) +">"+ name +"</font>";
    			cur++;
    		}
    	}
		
    	// If nothing was appended, the subtitle stays hidden.
    	if (string.length() > 0) {
			subtitle.setText(Html.fromHtml(string +"."));
			subtitle.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void loadDataForListView() {
        waitForData = true;
        
        if(page > 1){
            loader.showInFooter();
        }
        else{
            loader.showInHeader();
        }

        // Each load sends two requests: the filter list and the suggestions. Both answer through
        // handleDataResults.
        filterModel.delegate = this;
        filterModel.find("all");

        suggestModel.delegate = this;
        suggestModel.page = page;
        suggestModel.findAllRecipeByFilter(dataFiltersSelected);
    }

    @Override
    public void handleDataResults(JSONObject data, JSONObject params){
        Timber.i("results: " + data.toString());

        // Filter results update dataFilters and the subtitle, and an empty array keeps the
        // previous list. All other results go to the list, then the subtitle is rebuilt.
        if(params.optString("model").equals("Filter")) {
            if (data.optJSONArray("Filter").length() != 0) {
            	dataFilters = data.optJSONArray("Filter");
            	showFilterInformation();
            }
        } else {
            super.handleDataResults(data, params);
            showFilterInformation();
        }
    }

    @Override
    public void handleDataError(Throwable error, JSONObject details) {
    	super.handleDataError(error, details);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Set before opening the detail so the following onStart skips the questionnaire.
    	openedDetailView = true;
    	super.onItemClick(parent, view, position, id);
    }

}
