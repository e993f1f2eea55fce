/*
 * Base list fragment that turns JSON results into a sectioned list. Subclasses load data in
 * loadDataForListView(), store it in data and dataGroups, and call handleDataResults() or
 * handleDataError(). setDataForListView() then indexes items and groups by key.
 * sortDataForListView() buckets item keys per group and optionally orders items and groups.
 * setDataForAdapter() then rebuilds the adapter with header rows and item rows. The views, loader
 * and adapter are created in onCreateView(), so this pipeline and the handlers need that to have
 * run first.
 */
package de.sylalix.sylalix.view;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DataListFragment extends ListFragment implements DataListView, DataListViewDelegate, AppListView, AdapterView.OnItemClickListener {

    public DataListViewDelegate delegate;

    protected View view;
    public ListView listView;
    public View header;
    public View footer;

    public DataListAdapter adapter;
    public JSONObject data;
    public JSONObject dataGroups;
    /**
     * Subclasses turn this off to stop onViewCreated() from loading automatically.
     */
    public int page = 1;

    public boolean needsLoadData = true;
    /**
     * Both result handlers reset this to false.
     */
    public boolean waitForData = false;

    public NotificationView notification;
    public LoaderView loader;

    public Menu optionsMenu;

    /**
     * Subclasses may swap this before onCreateView(). The layout must contain a ListView with id
     * android.R.id.list.
     */
    public int layout = R.layout.list_data;

    public DataListOptions dataOptions = new DataListOptions();
    
    /**
     * model, key, displayField and foreignKey are field names read from each item. The group*
     * fields are the same names read from each group. orderBy fields are compared as strings.
     */
    public class DataListOptions {
        public String model = null;
        public String key = "id";
        public String displayField = "name";
        public String foreignKey = null;
        public String orderBy = null;
        public Boolean orderByInverse = false;

        public String groupModel = null;
        public String groupKey = "id";
        public String groupDisplayField = "name";
        public String groupOrderBy = null;
        public Boolean groupOrderByInverse = false;

        public String notFoundMessage;

        public DataListOptions () {
            this.notFoundMessage = "No data.";
        }
    }

    /**
     * _dData maps item key to item, and _dDataGroups maps group key to group. _dDataSorted maps a
     * group key to an array of item keys. _dDataSortedCategories holds group keys in display
     * order. The two _dOrderBy maps hold the value each key is sorted by.
     */
    protected JSONObject _dData = null;
    protected JSONObject _dDataGroups = null;
    protected JSONObject _dDataSorted;
    protected JSONArray _dDataSortedCategories;
    protected JSONObject _dOrderByData;
    protected JSONObject _dOrderByDataCategories;

    public DataListFragment() {
        // Replaces the default message with the localized one, so the app context must be
        // available when the fragment is constructed.
        this.dataOptions.notFoundMessage = App.getAppContext().getResources().getString(R.string.no_results);
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView summaryView;
    }

    /**
     * Holds rows in two parallel lists, _data and _rowType, that share indexes. Every add, remove
     * and clear updates both lists.
     */
    public class DataListAdapter extends BaseAdapter {
        protected static final int TYPE_ITEM = 0;
        protected static final int TYPE_HEADER = 1;
        protected ArrayList<JSONObject> _data = new ArrayList<JSONObject>();
        protected ArrayList<Integer> _rowType = new ArrayList<Integer>();
        protected LayoutInflater _inflater;

        public DataListAdapter (Context context) {
            this._inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            this._data.clear();
            this._rowType.clear();
            notifyDataSetChanged();
        }

        public void addItem(final JSONObject item) {
            this._data.add(item);
            this._rowType.add(TYPE_ITEM);
            notifyDataSetChanged();
        }

        public void addSection(final String title) {
            JSONObject item = new JSONObject();
            try {
                item.put("_title", title);
            } catch (JSONException e) {
            }

            this._data.add(item);
            this._rowType.add(TYPE_HEADER);
            notifyDataSetChanged();
        }

        public void removeItem(int position) {
            this._data.remove(position);
            this._rowType.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they cannot be clicked.
            return (getItemViewType(position)==TYPE_HEADER ? false : true);
        }

        @Override
        public int getItemViewType(int position) {
            return this._rowType.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two row types so that a recycled convertView always has the layout of
            // its type.
            return 2;
        }

        @Override
        public int getCount() {
            return this._data != null ? this._data.size() : 0;
        }

        @Override
        public JSONObject getItem(int position) {
            return this._data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = this.getItemViewType(position);

            ViewHolder holder;

            // The ViewHolder is stored in the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                View view;

                switch (type) {
                    case TYPE_HEADER:
                        view = this._inflater.inflate(R.layout.listview_section, null);
                        holder.titleView = (TextView) view.findViewById(android.R.id.title);
                        break;
                    case TYPE_ITEM:
                    default:
                        view = this._inflater.inflate(R.layout.listitem_data, null);
                        holder.titleView = (TextView) view.findViewById(android.R.id.title);
                        holder.summaryView = (TextView) view.findViewById(android.R.id.summary);
                        break;
                }

                view.setTag(holder);
                convertView = view;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject data = this._data.get(position);

            switch (type) {
                case TYPE_HEADER:
                    holder.titleView.setText(data.optString("_title"));
                    break;
                default:
                    holder.titleView.setText(data.optString("_title"));
                    // optString yields "" for a missing "_summary", so the row shows an empty
                    // summary unless the item carries that field.
                    holder.summaryView.setText(data.optString("_summary"));
                    break;
            }

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // The view and list are kept across view recreation. Because the fields stay set, the
        // header and footer are added only once and before setAdapter() runs.
        if(this.view == null) {
            this.view = inflater.inflate(this.layout, container, false);
            this.listView = (ListView) this.view.findViewById(android.R.id.list);
        }

        if(this.header == null) {
            this.header = View.inflate(App.getAppContext(), R.layout.listview_header, null);
            this.listView.addHeaderView(this.header, null, false);
        }

        if(this.footer == null) {
            this.footer = View.inflate(App.getAppContext(), R.layout.listview_footer, null);
            this.listView.addFooterView(this.footer, null, false);
        }

        if(this.loader == null) {
            this.loader = new LoaderView(this.getActivity());
        }

        if(this.notification == null) {
            this.notification = new NotificationView(this.getActivity());
        }

        setAdapter();

        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only loads the first time. A recreated view with data already present keeps the existing
        // adapter rows.
        if(this.data==null && this.needsLoadData) {
            this.getData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(this.notification != null) {
            this.notification.clear();
        }
    }

    @Override
    public void getData() {
        this.loadDataForListView();
    }

    @Override
    public void loadDataForListView() {
        // load data and call handleDataResults();
    }

    public void handleDataResults(final JSONObject output, final JSONObject options) {
        this.waitForData = false;
        this.loader.hide();

        // override to handle data results

    }

    /**
     * An IOException shows the connection message, and any other error shows the read message.
     * Tapping the notification hides it and retries through getData().
     */
    public void handleDataError(final Throwable error, final JSONObject options) {
        this.waitForData = false;
        this.loader.hide();

        String errorString;

        if (error instanceof IOException) {
            errorString = this.getResources().getString(R.string.data_could_not_connect_to_server);
        } else {
            errorString = this.getResources().getString(R.string.data_could_not_read_data_from_server);
        }

        this.notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataListFragment.this.notification.hide();
                DataListFragment.this.getData();
            }
        });
        this.notification.setImageResource(R.drawable.icon_reload);
        this.notification.show(errorString);

        Timber.d("Error loading data: "+error);
    }

    public void setAdapter() {
        // The adapter is reused, so its rows survive a recreated view.
        if(this.adapter==null) {
            this.adapter = new DataListAdapter(App.getAppContext());
        }

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Rebuilds both indexes from scratch. Items sharing a key overwrite each other, so two items
     * with id "5" leave one entry. Without dataGroups, one "none" group with no display field is
     * used, which gives a single unlabeled section.
     */
    public void setDataForListView () {
        this._dData = new JSONObject();
        this._dDataGroups = new JSONObject();

        if(this.data!=null) {
            JSONArray dataItems = this.data.optJSONArray(this.dataOptions.model);
            for (int i = 0; i < dataItems.length(); i += 1) {
                String itemKey = dataItems.optJSONObject(i).optString(this.dataOptions.key);
                JSONObject itemValue = dataItems.optJSONObject(i);
                try {
                    this._dData.put(itemKey, itemValue);
                } catch (JSONException e) {
                }
            }
        }

        if(this.dataGroups!=null) {
            JSONArray categoryItems = this.dataGroups.optJSONArray(this.dataOptions.groupModel);
            for (int i = 0; i < categoryItems.length(); i += 1) {
                String catId = categoryItems.optJSONObject(i).optString(this.dataOptions.groupKey);
                JSONObject catValue = categoryItems.optJSONObject(i);
                try {
                    this._dDataGroups.put(catId, catValue);
                } catch (JSONException e) {
                }
            }
        } else {
            try {
                this._dDataGroups.put("none", new JSONObject());
            } catch (JSONException e) {
            }
        }

        this.sortDataForListView();
    }

    /**
     * Item keys are bucketed by their foreignKey value. When foreignKey is unset or the item lacks
     * that field, the item falls into "none". Buckets whose key is not in _dDataGroups are never
     * shown by setDataForAdapter().
     */
    public void sortDataForListView () {
        this._dDataSorted = new JSONObject();
        this._dDataSortedCategories = new JSONArray();
        this._dOrderByData = new JSONObject();
        this._dOrderByDataCategories = new JSONObject();

        // Sort data
        Iterator<String> it = this._dData.keys();
        while (it.hasNext()) {
            String dataKey = it.next();
            JSONObject dataItem = this._dData.optJSONObject(dataKey);
            String itemKey = dataItem.optString(this.dataOptions.key);
            String categoryKey = dataItem.optString(this.dataOptions.foreignKey, "none");

            if(!this._dDataSorted.has(categoryKey)) {
                try {
                    this._dDataSorted.put(categoryKey, new JSONArray());
                } catch (JSONException e) {
                }
            }

            try {
				JSONArray previousItem = this._dDataSorted.optJSONArray(categoryKey);
				previousItem.put(itemKey);
				this._dDataSorted.put(categoryKey, previousItem);
                if(this.dataOptions.orderBy!=null) {
                    this._dOrderByData.put(itemKey, dataItem.optString(this.dataOptions.orderBy));
                }
			} catch (JSONException e) {
			}
        }

        // Sort categories
        Iterator<String> ii = this._dDataGroups.keys();
        while (ii.hasNext()) {
            String catKey = ii.next();
            JSONObject catItem = this._dDataGroups.optJSONObject(catKey);
            try {
				this._dDataSortedCategories.put(catKey);
                if(this.dataOptions.groupOrderBy!=null) {
                    // Groups lacking the groupOrderBy field sort as "none".
                    this._dOrderByDataCategories.put(catKey, catItem.optString(this.dataOptions.groupOrderBy, "none"));
                }
			} catch (JSONException e) {
			}
        }

        // Order by anything?
        if(this._dOrderByData.length()>0) {
            Iterator<String> cc = this._dDataSorted.keys();
            while (cc.hasNext()) {
                String key = cc.next();
                JSONArray items = this._dDataSorted.optJSONArray(key);
                List<String> list = new ArrayList<String>();
                for (int i=0; i<items.length(); i+=1) {
                    list.add(items.optString(i));
                }
                Collections.sort(list, new Comparator<String> () {
                    public int compare(String a, String b) {
                        String a_value = DataListFragment.this._dOrderByData.optString(a);
                        String b_value = DataListFragment.this._dOrderByData.optString(b);
                        Boolean inverse = DataListFragment.this.dataOptions.orderByInverse;

                        // The comparison is by string, so "10" sorts before "9". Items without the
                        // orderBy field get "" and come first unless orderByInverse flips the
                        // order.
                        int compared = a_value.compareTo(b_value);

                        return inverse ? (- compared) : compared;
                    }
                });
                JSONArray newSection = new JSONArray();
                for(int i=0; i<list.size(); i+=1) {
                    newSection.put(list.get(i));
                }
                try {
					this._dDataSorted.put(key, newSection);
				} catch (JSONException e) {
                    
				}
            }
        }

        if(this._dOrderByDataCategories.length()>0) {
            List<String> list = new ArrayList<String>();
            for(int i=0; i<this._dDataSortedCategories.length(); i+=1) {
                list.add(this._dDataSortedCategories.optString(i));
            }
            Collections.sort(list, new Comparator<String> () {
                public int compare(String a, String b) {
                    String a_value = DataListFragment.this._dOrderByDataCategories.optString(a);
                    String b_value = DataListFragment.this._dOrderByDataCategories.optString(b);
                    Boolean inverse = DataListFragment.this.dataOptions.groupOrderByInverse;

                    int compared = a_value.compareTo(b_value);

                    return inverse ? (- compared) : compared;
                }
            });
            JSONArray newArr = new JSONArray();
            for(int i=0; i<list.size(); i+=1) {
                newArr.put(list.get(i));
            }
            this._dDataSortedCategories = newArr;
        }

        // Prepare DataListAdapter
        this.setDataForAdapter();
    }

    public void setDataForAdapter() {
        // Clearing first lets this be rerun without duplicating rows.
        this.adapter.clear();

        for (int i=0; i<this._dDataSortedCategories.length(); i+=1) {
            String catId = this._dDataSortedCategories.optString(i);
            
            String sectionTitle = this.getTitleForSection(catId);
            // A header row is added only when the group has groupDisplayField, so the "none"
            // fallback group has no heading.
            if(sectionTitle != null) {
                this.adapter.addSection(sectionTitle);  
            }

            
            if(this._dDataSorted.has(catId)) {
                JSONArray section = this._dDataSorted.optJSONArray(catId);
                for (int ii=0; ii<section.length(); ii+=1) {
                    String dataKey = section.optString(ii);
                    this.adapter.addItem(this.getDataForItem(dataKey));
                }
            }
        }
    }

    /**
     * Existing "_title" and "_id" values are kept. Otherwise they are filled from displayField and
     * key, which the adapter then displays.
     */
    public JSONObject getDataForItem(String id) {
        JSONObject item = this._dData.optJSONObject(id);
        
        if(!item.has("_title")) {
            try {
                item.put("_title", item.optString(this.dataOptions.displayField));
            } catch (JSONException e) {
            }
        }

        if(!item.has("_id")) {
            try {
                item.put("_id", item.optString(this.dataOptions.key));
            } catch (JSONException e) {
            }
        }

        return item;
    }

    public String getTitleForSection(String catId) {
        String title = null;

        JSONObject cat = this._dDataGroups.optJSONObject(catId);
        
        if(cat!=null) {
            if(cat.has(this.dataOptions.groupDisplayField)) {
                title = cat.optString(this.dataOptions.groupDisplayField);
            }
        }
        
        return title;
    }

    public void setListViewHeader() {
        TextView heading = (TextView) this.header.findViewById(android.R.id.title);

        // Hides an empty title so it takes no space. Callers set the text first and then call
        // this.
        if(heading.getText().toString().length() == 0) {
            heading.setVisibility(View.GONE);
        } else {
            heading.setVisibility(View.VISIBLE);
        }
    }
    
    public void setListViewFooter() {
        TextView heading = (TextView) this.footer.findViewById(android.R.id.title);

        if(heading.getText().toString().length() == 0) {
            heading.setVisibility(View.GONE);
        } else {
            heading.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebinds a visible row in place by passing its current view as convertView. With first
     * visible position 10 and position 12, child 2 is used. Positions count the header row.
     */
    public void updateItemAtPosition(int position) {
        int visiblePosition = this.listView.getFirstVisiblePosition();
        View view = this.listView.getChildAt(position - visiblePosition);
        this.listView.getAdapter().getView(position, view, this.listView);
    }

    public View getViewAtPosition(int position, ListView listView) {
        int firstPosition = listView.getFirstVisiblePosition();
        // With first position 3 and 5 children, the visible range is 3 to 7. Outside that range, a
        // new unattached view is built.
        int lastPosition = firstPosition+listView.getChildCount()-1;

        if(position >= firstPosition && position <= lastPosition) {
            return listView.getChildAt(position-firstPosition);
        } else {
            return listView.getAdapter().getView(position, null, listView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only logs the click. Subclasses override this to react.
        Log.i("DataListFragment", "itemclick");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored so subclasses can change its items later.
        this.optionsMenu = menu;
    }
}
