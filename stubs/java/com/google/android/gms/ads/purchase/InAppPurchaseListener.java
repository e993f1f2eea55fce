// Stand-in for the ads SDK's in-app purchase listener (ad service, not served here).
package com.google.android.gms.ads.purchase;

public interface InAppPurchaseListener {

    void onInAppPurchaseRequested(InAppPurchase inAppPurchase);
}
