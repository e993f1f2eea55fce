/*
 * Lets a list screen refresh the visibility of its header and footer rows.
 */
package de.sylalix.sylalix.view;

public interface AppListView {
    public void setListViewHeader();
    public void setListViewFooter();
}
