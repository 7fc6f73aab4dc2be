/*
 * Wraps Play's billing service, bound over AIDL, for one-time products. startSetup binds the
 * service and keeps it only if it reports billing support. Querying, purchasing and consuming each
 * answer IABHELPER_NOT_SET_UP while service is null. Inventory queries and consumption run on
 * their own threads and report through mainHandler. A purchase goes through Play's own screen,
 * whose result the activity must pass to handleActivityResult. Owned and new purchases alike are
 * accepted only when their signature verifies against the key given to the constructor. dispose
 * unbinds and clears the service.
 */
package com.meltalin.instaview.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Google Play in-app billing, API version 3, for the app's in-app products
public class IabHelper {
    /**
     * 0, 1, 3 and 6 are response codes Play itself returns; the negative ones are made here for
     * failures that happen before or outside Play's answer.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_NOT_SET_UP = -1008;
    private static final int API_VERSION = 3;
    /**
     * The type string Play uses for one-time in-app products, passed in every service call.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * consumeAsync reports through this whatever the outcome, so the result has to be checked.
     */
    public interface OnPurchaseSuccessListener {
        void onPurchaseSuccess(Purchase info, IabResult result);
    }

    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Non-null only from an OK answer to isBillingSupported until a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * The pending purchase flow's request code and listener, kept between launchPurchaseFlow and
     * handleActivityResult; a new flow overwrites them, so only one can be pending.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so holding it and binding through it
        // keeps no activity alive.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        // setPackage makes the bind intent explicit, aimed only at the Play Store app, which newer
        // Android versions require for service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When nothing answers the intent, setup fails at once and synchronously, before any bind.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Android calls onServiceConnected on the main thread; a RemoteException or
                    // any other exception here becomes IABHELPER_REMOTE_EXCEPTION.
                    response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // A service that answers anything but OK is not stored, so later calls report not
                // set up.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    service = connected;
                }
                listener.onSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Calls made after this report not set up until the connection returns and
                // isBillingSupported answers OK again.
                service = null;
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // the owned purchases; sku details are not asked for, only owned purchases count here
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final OnInventoryListener listener) {
        if (service == null) {
            listener.onQueryInventoryFinished(notSetUp(), null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks for the first page of owned purchases.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel, so signature i belongs to data i. An entry
                        // that fails verification is left out rather than failing the query, so
                        // the result can be OK with fewer purchases.
                        for (int i = 0; i < data.size(); i++) {
                            Purchase purchase = verified(data.get(i), signatures.get(i));
                            if (purchase != null) {
                                inventory.addPurchase(purchase);
                            }
                        }
                    }
                    // The result carries Play's own response code, so a non-OK answer reaches the
                    // listener with an empty inventory.
                    result = new IabResult(response, "Inventory refresh.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // Copied into a final variable so the posted Runnable can capture it.
                final IabResult finished = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finished, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        if (service == null) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The request code and listener are saved only once Play has given a buy intent.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // Play's screen answers in the activity's onActivityResult under this request code.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception here, including a RemoteException from getBuyIntent, is reported as
            // IABHELPER_SEND_INTENT_FAILED.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    // the answer of Google Play's purchase screen; false when it is not for the purchase flow
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no flow pending, are left to the
        // caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Clearing the listener first makes a second result for the same code return false instead
        // of being reported twice.
        purchaseListener = null;
        // A null intent counts as an error, and a missing RESPONSE_CODE extra counts as OK.
        // Example: resultCode RESULT_CANCELED with code 0 becomes 1, user canceled; with code 7 it
        // stays 7.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed or canceled."), null);
            return true;
        }
        // The purchase JSON and its signature arrive as extras; if either is missing, verified
        // returns null and the result is IABHELPER_VERIFICATION_FAILED.
        Purchase purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        listener.onIabPurchaseFinished(purchase == null
                ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnPurchaseSuccessListener listener) {
        if (service == null) {
            listener.onPurchaseSuccess(purchase, notSetUp());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // Consuming by token lets the same product be bought again; the token comes
                    // from the verified purchase JSON.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseSuccess(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        if (connection != null) {
            // dispose can run more than once; a later call finds connection null and only clears
            // the fields.
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }

    private IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }

    // the purchase when its signature verifies (SHA1withRSA) against the app's public key, else null
    private Purchase verified(String data, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            // The key is Base64 decoded as an X.509 public key encoding; a bad key, data or
            // signature throws, and the exception is logged, not passed to the caller.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            check.update(data.getBytes("UTF-8"));
            // Only a verifying signature builds a Purchase; JSON without productId makes the
            // constructor throw, which also lands in the catch.
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(data);
            }
        } catch (Exception e) {
            log("Purchase not verified: " + e);
        }
        return null;
    }

    private void log(String message) {
        // Log lines appear only after enableDebugLogging(true).
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }
}
