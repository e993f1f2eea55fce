package de.sylalix.sylalix.view;

/**
 * Hook where a list starts loading the data it will display.
 */
public interface DataListViewDelegate {
    public void loadDataForListView();
}
