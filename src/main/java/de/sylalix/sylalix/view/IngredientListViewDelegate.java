/*
 * Ingredient-specific delegate type that adds nothing to DataListViewDelegate.
 */
package de.sylalix.sylalix.view;

public interface IngredientListViewDelegate extends DataListViewDelegate {
}
