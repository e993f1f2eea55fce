/*
 * Holds the data of one navigation row as immutable values; the counter stays hidden and reads "0"
 * unless the four-argument constructor sets it.
 */
package de.sylalix.sylalix.view;

/**
 * One row of the navigation menu: title, icon and an optional counter.
 */
public class NavigationItem {

    private String title;
    private int icon;
    private boolean counterVisible = false;
    /**
     * The count is kept as text, so the caller decides how the number is formatted.
     */
    private String count = "0";

    public NavigationItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public NavigationItem(String title, int icon, boolean counterVisible, String count) {
        this(title, icon);
        this.counterVisible = counterVisible;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean getCounterVisibility() {
        return counterVisible;
    }

    public String getCount() {
        return count;
    }
}
