/*
 * Recipe-specific name for DataListViewDelegate that adds no members of its own.
 */
package de.sylalix.sylalix.view;

public interface RecipeListViewDelegate extends DataListViewDelegate {
}
