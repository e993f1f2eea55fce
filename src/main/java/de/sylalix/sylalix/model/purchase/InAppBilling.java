/*
 * Wraps Google Play in-app billing through IabHelper and caches whether the "adfree" product is
 * owned. The constructor starts setup, and a successful setup triggers an inventory query. That
 * query's listener writes the result into shared preferences, where purchasedProduct() reads it
 * later. Purchases are launched through purchaseProduct(), and their results only arrive if the
 * host activity forwards them to onActivityResult(). destroy() releases the helper, and both
 * callbacks stop when they find it null.
 */
package de.sylalix.sylalix.model.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.lib.purchase.IabHelper;
import de.sylalix.sylalix.lib.purchase.IabResult;
import de.sylalix.sylalix.lib.purchase.Inventory;
import de.sylalix.sylalix.lib.purchase.Purchase;

import timber.log.Timber;

public class InAppBilling {

    private Activity activity;
    private IabHelper helper;

    public InAppBilling(Activity activity) {
        this.activity = activity;

        // Each character is XORed with 2 before the string is passed to IabHelper.
        String decodedKey = decodePublicKey("OKK@KhCL@eisjikE;u2@CSGDCCMACS:COKK@AeIACSGCrK1JPg:raP`MrP--w73hud{[ZX7{7OL3rzgsK4d7kaOHJ;o3grQahvEPUUhk15W5Jo1T4JzKhLFmvPkieJj1hxRR0p0vHHDg7XeLe{pt)W;etFs-KMM0MdSOUJwj0X`XOhXIM-cUl0[jKiFXr6IOqHt3SUQTj25AFkCLR3ghiPFZSV[T2RA4kNMj3C0:pIgE@iMnQOkei[Tm{EwD0zVWlc:v2t{N11W4[`GgX2cvN0pn5{au`cx6uvfe2GOEfiWd;ImQ24H5U)ihRlH3RiknAWQj0I5qIDI42DCGroqCt4uWmNrzzVKM1;VVvZPVcGMMS2)VeLCmQNFINhAPZKhWISKFCSC@", 2);

        helper = new IabHelper(this.activity, decodedKey);

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Timber.d("Problem setting up In-app Billing: " + result);
                } else {
                    Timber.d("In-app Billing is fully set up!");

                    // destroy() may null the helper before setup completes, so the query is
                    // skipped in that case.
                    if (helper == null) return;

                    Timber.d("Setup successful. Querying inventory.");
                    // gotInventoryListener is a field initializer, so it is already assigned when
                    // this callback runs after the constructor.
                    helper.queryInventoryAsync(gotInventoryListener);
                }
            }
        });
    }

    public boolean canMakePurchases() {
        return helper.subscriptionsSupported();
    }

    /**
     * Returns the stored flag for this sku, or false if nothing was written. Only "adfree" is
     * written here, so this reflects the last successful inventory query.
     */
    public boolean purchasedProduct(String sku) {
        SharedPreferences sharedPrefs = App.getAppContext().getSharedPreferences("de.sylalix.sylalix", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(sku, false);
    }

    public void purchaseProduct(String sku, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener, String user) {
        // An IllegalStateException from the helper is turned into a short toast and a log line
        // rather than being propagated to the caller.
        try {
            helper.launchPurchaseFlow(activity, sku, App.getRequestCode(),
                    purchaseFinishedListener, user);
        } catch (IllegalStateException e) {
            Toast.makeText(App.getAppContext(), App.getAppContext().getResources().getString(R.string.inappbilling_error),
                    Toast.LENGTH_SHORT).show();

            Timber.e("Error purchasing product: " + e);
        }
    }

    /**
     * The host activity must forward its results here so the purchase listener is called. The
     * helper's return value is passed back unchanged.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return helper.handleActivityResult(requestCode, resultCode, intent);
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Timber.d("Query inventory finished.");

            if(helper == null) return;

            if (result.isFailure()) {
                Timber.d("Failed to query inventory: " + result);
                return;
            }

            Timber.d("Query inventory was successful.");

            SharedPreferences sharedPrefs = App.getAppContext().getSharedPreferences("de.sylalix.sylalix", Context.MODE_PRIVATE);

            // The flag is rewritten on every successful query, so a missing purchase resets it to
            // false. A failed query returns early and leaves the previous value in place.
            boolean isAdfree = false;
            Purchase adFreePurchase = inventory.getPurchase("adfree");
            if(adFreePurchase != null && verifyDeveloperPayload(adFreePurchase)) {
                isAdfree = true;
            }

            sharedPrefs.edit().putBoolean("adfree", isAdfree).apply();

            Timber.d("User is " + (isAdfree ? "adfree" : "NOT adfree"));
        }
    };

    /**
     * The null check lets this be called more than once. Nulling the field also stops pending
     * callbacks from using a disposed helper.
     */
    public void destroy() {
        if(helper!=null) {
            helper.dispose();
        }

        helper = null;
    }

    /**
     * XOR is its own inverse, so applying the same value twice restores the input, for example 'A'
     * (65) ^ 2 = 'C' (67) and 'C' ^ 2 = 'A'.
     */
    private String decodePublicKey(String encoded, int chiper) {
        char[] array = encoded.toCharArray();

        for (int i = 0; i < array.length; i++) {
            array[i] = (char) (array[i] ^ chiper);
        }

        return String.valueOf(array);
    }
}
