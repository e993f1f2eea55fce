// Stand-in for the ads SDK's in-app purchase request (ad service, not served here).
package com.google.android.gms.ads.purchase;

public interface InAppPurchase {

    String getProductId();
}
