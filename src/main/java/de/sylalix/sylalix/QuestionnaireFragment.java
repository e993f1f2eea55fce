/*
 * Asks the user up to three yes/no questions about suggested filters and saves the answers for
 * suggestions. loadDataForView asks three models for question templates, filters and an event, and
 * their results arrive in handleDataResults. The event supplies a blurred background, and the
 * filter list triggers the first question once the view has started. setFilterLabels picks a
 * random unanswered filter that conflicts with no answered filter and whose category has fewer
 * than two answers. It then splits a random template of that category around the filter's name.
 * Each answer animates the labels out, sets the next question and animates them back in. After the
 * third answer, or when no filter remains, the answers go to the Questionnaire model and the
 * activity closes.
 */
package de.sylalix.sylalix;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.common.base.Splitter;
import com.squareup.picasso.Picasso;

import de.sylalix.sylalix.helper.BlurredTransformation;
import de.sylalix.sylalix.helper.StringUtils;
import de.sylalix.sylalix.helper.TypefaceCache;
import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Event;
import de.sylalix.sylalix.model.Filter;
import de.sylalix.sylalix.model.Question;
import de.sylalix.sylalix.model.Questionnaire;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireFragment extends Fragment implements AppModelDelegate, View.OnClickListener
{

	/**
	 * Directions for animateFilterLabels: in rotates the inner layer and slides the labels in,
	 * while out only slides them out.
	 */
	protected static final int ANIMATE_IN = 0;
	protected static final int ANIMATE_OUT = 1;

	//Model for the suggest questions
	public Question questionModel;
	//Model for the suggest filters
	public Filter filterModel;

	public Questionnaire questionnaireModel;

	public Event eventModel;

	private boolean viewDidAppear;
	private boolean btnEnabled;

	private JSONObject dataEvent;
	private JSONArray dataFilters;
	/**
	 * Maps each answered filter id to true for yes or false for no; its size counts the answers.
	 */
	private JSONObject dataFiltersSelected;
	/**
	 * Question templates keyed by category, as delivered by the Question model.
	 */
	private JSONObject dataQuestions;
	/**
	 * Maps a category to the indexes of its question templates already used, so a template is not
	 * repeated until all were asked.
	 */
	private JSONObject dataQuestionsSelected;

	private ProgressBar loader;

	private TextView label1, label2, label3;

	/**
	 * The filter currently shown; onClick stores the answer under its id.
	 */
	private JSONObject stepFilter;

	private RelativeLayout labels,labelsInner;

	public QuestionnaireFragment() {
		// Required empty public constructor
		questionModel = new Question();
		filterModel = new Filter(Filter.FilterType.Suggest);
		questionnaireModel = new Questionnaire();
		eventModel = new Event();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataEvent = new JSONObject();
		dataFilters = new JSONArray();
		dataFiltersSelected = new JSONObject();
		dataQuestions = new JSONObject();
		dataQuestionsSelected = new JSONObject();
		viewDidAppear = false;
		btnEnabled = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_questionnaire, container, false);

		loader = (ProgressBar) view.findViewById(R.id.loader);
		loader.setVisibility(View.VISIBLE);

		ImageView cancel = (ImageView) view.findViewById(R.id.cancel_button);
		cancel.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		cancel.setOnClickListener(this);

		Typeface font = TypefaceCache.get("fonts/TitilliumWeb-Light.ttf", App.getAppContext());

		TextView yes = (TextView) view.findViewById(R.id.txt_yes);
		yes.setTypeface(font);
		yes.setTextSize(40);

		RelativeLayout btn_yes = (RelativeLayout) view.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(this);

		TextView no = (TextView) view.findViewById(R.id.txt_no);
		no.setTypeface(font);
		no.setTextSize(40);

		RelativeLayout btn_no = (RelativeLayout) view.findViewById(R.id.btn_no);
		btn_no.setOnClickListener(this);

		labelsInner = (RelativeLayout) view.findViewById(R.id.labels_inner);
		labels = (RelativeLayout) view.findViewById(R.id.labels);

		label1 = (TextView) view.findViewById(R.id.label1);
		label1.setTypeface(font);
		label1.setTextSize(30);
		label2 = (TextView) view.findViewById(R.id.label2);
		label2.setTypeface(font);
		label2.setTextSize(40);
		label3 = (TextView) view.findViewById(R.id.label3);
		label3.setTypeface(font);
		label3.setTextSize(30);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		loadDataForView();
	}

	@Override
	public void onStart() {
		// Each start clears the answers; if the filters arrived before the view started, the first
		// question is shown here.
		dataFiltersSelected = new JSONObject();
		dataQuestionsSelected = new JSONObject();
		if(dataFilters.length() > 0){
			setFilterLabels();
			animateFilterLabels(ANIMATE_IN, null);
			loader.setVisibility(View.GONE);
			btnEnabled = true;
		}
		// From now on, the filter results in handleDataResults show the first question themselves.
		viewDidAppear = true;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (App.canSendStats()) {
			try {
				App.getTracker().trackScreenView("/suggest/questionnaire");

				Answers.getInstance().logCustom(new CustomEvent("SuggestQuestionnaire"));
			} catch (NullPointerException e) {
			}
		}
	}

	public void closeView() {
		// Stores the closed flag, as back does in the activity, then finishes the host activity.
		SharedPreferences sP = App.getAppContext().getSharedPreferences("questionnaire", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sP.edit();
		edit.putBoolean("closed", true);
		edit.apply();
		getActivity().finish();
	}

	public void loadDataForView()
	{
		questionModel.setDelegate(this);
		// The three requests report to handleDataResults, which tells them apart by the caller's
		// model name.
		questionModel.find("all");

		filterModel.setDelegate(this);
		filterModel.find("all");

		eventModel.setDelegate(this);
		eventModel.find("all");
	}

	public void handleDataResults(JSONObject objRoot, JSONObject caller)
	{
		if(caller.optString("model").equals("Event"))
		{
			// With no events, dataEvent keeps its earlier value, at first the empty object from
			// onCreate, so media_url reads empty and the default background loads.
			if(objRoot.optJSONArray("Event").length() > 0)
			{
				dataEvent = objRoot.optJSONArray("Event").optJSONObject(0);
			}
			String mediaURL = dataEvent.optString("media_url", "");
			ImageView bkgImage = (ImageView) getView().findViewById(R.id.bkg_image_view);

			BlurredTransformation blurredTransformation = new BlurredTransformation();
			if (!mediaURL.equals("")) {
				// The remote image shows a placeholder while loading and the default on error;
				// both paths apply the blur.
				Picasso.with(App.getAppContext()).load(mediaURL).error(R.drawable.bgimage_default).placeholder(R.drawable.bgimage_placeholder).transform(blurredTransformation).into(bkgImage);
			} else {
				Picasso.with(App.getAppContext()).load(R.drawable.bgimage_default).transform(blurredTransformation).into(bkgImage);
			}
		}
		else if(caller.optString("model").equals("Question"))
		{
			dataQuestions = objRoot;
		}
		else if(caller.optString("model").equals("Filter"))
		{
			dataFilters = objRoot.optJSONArray("Filter");
			// Before the view has started, onStart shows the first question instead.
			if(viewDidAppear) {
				setFilterLabels();
				animateFilterLabels(ANIMATE_IN, null);
				loader.setVisibility(View.GONE);
				btnEnabled = true;
			}
		}
	}

	public void handleDataError(Throwable error, JSONObject caller)
	{
		if(caller.optString("model").equals("Event"))
		{

		}
		else if(caller.optString("model").equals("Filter"))
		{

		}
	}

	public void setFilterLabels(){
		String lbl1 = "";
		String lbl2 = "";
		String lbl3 = "";
		JSONObject filter = new JSONObject();
		int cnt = dataFilters.length();
		int random;
		boolean filterValid = false;
		// The filters drawn so far; once all were drawn and none is valid, the round ends.
		Set<Integer> drawn = new HashSet<Integer>();
		while(!filterValid && drawn.size() < cnt){
			// Indexes may repeat; the set counts distinct ones, so with 5 filters the search ends
			// once all 5 have come up without a valid one.
			random = new Random().nextInt(cnt);
			drawn.add(random);
			filter = dataFilters.optJSONObject(random);
			filterValid = true;
			String category = filter.optString("cat");
			String name = filter.optString("name");
			// The rules apply only once something is answered, so the first draw is always
			// accepted.
			if (dataFiltersSelected.length() > 0) {
				// isNull is true only for ids not yet answered, since answers are stored as
				// booleans; an id answered yes or no is rejected.
				if( !dataFiltersSelected.isNull( filter.optString("id"))){
					filterValid =false;
					Log.i("questionnaire","stop: filter already used: " + filter.optString("name"));
					continue;
				}
				boolean hasConflict = false;
				// Conflicts list filter ids; one that has been answered, yes or no, rules this
				// filter out.
				if (filter.has("conflicts") && filter.optJSONArray("conflicts").length() > 0) {
					JSONArray conflicts = filter.optJSONArray("conflicts");
					for (int i = 0; i < conflicts.length(); ++i) {
						String currConflict = conflicts.optString(i,"");
						if (!dataFiltersSelected.has(currConflict)) { continue; }
						Log.i("questionnaire", "stop: conflict found. " + filter.optString("name") + " conflicts " + currConflict);
						hasConflict = true;
						filterValid = false;
						break;
					}
				}
				if(hasConflict){ continue; }
				// Answered ids are compared by their part before the first colon. If two answered
				// ids start with this filter's cat, such as "taste:" twice for cat "taste", the
				// filter is rejected; one such id still allows it.
				Iterator<String> keys = dataFiltersSelected.keys();
				int categoryCnt = 0;
				while (keys.hasNext()) {
					String key = keys.next();
					List<String> separated = Splitter.on(":").splitToList(key);
					if( separated.get(0).equals(category) ){
						categoryCnt++;
					}
					if(categoryCnt >= 2 ){
						filterValid = false;
						Log.i("questionnaire","stop: category used twice. ignoring: " + filter.optString("name"));
						break;
					}
				}
				if(!filterValid){ continue; }

			}
		}
		if (!filterValid && cnt > 0) {
			// No filter left to ask: the answers given so far are saved, as after the third one.
			btnEnabled = false;
			searchSuggestions();
			return;
		}
		stepFilter = filter;

		// Templates come from the filter's category; with none, the question is the filter name
		// alone.
		JSONArray questions = dataQuestions.optJSONArray(filter.optString("cat"));

		if(questions == null){
			lbl1 = "";
			lbl3 = "";
		} else {
			if(!dataQuestionsSelected.has(filter.optString("cat"))){
				// create array
				try {
					dataQuestionsSelected.put(filter.optString("cat"), new JSONArray());
				} catch (JSONException e) {
				}
			}
			JSONArray selectedQuestions = dataQuestionsSelected.optJSONArray(filter.optString("cat"));
			// With every template of the category asked already, they may be asked again.
			if (selectedQuestions.length() >= questions.length()) {
				selectedQuestions = new JSONArray();
			}
			boolean questionPicked = false;
			while (!questionPicked) {
				//get random question
				// questions has random int
				int questionRanIDX = new Random().nextInt(questions.length());
				// select question by random int
				// if question not already used
				boolean questionUsed = false;
				for (int j = 0; j < selectedQuestions.length(); ++j) {
					int used = selectedQuestions.optInt(j);
					if (used == questionRanIDX) {
						questionUsed = true;
					}
				}
				if (!questionUsed) {
					questionPicked = true;
					String questionFormat = "";
					selectedQuestions.put(questionRanIDX);
					try {
						// The possibly reset array is stored back, so the used indexes start over
						// for this category.
						dataQuestionsSelected.put(filter.optString("cat"), selectedQuestions);
					} catch (JSONException e) {
					}


					questionFormat = questions.optString(questionRanIDX);

					// The template is split at "%@" into the text before and after the filter
					// name, e.g. "Do you like %@ drinks" gives "Do you like " and " drinks".
					List<String> labels = Splitter.on("%@").splitToList(questionFormat);
					lbl1 = labels.get(0);
					lbl3 = labels.get(1);
				}
			}
		}
		lbl2 = filter.optString("name");
		// The question mark goes after the last non-empty part, and the name is capitalized when
		// it starts the question. The example above gives "Do you like ", the name and " drinks?".
		if(lbl1.equals("") && lbl3.equals("")){
			label1.setText("");
			label2.setText(StringUtils.ucfirst(lbl2) + "?");
			label3.setText("");
		} else if(lbl1.equals("")){
			label1.setText("");
			label2.setText(StringUtils.ucfirst(lbl2));
			label3.setText(lbl3 + "?");
		} else if(lbl3.equals("")){
			label1.setText(lbl1);
			label2.setText(lbl2 + "?");
			label3.setText("");
		} else {
			label1.setText(lbl1);
			label2.setText(lbl2);
			label3.setText(lbl3 + "?");
		}
	}

	public void animateFilterLabels(int direction, final Animation.AnimationListener listener){

		// The listener is attached to the slide only, so its onAnimationEnd fires when the labels
		// have moved; null means no callback.
		if (direction == ANIMATE_IN) {
			//Rotate inner layer
			Animation rotation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.questionnaire_rotation);
			labelsInner.startAnimation(rotation);

			//Move in questions labels from right
			Animation moveIn = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.questionnaire_move_in);
			moveIn.setAnimationListener(listener);
			labels.startAnimation(moveIn);
		}
		if (direction == ANIMATE_OUT) {
			//Move out questions labels left
			Animation moveOut = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.questionnaire_move_out);
			moveOut.setAnimationListener(listener);
			labels.startAnimation(moveOut);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.cancel_button) {
			closeView();
		}
		if (id == R.id.btn_yes) {
			if (btnEnabled) {
				Log.i("questionnaire",stepFilter.optString("name") + " ... YES");
				try {
					dataFiltersSelected.put(stepFilter.optString("id"), true);
				} catch (JSONException e) {
				}
			}
		}
		if (id == R.id.btn_no) {
			if (btnEnabled) {
				Log.i("questionnaire",stepFilter.optString("name") + " ... NO");
				try {
					dataFiltersSelected.put(stepFilter.optString("id"), false);
				} catch (JSONException e) {
				}
			}
		}
		// The next question is set only when the out-animation ends, so the labels change while
		// off-screen. At three answers the buttons are disabled and the answers are saved.
		// While they are disabled, a tap changes nothing.
		if (!btnEnabled) {
			return;
		}
		// The count already includes the answer just stored, so after the first and second answers
		// a new question follows.
		if(dataFiltersSelected.length() < 3) {
			// show the next question
			animateFilterLabels(ANIMATE_OUT, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					setFilterLabels();
					animateFilterLabels(ANIMATE_IN, null);
				}
			});
		} else {
			btnEnabled = false;
			searchSuggestions();
		}
	}

	public void searchSuggestions(){
		// save the selected filters for the suggestions
		questionnaireModel.saveSelectedFilters( dataFiltersSelected );
		closeView();
	}
}
