/*
 * Builds the navigation drawer from seven fixed entries; the sixth shows how many favorites the
 * "favorites" preferences hold as a JSON array. A preference listener is registered in
 * onCreateView and removed in onDestroyView, and it rebuilds the entries on any change to those
 * preferences. A click asks a hosting MainActivity to load the screen for that index and
 * highlights the entry in the inner NavigationAdapter. The adapter's active index is saved and
 * restored across recreation.
 */
package de.sylalix.sylalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.view.DataListFragment;
import de.sylalix.sylalix.view.DataListViewDelegate;
import de.sylalix.sylalix.view.NavigationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NavigationFragment extends DataListFragment implements AdapterView.OnItemClickListener, DataListViewDelegate {

	private NavigationAdapter adapter;
	private ArrayList<NavigationItem> _dataItems;
	/**
	 * Highlighted entry index taken from saved state; clicks later update only the adapter's copy,
	 * which onSaveInstanceState reads.
	 */
	public int activeItem = 0;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	// Navigation Drawer Class
	public NavigationFragment()
	{
		needsLoadData = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			activeItem = savedInstanceState.getInt("activeItem");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base view is created but not used; the drawer returns its own layout and points
		// listView into it.
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating the layout for this fragment
		ViewGroup sidebarView = (ViewGroup) inflater.inflate(R.layout.list_sidebar, container, false);

		listView = (ListView) sidebarView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		//reload the navigation items when the favorites change
		listener =	new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				//favorites have changed
				loadDataForListView();
			}
		};
		SharedPreferences sP = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		sP.registerOnSharedPreferenceChangeListener(listener);

		// The adapter must exist before onViewCreated applies the restored index and before
		// loadDataForListView hands it entries.
		setAdapter();
		return sidebarView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (activeItem > 0) {
			adapter.setActiveItem(activeItem);
		}
	}

	@Override
	public void onDestroyView()
	{
		App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroyView();
	}

	@Override
	public void setAdapter()
	{
		adapter = new NavigationAdapter(App.getAppContext());
		listView.setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		out.putInt("activeItem", adapter.getActiveItem());
		super.onSaveInstanceState(out);
	}

	public void loadDataForListView()
	{
		_dataItems = new ArrayList<NavigationItem>();
		// The list field is replaced even when detached, but only an attached fragment builds
		// entries and passes them to the adapter.
		if(!isAdded()) return; //getResources() needs the fragment to be attached to an activity
		String[] navMenuTitles = getResources().getStringArray(R.array.navigation_drawer_items);
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.navigation_drawer_icons);

		// Count the saved favorites
		SharedPreferences sharedPref = App.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		JSONArray favs = new JSONArray();
		try {
			// If the stored text does not parse as a JSON array, the empty default stays and the
			// counter reads 0.
			favs = new JSONArray(sharedPref.getString("data", ""));
		} catch (JSONException e) {
		}
		int countFavs = favs.length();

		// Entry i takes title i and icon i from two parallel resource arrays, with -1 as the icon
		// id when none is set; this order gives the index passed to loadFragmentForIndex on click.
		_dataItems.add(new NavigationItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
		_dataItems.add(new NavigationItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
		_dataItems.add(new NavigationItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
		_dataItems.add(new NavigationItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
		_dataItems.add(new NavigationItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
		// Only this entry shows a counter, e.g. "3" when three favorites are stored.
		_dataItems.add(new NavigationItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1), true, Integer.toString(countFavs)));
		_dataItems.add(new NavigationItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));

		navMenuIcons.recycle();
		adapter.setItems(_dataItems);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { loadFragmentForIndex(position); }

	public void loadFragmentForIndex(int index)
	{
		// Clicks that arrive while detached do nothing; the highlight is still set when the host
		// is another activity.
		if(getActivity() == null) return;
		if(getActivity() instanceof MainActivity)
		{
			((MainActivity)getActivity()).loadFragmentForIndex(index);
		}
		setActiveItem(index);
	}

	public void setActiveItem(int index)
	{
		adapter.setActiveItem(index);
		listView.setItemChecked(index, true);
		listView.setSelection(index);
	}

	/**
	 * Supplies the drawer rows from the entry list and draws the active one in the selected color;
	 * both setters call notifyDataSetChanged so the list redraws.
	 */
	public class NavigationAdapter extends BaseAdapter
	{
		private Context _context;

		protected LayoutInflater _inflater;
		private ArrayList<NavigationItem> _dataItems = null;

		/**
		 * Starts at 0, so the first entry is highlighted until another index is set.
		 */
		private Integer _activeItem = 0;

		public NavigationAdapter(Context context)
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this._context = context;
		}

		public void setItems(ArrayList<NavigationItem> data)
		{
			_dataItems = data;
			notifyDataSetChanged();
		}

		public void setActiveItem(int index)
		{
			_activeItem = index;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return (_dataItems != null) ? _dataItems.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return _dataItems.get(position);
		}

		public int getActiveItem()
		{
			return _activeItem;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder;

			// A new row is inflated, and its child views cached in a holder, only when no recycled
			// row is passed in.
			if(view == null)
			{
				holder = new ViewHolder();
				view = _inflater.inflate(R.layout.listitem_sidebar_navi, null);

				holder.imgIcon = (ImageView) view.findViewById(R.id.icon);
				holder.txtTitle = (TextView) view.findViewById(R.id.title);
				holder.txtCount = (TextView) view.findViewById(R.id.counter);
				view.setTag(holder);
			} else
			{
				holder = (ViewHolder) view.getTag();
			}

			holder.imgIcon.setImageResource(_dataItems.get(position).getIcon());
			holder.txtTitle.setText(_dataItems.get(position).getTitle());

			// Set the color of the text and icon based on if the item is currently
			// the active item or not.
			Integer textColor = ContextCompat.getColor(_context,R.color.sidebar_text_default);
			if(_activeItem == position)
				textColor = ContextCompat.getColor(_context,R.color.sidebar_text_selected);

			// The icon gets the same color as the title, through a filter on its drawable.
			holder.imgIcon.getDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
			holder.txtTitle.setTextColor(textColor);

			if(_dataItems.get(position).getCounterVisibility()) {
				holder.txtCount.setText(_dataItems.get(position).getCount());
				// A recycled row may come with the counter hidden
				holder.txtCount.setVisibility(View.VISIBLE);
			} else
				// Hide the counter view
				holder.txtCount.setVisibility(View.GONE);

			return view;
		}
	}

	/**
	 * Holds a row's three child views so they are looked up once per inflated row.
	 */
	public static class ViewHolder
	{
		public ImageView imgIcon;
		public TextView txtTitle;
		public TextView txtCount;
	}
}
