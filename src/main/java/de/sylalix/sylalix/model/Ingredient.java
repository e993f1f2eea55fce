/*
 * Ingredients, read from the local ingredients table with no API source.
 */
package de.sylalix.sylalix.model;

public class Ingredient extends AppModel implements AppModelDelegate {


    public Ingredient() {
        name = "Ingredient";
        useTable = "ingredients";
        dataSource = AppModel.DataSource.Db;
    }

}
