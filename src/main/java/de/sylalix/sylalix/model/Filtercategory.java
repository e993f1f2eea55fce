/*
 * Filter categories, read only from the filtercategories.json file through the file data source.
 */
package de.sylalix.sylalix.model;

public class Filtercategory extends AppModel implements AppModelDelegate {


    public Filtercategory() {
        name = "Filtercategory";
        useFile = "filtercategories.json";
        dataSource = AppModel.DataSource.File;
    }


}
