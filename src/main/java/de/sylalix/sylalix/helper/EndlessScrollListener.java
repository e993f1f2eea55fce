package de.sylalix.sylalix.helper;

import android.widget.AbsListView;

/**
 * Listener for infinite scrolling (lazy loading)
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener
{
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public int visibleThreshold = 5;

    public Selector loadDataSelector = null;

    // Whether a load was triggered and its rows have not arrived yet
    private boolean loading = false;
    // The item count when that load was triggered
    private int loadingTotal = 0;
    private boolean userScroll = false;

    public EndlessScrollListener(Selector loadDataSelector)
    {
        this.loadDataSelector = loadDataSelector;
    }

    /**
     * Loads more when the visible window ends within visibleThreshold items of the list end, and
     * only during a touch scroll. Example: 100 items, 10 visible, first visible 85 gives 90 <= 90,
     * which triggers.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Check if we have loaded enough.
        if (!loading && userScroll && (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)))
        {
            loading = true;
            loadingTotal = totalItemCount;
            // request more data through the selector
            if (loadDataSelector != null && loadDataSelector.exists())
                loadDataSelector.invoke();
        }
        // The flag is reset once the item count changes, so one load runs per new page of rows.
        if (totalItemCount != loadingTotal) {
            loading = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // A fling leaves the previous value in place, and only idle clears it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            userScroll = true;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            userScroll = false;
    }
}
