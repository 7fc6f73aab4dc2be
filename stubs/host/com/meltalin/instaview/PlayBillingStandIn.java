// Stand-in for Google Play's in-app billing service (a billing service, not to be had here). It
// answers unpaid: nothing is owned, and its purchase screen answers cancelled unless a test's own
// call sets another answer.
package com.meltalin.instaview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public int inventoryQueries;
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent answer = new Intent().putExtra("RESPONSE_CODE", 1);

    // registers the service with the device, as an installed Play Store would have it
    public PlayBillingStandIn() {
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, this);
    }

    // what the purchase screen answers next
    public void setAnswer(int resultCode, Intent answer) {
        this.resultCode = resultCode;
        this.answer = answer;
    }

    // the purchase screen that the activity started gives its answer
    public boolean answerPurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request != null) {
            shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
        }
        return request != null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && type.equals("inapp") ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle buy = new Bundle();
        // Always 0, even for an owned sku, where Play answers 7; the payload is ignored.
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        inventoryQueries++;
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    /**
     * The purchase token is ignored; only the last purchase answer that was set decides.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // owned only when a test's own answer sold it
        return resultCode == Activity.RESULT_OK ? 0 : 8;
    }
}
