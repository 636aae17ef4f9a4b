// Stand-in for Soma's pay service, which is not rebuilt: it answers unpaid. It logs the order it was asked
// to charge and calls the registered purchase callback's onCancel(); nothing makes it pay.
package com.braranor.somasdk.purchase;

import android.app.Activity;
import android.util.Log;

import com.braranor.somasdk.CallbackManager;
import com.braranor.somasdk.SomaCallback;

public class PurchaseManager {
    private static final PurchaseManager instance = new PurchaseManager();
    private SomaCallback<PurchaseResult> callback;

    public static PurchaseManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, SomaCallback<PurchaseResult> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callback = null;
    }

    public void startPurchase(Activity activity, PurchaseClient.Request request) {
        Log.i("SomaPay", "order " + request.app_order_id + " product " + request.product_id
                + " amount " + request.money_amount + " sign " + request.sign);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
