/*
 * Sets up in-app billing for this activity. onCreate builds an IabHelper and starts its
 * asynchronous setup, and a failed setup is only logged through Timber. onDestroy disposes of the
 * helper. The activity also acts as an InAppPurchaseListener, whose purchase callback takes no
 * action, and it keeps a billing service field that a ServiceConnection sets and clears.
 */
package de.sylalix.sylalix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;

import de.sylalix.sylalix.lib.purchase.IabHelper;
import de.sylalix.sylalix.lib.purchase.IabResult;

import timber.log.Timber;

public class InAppPurchaseActivity extends Activity implements InAppPurchaseListener {

  IInAppBillingService mService;

  IabHelper mHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // The helper is given this activity and a key string. Setup finishes asynchronously through
    // the listener below.
    mHelper = new IabHelper(this, "...");
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result)
      {
        if (!result.isSuccess()) {
          Timber.d("Problem setting up In-app Billing: " + result);
        }
      }
    });

    // The intent names the billing service action and is limited to the store's package.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
  }

  @Override
  public View onCreateView(String name, Context context, AttributeSet attrs) {
    // On connect, this connection turns the binder into the billing interface stored in mService,
    // and on disconnect it clears mService.
    ServiceConnection mServiceConn = new ServiceConnection() {
      public void onServiceDisconnected(ComponentName name) {
        mService = null;
      }

      public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
      }
    };

    return super.onCreateView(name, context, attrs);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The helper is disposed of and set to null on destroy, so it cannot be reused after its
    // connection is released.
    if (mHelper != null) mHelper.dispose();
    mHelper = null;
  }

  @Override
  public void onInAppPurchaseRequested(InAppPurchase inAppPurchase) {
    // A purchase has been requested
  }
}
