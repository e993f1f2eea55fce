// Stand-in for the in-app billing helper's inventory (billing service, not served here): the
// purchases by SKU; the stand-in's inventory holds none.
package de.sylalix.sylalix.lib.purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
