/*
 * Binds to Google Play's in-app billing service and runs purchases and consumes against it,
 * reporting outcomes to listeners as IabResult values. startSetup binds and, once connected,
 * checks in-app billing support. launchPurchaseFlow gets a buy intent and starts it, and the
 * activity must pass its result to handleActivityResult, which verifies the signature, builds a
 * Purchase and calls the stored purchase listener. consumeAsync calls the service on a worker
 * thread and answers on the main looper. mAsyncOperation allows one operation at a time from
 * flagStartAsync to flagEndAsync, and disposing either refuses or waits on it.
 */
package com.prirara.whale.slot.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// Talks to Google Play's in-app billing service (API version 3): set-up, purchase flow and consume,
// one async operation at a time.
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are made by this helper itself, apart from Play's own response codes, which
     * are zero or positive; IabResult counts anything but 0 as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Always the application context, set in the constructor, so binding and unbinding do not
     * depend on an activity's lifetime.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs and again after a disconnect or unbind;
     * launchPurchaseFlow and consumeAsync call it directly, so setup must have succeeded first.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Name of the running async operation, or null when none runs; only read and written under the
     * synchronized methods that set and clear it.
     */
    String mAsyncOperation;
    /**
     * Set by disposeWhenFinished so that flagEndAsync unbinds when the running operation ends.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Request code of the last purchase flow started; handleActivityResult ignores results with
     * any other code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * When no service answers the bind intent, the listener gets response 3 at once and nothing is
     * bound, so mServiceConn stays null and a later unbind skips unbindService.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // The support check's code becomes the setup result as is, so a nonzero answer
                    // from Play reaches the listener unchanged, and a RemoteException turns into
                    // -1001.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The setup result arrives only through onServiceConnected above, not from this call.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws before touching the service if an operation is already running, so the listener
        // is not called in that case.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // On success the method returns with the operation still flagged; only
            // handleActivityResult clears it. For example, if Play answers 7, the code below
            // clears the flag and calls the listener with IabResult(7, "Unable to buy item") and a
            // null purchase.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts so that a result arriving through
                // onActivityResult can be matched to this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The answer comes back to the activity's onActivityResult with this request code,
                // and that activity must forward it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    // Returns false for a request code that is not the purchase flow's; else answers its listener.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that does not match leaves the async flag set.
        if (requestCode != mRequestCode) return false;
        // Cleared before the listener runs so the listener can start a consume at once; if
        // disposeWhenFinished was called meanwhile, this unbinds and clears mPurchaseListener, and
        // then the result is only logged.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        if (resultCode != Activity.RESULT_OK) {
            // Any result code other than OK or CANCELED, for example a custom one, gives -1006.
            result = resultCode == Activity.RESULT_CANCELED
                    ? new IabResult(IABHELPER_USER_CANCELLED, "User canceled.")
                    : new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            // When RESPONSE_CODE is absent it counts as OK, and then the two strings below decide.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        // Null after unbind, in which case no listener hears of the purchase.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // SHA1withRSA over the purchase data, against the app's public key; key and signature are Base64.
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded again on each call; malformed Base64 throws
            // IllegalArgumentException, which is caught below and gives false.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // data must be verified before any change to it.
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    // Consumes on a background thread; the listener is called on the main looper.
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws while a purchase flow or another consume is still flagged.
        flagStartAsync("consume");
        // Bound to the main looper, so callers on any thread, including one without a looper, get
        // the listener on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Play identifies the purchase by its token, taken from the parsed purchase
                    // data.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult consumeResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the operation on the main thread just before the listener runs, so
                        // the listener can start the next one; a pending disposeWhenFinished
                        // unbinds here.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    public synchronized void dispose() throws IabAsyncInProgressException {
        // A purchase flow counts as running from its start until its result is handled.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                    + mAsyncOperation + ") is in progress.");
        }
        unbind();
    }

    // Disposes now, or once the running async operation ends.
    public synchronized void disposeWhenFinished() {
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            unbind();
        }
    }

    /**
     * A second call finds mServiceConn null and skips unbindService; dropping the purchase
     * listener means a later purchase result reaches no one.
     */
    void unbind() {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Check and set happen under one lock, so two threads cannot both start. For example, while a
     * purchase is pending, a consume gets an exception that names both operations.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) unbind();
    }
}
