/*
 * Ingredient categories, read from the local ingredientcategories table with no API source.
 */
package de.sylalix.sylalix.model;

public class Ingredientcategory extends AppModel implements AppModelDelegate {


    public Ingredientcategory() {
        name = "Ingredientcategory";
        useTable = "ingredientcategories";
        dataSource = AppModel.DataSource.Db;
    }

}
