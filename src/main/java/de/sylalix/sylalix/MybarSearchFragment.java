/*
 * Shows recipes that match the ingredients stored in the "MyBar" preferences, on top of the
 * inherited recipe list. Each load reads the wanted and unwanted ingredient sets and passes them,
 * with the current page, to a Mybar model. It also sets this fragment as that model's delegate for
 * the results. The inflated view is kept between creations, and on resume a screen view and a
 * custom event are reported when stats may be sent.
 */
package de.sylalix.sylalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Mybar;
import de.sylalix.sylalix.view.RecipeListFragment;
import de.sylalix.sylalix.view.RecipeListViewDelegate;

import java.util.HashSet;
import java.util.Set;

public class MybarSearchFragment extends RecipeListFragment implements AppModelDelegate, RecipeListViewDelegate {

	public Mybar mybarModel;

	public MybarSearchFragment() {
		mybarModel = new Mybar();
		needsLoadData = true;
		dataOptions.notFoundMessage = App.getAppContext().getResources().getString(R.string.no_matching_recipes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AppCompatActivity)(this.getActivity())).getSupportActionBar().setTitle(R.string.mybar_title);
		// A view kept from an earlier creation is returned as is, so the inherited list is not
		// rebuilt.
		if (view == null) {
			view = super.onCreateView(inflater, container, savedInstanceState);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ImageView bkgView = (ImageView) view.findViewById(R.id.background);
		bkgView.setImageResource(R.drawable.index_mybar);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (App.canSendStats()) {
			try {
				App.getTracker().trackScreenView("/mybar/result");
				Answers.getInstance().logCustom(new CustomEvent("MybarSearch"));
			} catch (NullPointerException e) {
				//something is wrong
			}
		}
	}

	@Override
	public void loadDataForListView() {
		waitForData = true;
		// Later pages show the loader in the footer, below the rows already listed; page 1 shows
		// it in the header.
		if(page > 1) loader.showInFooter(); else loader.showInHeader();
		SharedPreferences sharedPref = App.getAppContext().getSharedPreferences("MyBar", Context.MODE_PRIVATE);
		// Missing keys give empty sets, so the search is still sent.
		Set<String> posIngredientsSet = sharedPref.getStringSet("ingredsPos", new HashSet<String>());
		Set<String> negIngredientsSet = sharedPref.getStringSet("ingredsNeg", new HashSet<String>());
		mybarModel.delegate = this;
		mybarModel.page = page;
		mybarModel.findAllRecipeByIngredients(posIngredientsSet, negIngredientsSet);
	}

	@Override
	public String getTitleForSection(String section) {
		return super.getTitleForSection(section);
	}
}
