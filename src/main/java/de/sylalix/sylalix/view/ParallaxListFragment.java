/*
 * A list fragment with a header image and title behind the list. The header shrinks as the list
 * scrolls, which fakes a parallax effect, and an optional translucent action bar fades its
 * background in as the header collapses. onCreateView() inflates the layout once and reuses the
 * view, list header, footer, loader and adapter when it runs again. onScroll() sets the header
 * height from the first row's top and, in translucent mode, sets the action bar alpha. Two status
 * fields remember the last colors applied to the title and menu icons, so updates are skipped
 * unless the status changes or force is set. The info menu item opens a dialog built from the
 * mediaInfo markdown.
 */
package de.sylalix.sylalix.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.helper.TypefaceCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.markdown4j.Markdown4jProcessor;

public class ParallaxListFragment extends DataListFragment implements DataListView, DataListViewDelegate, AppListView, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Created only in onCreate() when actionBarIsTranslucent is set. onScroll() changes its alpha
     * between 0 and 255.
     */
    public Drawable actionBarBackgroundDrawable;
    /**
     * Also used as the list's top padding, so the first row starts below the header.
     */
    protected int headerHeight = 0;
    public int headerMinHeight = 0;
    protected RelativeLayout headerLayout;
    protected ImageView headerImageView;
    protected TextView headerTextView;
    public String mediaInfo = "";
    public String mediaCreditUrl = "";
    /**
     * Status 0 selects actionbar_text and status 1 selects actionbar_text_transparent. Any other
     * value applies no color but is still stored.
     */
    public int statusActionBarText = 0;
    /**
     * Status 1 tints icons with actionbar_text_translucent. Any other status uses tintColor().
     */
    public int statusOptionsMenuIcons = 0;
    public int actionBarIcon = R.drawable.icon_back;
    /**
     * Must be set before onCreate(), which reads it to create the background drawable that
     * onScroll() then uses.
     */
    public Boolean actionBarIsTranslucent = false;

    // MARK: - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (actionBarIsTranslucent) {
            // set custom background-drawable
            actionBarBackgroundDrawable = ContextCompat.getDrawable(App.getAppContext(), R.drawable.background_actionbar);
            // Alpha 0 makes the action bar start fully transparent over the header image.
            actionBarBackgroundDrawable.setAlpha(0);

            // update actionbar
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setBackgroundDrawable(actionBarBackgroundDrawable);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeAsUpIndicator(actionBarIcon);
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set actionbar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        // setup view
        if (view == null) {
            // The inflated view and its lookups are kept, so a second onCreateView() returns the
            // same layout without searching for the views again.
            view = inflater.inflate(R.layout.list_data_parallax, container, false);

            headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
            headerImageView = (ImageView) view.findViewById(R.id.header_image);
            headerTextView = (TextView) view.findViewById(R.id.header_title);

            listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnScrollListener(this);

            // The header starts transparent with height 0 until a caller sets a real image and
            // height.
            setHeaderImageResource(android.R.color.transparent, 0);
        }

        // list header
        if (header == null) {
            // Added only once, as a non-selectable list header. Item positions passed to click
            // callbacks count it as position 0.
            header = View.inflate(App.getAppContext(), R.layout.listview_header, null);
            listView.addHeaderView(header, null, false);
        }

        // list footer
        if (footer == null) {
            footer = View.inflate(App.getAppContext(), R.layout.listview_footer, null);
            listView.addFooterView(footer, null, false);
        }

        // loader
        if (loader == null) {
            // One loader is created per fragment instance and kept across view recreation.
            loader = new LoaderView(getActivity());
        }

        Typeface lightCondensedFont = TypefaceCache.get("fonts/TitilliumWeb-Light.ttf", App.getAppContext());
        headerTextView.setTypeface(lightCondensedFont);
        headerTextView.setTextSize(40f);

        setAdapter();
        return this.view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Forced because the status values have not changed, yet a recreated view or toolbar still
        // needs its colors applied.
        onUpdateActionBarText(statusActionBarText, true);
        onUpdateOptionsMenuIcons(statusOptionsMenuIcons, true);
    }

    // MARK: - Setup

    @Override
    public void setAdapter() {

        // The adapter is created once, but the click listener is set again each time.
        if (adapter == null) {
            adapter = new DataListAdapter(App.getAppContext());
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(this);
    }

    // MARK: - Public

    public void setHeaderImageResource(int resource) {
        Picasso.with(App.getAppContext()).load(resource).placeholder(R.drawable.bgimage_placeholder).into(headerImageView);
    }

    public void setHeaderHeight(int height) {
        this.headerHeight = height;

        // adjust padding to adjust view
        listView.setPadding(0, height, 0, 0);
        headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        headerTextView.setMinHeight(height);
    }

    public void setHeaderImageResource(int image, int headerHeight) {
        setHeaderImageResource(image);
        setHeaderHeight(headerHeight);
    }

    public void setHeaderTitle(String title) {
        // KITKAT is API 19, so the extra line break is added on that version and older ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // extra line break on API 19 and below
            title += "\n";
        }

        headerTextView.setText(title);
    }

    public int tintColor() {
        return ContextCompat.getColor(App.getAppContext(), R.color.main_tint);
    }

    // MARK: - ListView Delegate

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list has no children, so there is no top to follow.
        if (listView.getChildCount() > 0) {
            // update layout height to fake parallax-scrolling
            View firstChild = listView.getChildAt(0);
            final int paddingTop = firstChild.getTop();

            // The header follows the first child's top. For example, with padding 300 scrolled by
            // 100, the top is 200 and the header becomes 200 high. Once the top goes negative, the
            // last height is kept. The height is only set when it changes, so the layout settles.
            if (paddingTop >= 0 && headerLayout.getLayoutParams().height != paddingTop) {
                RelativeLayout.LayoutParams params;
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paddingTop);
                headerLayout.setLayoutParams(params);
            }
        }

        if (actionBarIsTranslucent) {
            // update alpha of background of actionbar
            int actionBarHeight = App.getActionBarHeight();

            // This is the header's visible height minus the action bar's height, clamped to 0
            // through actionBarHeight in the next two steps.
            int controlHeight = headerLayout.getHeight() - ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();

            controlHeight = Math.max(controlHeight, 0);
            controlHeight = Math.min(controlHeight, actionBarHeight);

            // With actionBarHeight 56: a header 300 high gives a clamped value of 56 and alpha 0.
            // A header 84 high gives 28 and alpha 127. A header 56 high or less gives 0 and alpha
            // 255.
            int alpha = (int) ((1 - (float) controlHeight / (float) actionBarHeight) * 255);
            actionBarBackgroundDrawable.setAlpha(alpha);

            // update icons and title
            onUpdateActionBarText(0);
            onUpdateOptionsMenuIcons(0);
        }
    }

    // MARK: - Update actionbar

    public void onUpdateActionBarText(int status) {
        onUpdateActionBarText(status, false);
    }

    public void onUpdateActionBarText(int status, Boolean force) {

        // The title lookup and recoloring are skipped when the status is unchanged, because
        // onScroll() calls this on every scroll event.
        if (statusActionBarText == status && !force) {
            return;
        }

        int color = 0;
        switch (status) {
            case 0:
                color = R.color.actionbar_text;
                break;
            case 1:
                color = R.color.actionbar_text_transparent;
                break;
        }

        // The title is taken as the toolbar's first child view.
        Toolbar toolbar = ((Toolbar) getActivity().findViewById(R.id.action_bar));
        if (toolbar != null && color != 0) {
            TextView title = (TextView) toolbar.getChildAt(0);
            if (title != null) {
                title.setTextColor(ContextCompat.getColor(App.getAppContext(), color));
            }
        }

        statusActionBarText = status;
    }

    public void onUpdateOptionsMenuIcons(int status) {
        onUpdateOptionsMenuIcons(status, false);
    }

    public void onUpdateOptionsMenuIcons(int status, Boolean force) {

        if (statusOptionsMenuIcons == status && !force) {
            return;
        }

        Integer tint = tintColor();

        switch (status) {
            case 1:
                tint = ContextCompat.getColor(App.getAppContext(), R.color.actionbar_text_translucent);
                break;
        }

        // info button
        if (optionsMenu != null) {
            MenuItem m = optionsMenu.findItem(R.id.action_info);
            if (m != null) {
                // Tinting is skipped while the menu has not been created yet.
                m.getIcon().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // back button
        if (actionBarIsTranslucent) {
            // mutate() keeps this tint from spreading to other drawables loaded from the same
            // resource.
            Drawable drawable = ContextCompat.getDrawable(App.getAppContext(), actionBarIcon);
            if (drawable != null) {
                drawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

                ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
        }

        statusOptionsMenuIcons = status;
    }

    // MARK: - Media

    public void setMediaInfo(String htmlInfo) {
        // invalidate optionsmenu after setting mediaInfo
        this.mediaInfo = htmlInfo;
        // Invalidating reruns onCreateOptionsMenu(), which shows the info button only when
        // mediaInfo is not empty.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem infoButton = menu.findItem(R.id.action_info);

        if (infoButton != null) {
            infoButton.setVisible(!mediaInfo.equals(""));
        }

        super.onCreateOptionsMenu(menu, inflater);

        // The rebuilt menu items need their tint again, so both updates are forced even though the
        // stored status is unchanged.
        onUpdateActionBarText(statusActionBarText, true);
        onUpdateOptionsMenuIcons(statusOptionsMenuIcons, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // let the activity handle the event or show alert for info_button
        if (item.getItemId() == R.id.action_info) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Bildinformationen");

            String text = "";
            // If processing throws IOException, the text stays empty, so the dialog shows no
            // message and no URL is found in it.
            try {
                // interpret markdown and get the text
                text = (new Markdown4jProcessor()).process(mediaInfo);
            } catch (IOException e) {
            }

            // get matching urls from text
            List<String> urls = new ArrayList<String>();
            // The pattern matches an optional http or https scheme, then "://", a host made of
            // word characters, dots and dashes, an optional port, and an optional path with an
            // optional query.
            final Pattern urlPattern = Pattern.compile(
                    "(http|https)?://([-\\w\\.]+)+(:\\d+)?(/([\\w/_\\.]*(\\?\\S+)?)?)?",
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = urlPattern.matcher(text);
            while (matcher.find())
            {
                int matchStart = matcher.start(0);
                int matchEnd = matcher.end(0);
                String url = text.substring(matchStart, matchEnd);
                urls.add(url);
            }

            // mediaCreditUrl is replaced only when this text contains a URL. Otherwise it keeps
            // its earlier value.
            if (urls.size() > 0) {
                mediaCreditUrl = urls.get(0);
            }

            // remove html from text
            text = Html.fromHtml(text).toString();

            // Lines made up only of whitespace, as left by the HTML to text conversion, are
            // emptied before display.
            dialog.setMessage(text.replaceAll("(?m)^\\s+$", ""));
            dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // show button if there is an url
            if (!mediaCreditUrl.equals("")) {
                // The browser button appears only when a credit URL is known.
                dialog.setPositiveButton("Mehr", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaCreditUrl));
                        startActivity(browserIntent);
                        dialog.dismiss();
                    }
                });
            }

            dialog.create().show();
        }

        // The superclass is called even after the dialog is shown, so it can also handle the info
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty body required by AbsListView.OnScrollListener. All the scroll handling happens in
     * onScroll().
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }
}
