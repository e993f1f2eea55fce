// Stand-in for the in-app billing helper (billing service, not served here): sets up at once,
// finds nothing bought and answers every purchase as unpaid. The public key is taken and not used.
package de.sylalix.sylalix.lib.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_UNPAID = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private boolean setupDone;
    private boolean disposed;

    /**
     * Context and public key are both ignored, so no purchase signature is checked in this stub.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
        setupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public boolean subscriptionsSupported() {
        return setupDone && !disposed;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        if (listener != null) {
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        if (listener != null) {
            // The listener is called at once, before this method returns, with the unpaid code and
            // a null purchase; no purchase screen is started.
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_UNPAID, "Unpaid: " + sku + " was not bought."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so no activity result is claimed as a purchase result.
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkSetupDone(String operation) {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, cannot " + operation + ".");
        if (!setupDone) throw new IllegalStateException("IabHelper is not set up, cannot " + operation + ".");
    }
}
