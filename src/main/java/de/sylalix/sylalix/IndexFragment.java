/*
 * Shows the start screen. A parallax header presents the current event, and one list row shows how
 * many recipes it has. On load, the Event model's "first" query runs while a loader shows in the
 * header. The result fills the header title, image, media info and the single row, or the default
 * header when there is no event. After the first layout, the header height is fitted to the
 * remaining screen space. Any row tap opens the season list.
 */
package de.sylalix.sylalix;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Event;
import de.sylalix.sylalix.view.DataListViewDelegate;
import de.sylalix.sylalix.view.ParallaxListFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends ParallaxListFragment implements AppModelDelegate,DataListViewDelegate,AdapterView.OnItemClickListener {
  // private
  private boolean calculatedHeaderHeight = false;

  // models
  public Event _eventModel = new Event();

  public IndexFragment() {
    super();

    needsLoadData = true;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  public void onResume() {
    super.onResume();
    if (App.canSendStats()) {
      try {
        App.getTracker().trackScreenView("/index");
        Answers.getInstance().logCustom(new CustomEvent("Index"));
      } catch (NullPointerException e) {
      }
    }
  }

  public void loadDataForListView() {
    this.page = 1;
    this.waitForData = true;

    this.loader.showInHeader();
    _eventModel.delegate = this;
    _eventModel.find("first");
  }

  public void handleDataResults(JSONObject results,JSONObject info) {
    this.data = results;

    // Only a non-empty Event reply changes the view. Any other reply still stores results in data
    // and hides the loader.
    if (info.optString("model").equals("Event") && this.data.length() > 0) {
      if (this.data.has("Event") && this.data.optJSONArray("Event").length() > 0) {
        JSONObject event = this.data.optJSONArray("Event").optJSONObject(0);
        JSONObject paging = this.data.optJSONObject("Paging");

        ((TextView)this.header.findViewById(android.R.id.title)).setText(event.optString("excerpt"));

        Long count = paging.optLong("count");
        JSONObject drinkCount = new JSONObject();
        try {
          drinkCount.put("_title", event.optString("drinks"));
          // The label is singular only for exactly one, so a count of 1 gives "1 Rezept" and 4
          // gives "4 Rezepte".
          drinkCount.put("_summary", "" + count + " " + (count == 1 ? "Rezept" : "Rezepte"));
        } catch (JSONException e) {
        }

        // The list is cleared first, so a reload shows exactly one count row.
        this.adapter.clear();
        this.adapter.addItem(drinkCount);
        this.setHeaderTitle(event.optString("name"));
        if (!event.optString("media_url").equals("")) {
          Picasso.with(App.getAppContext()).load(event.optString("media_url")).error(R.drawable.bgimage_default).placeholder(R.drawable.bgimage_placeholder).into(this.headerImageView);
        }
        this.setMediaInfo(event.optString("media_info"));
      } else {
        this.setDefaultTableHeader();
      }

      this.setListViewHeader();
      this.setListViewFooter();

      // The rows have measured heights only after layout, so sizing is deferred to the next global
      // layout. The listener removes itself after it runs, so each one fires once.
      listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          if (calculatedHeaderHeight == false) {
            updateHeaderHeight();
            calculatedHeaderHeight = true;
          }

          // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older devices use the
          // earlier method name.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        }
      });
    }

    this.loader.hide();
  }

  public void handleDataError(Throwable throwable,JSONObject info) {
    Log.i("IndexFragment","IndexFragment::handleDataError()");
    this.loader.hide();
  }

  public void setDefaultTableHeader() {
    // Without an event, the header fills the screen minus the status and action bars and a further
    // 100 pixels.
    this.setHeaderHeight(App.getScreenSize().y - (App.getStatusBarHeight() + App.getActionBarHeight()) - 100);
    this.setHeaderImageResource(R.drawable.bgimage_default);
    this.setHeaderTitle(this.getResources().getString(R.string.default_title));
  }

  /**
   * The header takes whatever height the visible rows leave free, but never less than half the
   * screen minus the bars. With screen 1920, bars 200 and rows 300, it gets 1420. With rows 1200,
   * the value 520 is raised to the minimum 760.
   */
  public void updateHeaderHeight() {
    int rowsHeight = 0;
    for (int i=0; i<this.listView.getChildCount(); i++) {
      rowsHeight += this.listView.getChildAt(i).getMeasuredHeight() + this.listView.getDividerHeight();
    }
    // If rows exist but none has been measured yet, one pixel is counted for them.
    if (this.adapter.getCount() > 0 && rowsHeight == 0) {
      rowsHeight = 1;
    }

    int screenHeight = App.getScreenSize().y;
    int barsHeight = App.getStatusBarHeight() + App.getActionBarHeight();
    int headerHeight = screenHeight - barsHeight - rowsHeight;
    int minimumHeight = screenHeight / 2 - barsHeight;
    if (headerHeight < minimumHeight) {
      this.setHeaderHeight(minimumHeight);
    } else {
      this.setHeaderHeight(headerHeight);
    }
  }

  public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
    // The position is ignored, so every row opens the same season list.
    Intent i = new Intent(getActivity(), SeasonListActivity.class);
    startActivity(i);
  }

  public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
    // The menu is cleared before inflating, so only this fragment's action bar items remain.
    menu.clear();
    inflater.inflate(R.menu.actionbar_indexfragment,menu);
    super.onCreateOptionsMenu(menu,inflater);
  }
}
