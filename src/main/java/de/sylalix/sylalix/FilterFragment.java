/*
 * Drives a sidebar list of search filters grouped by category, and stores which filters the user
 * has ticked. Filter and Filtercategory models are both queried, and the list is built only after
 * both replies have arrived. The selection is held as a JSON object that maps filter ids to true.
 * It is saved in the "searchfilters" preferences under "selected" whenever it changes, and read
 * back on load. A header shows how many filters are selected and offers a reset button. The
 * adapter renders category headers and tickable filter rows from the shared selection.
 */
package de.sylalix.sylalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.model.AppModelDelegate;
import de.sylalix.sylalix.model.Filter;
import de.sylalix.sylalix.model.Filtercategory;
import de.sylalix.sylalix.view.DataListFragment;
import de.sylalix.sylalix.view.DataListViewDelegate;
import de.sylalix.sylalix.view.LoaderView;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends DataListFragment implements AppModelDelegate,AdapterView.OnItemClickListener,DataListViewDelegate {
  public ViewGroup headerView;
  public Filter filterModel;
  public Filtercategory filtercategoryModel;
  /**
   * Holds only selected ids, each mapped to true. Deselected ids are removed rather than set to
   * false, so length() equals the number of selected filters.
   */
  private JSONObject filtersSelected = new JSONObject();

  public FilterFragment() {
    super();
    // The Filter model is created with the Search type, so this list offers search filters.
    this.filterModel = new Filter(Filter.FilterType.Search);
    this.filtercategoryModel = new Filtercategory();
    this.needsLoadData = true;
  }

  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    ViewGroup view = (ViewGroup)inflater.inflate(R.layout.list_sidebar,container,false);
    this.listView = ((ListView)view.findViewById(android.R.id.list));
    // The loader must exist before any data load, because the inherited loading flow may use it.
    this.loader = new LoaderView(getActivity());

    // setAdapter needs listView, so it has to run after the list lookup above.
    setAdapter();

    // headerView is used by updateFilterHeader. Because of that, loadDataForListView can only run
    // once this view has been created.
    headerView = (ViewGroup)view.findViewById(R.id.header);
    ViewGroup filterHeaderView = (ViewGroup)inflater.inflate(R.layout.filter_header,container,false);
    headerView.addView(filterHeaderView);
    ((Button)headerView.findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        resetFilter();
      }
    });

    return view;
  }

  public void onResume() {
    super.onResume();
    if (App.canSendStats()) {
      try {
        App.getTracker().trackScreenView("/filter");
        Answers.getInstance().logCustom(new CustomEvent("Filter"));
      } catch (NullPointerException e) {
      }
    }
  }

  public void setAdapter() {
    Log.i("FilterFragment","setAdapter()");
    this.adapter = new FilterAdapter(App.getAppContext());
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(this);
  }

  /**
   * Both finds run independently and report back through handleDataResults or handleDataError, in
   * either order.
   */
  public void loadDataForListView() {
    this.page = 1;
    this.waitForData = true;

    this.filterModel.delegate = this;
    this.filterModel.find("all");
    this.filtercategoryModel.delegate = this;
    this.filtercategoryModel.find("all");

    // The stored text must be a JSON object. The "[]" default, or any other non-object text,
    // throws a JSONException that is ignored here, so filtersSelected keeps its previous value.
    SharedPreferences settings = App.getAppContext().getSharedPreferences("searchfilters", Context.MODE_PRIVATE);
    try {
      this.filtersSelected = new JSONObject(settings.getString("selected","[]"));
    } catch (JSONException e) {
    }

    updateFilterHeader();
  }

  /**
   * Each reply fills its own half. The first reply to arrive only stores its data.
   * setDataForListView is called once both data and dataGroups are non-null, whichever reply comes
   * second.
   */
  public void handleDataResults(JSONObject data,JSONObject info) {
    if (info.optString("model").equals("Filter")) {
      this.data = data;
      // Filter rows are keyed by "id", labelled by "name", and linked to their category through
      // "cat".
      this.dataOptions.model = "Filter";
      this.dataOptions.key = "id";
      this.dataOptions.displayField = "name";
      this.dataOptions.foreignKey = "cat";
    }

    if (info.optString("model").equals("Filtercategory")) {
      this.dataGroups = data;
      this.dataOptions.groupModel = "Filtercategory";
      this.dataOptions.groupKey = "id";
      this.dataOptions.groupDisplayField = "name";
    }

    if (this.data != null && this.dataGroups != null) {
      setDataForListView();
    }
  }

  /**
   * Clearing the failed half keeps the both-present check in handleDataResults false. The list is
   * therefore not rebuilt from a mix of fresh and stale data.
   */
  public void handleDataError(Throwable throwable,JSONObject info) {
    if (info.optString("model").equals("Filter")) {
      this.data = null;
    }

    if (info.optString("model").equals("Filtercategory")) {
      this.dataGroups = null;
    }
  }

  public void updateFilterHeader() {
    Button resetButton = (Button)headerView.findViewById(R.id.reset);
    // Reset is disabled when nothing is selected. The counter shows the plain number, for example
    // "3" after three filters are ticked.
    if (filtersSelected.length() == 0) {
      resetButton.setEnabled(false);
    } else {
      resetButton.setEnabled(true);
    }
    ((TextView)headerView.findViewById(R.id.counter)).setText(filtersSelected.length() + "");
  }

  public void resetFilter() {
    // A fresh empty object is persisted as "{}". notifyDataSetChanged then redraws every row so
    // that all tick marks disappear.
    filtersSelected = new JSONObject();
    SharedPreferences settings = App.getAppContext().getSharedPreferences("searchfilters", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("selected", filtersSelected.toString());
    // commit writes synchronously, so the stored selection is already current when this method
    // returns.
    editor.commit();

    updateFilterHeader();
    this.adapter.notifyDataSetChanged();
  }

  public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
    // Clicking toggles the filter. Ticking id "7" adds "7": true, and clicking it again removes
    // the key.
    String filterId = adapter.getItem(position).optString("id");

    if (filtersSelected.optBoolean(filterId,false) == true) {
      filtersSelected.remove(filterId);
    } else {
      try {
        filtersSelected.put(filterId,true);
      } catch (JSONException e) {
      }
    }

    SharedPreferences settings = App.getAppContext().getSharedPreferences("searchfilters", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("selected", filtersSelected.toString());
    editor.commit();

    // Only the clicked row is redrawn, and then the header counter is refreshed to match.
    updateItemAtPosition(position);
    updateFilterHeader();
  }

  /**
   * Caches the row's subviews in the row's tag so that recycled rows skip findViewById.
   * checkedView is set only for filter rows.
   */
  public static class ViewHolder {
    public TextView titleView;
    public TextView checkedView;
  }

  public class FilterAdapter extends DataListFragment.DataListAdapter {
    /**
     * These values are compared with getItemViewType for each position, to tell filter rows from
     * category header rows.
     */
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_HEADER = 1;
    protected Context _context;

    public FilterAdapter(Context context) {
      super(context);
      this._context = context;
    }

    public View getView(int position,View convertView,ViewGroup parent) {
      FilterFragment.ViewHolder holder = null;
      int rowType = getItemViewType(position);

      // A new row is inflated only when there is no recycled view. A recycled view is assumed to
      // come from the same row type, so its tag holds a matching holder.
      if (convertView == null) {
        holder = new FilterFragment.ViewHolder();
        switch (rowType) {
        case TYPE_ITEM:
          convertView = this._inflater.inflate(R.layout.listitem_sidebar_filter,null);
          holder.titleView = (TextView)convertView.findViewById(android.R.id.title);
          holder.checkedView = (TextView)convertView.findViewById(R.id.checked);
          break;

        case TYPE_HEADER:
          convertView = this._inflater.inflate(R.layout.listitem_sidebar_header,null);
          holder.titleView = ((TextView)convertView.findViewById(R.id.title));
          break;
        }
        convertView.setTag(holder);
      } else {
        holder = (FilterFragment.ViewHolder)convertView.getTag();
      }

      // Rows read the "_title" and "_id" fields of the adapter's entries, not the raw model
      // fields.
      JSONObject item = _data.get(position);

      switch (rowType) {
      case TYPE_ITEM:
        holder.titleView.setText(Html.fromHtml(item.optString("_title")));
        holder.checkedView.setText(Html.fromHtml("&#10003;"));

        int color;
        String itemId = item.optString("_id");
        // Visibility and colour are set in both branches. A recycled row therefore never keeps the
        // tick or the colour from the filter it showed before.
        if (filtersSelected.optBoolean(itemId,false) == true) {
          holder.checkedView.setVisibility(View.VISIBLE);
          color = ContextCompat.getColor(this._context, R.color.sidebar_text_selected);
        } else {
          holder.checkedView.setVisibility(View.GONE);
          color = ContextCompat.getColor(this._context, R.color.sidebar_text_default);
        }
        holder.titleView.setTextColor(color);
        holder.checkedView.setTextColor(color);
        break;

      case TYPE_HEADER:
        holder.titleView.setText(item.optString("_title"));
        break;
      }

      return convertView;
    }
  }
}
