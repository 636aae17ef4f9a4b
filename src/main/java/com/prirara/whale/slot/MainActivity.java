/*
 * Connects a Unity game to two services: Soma SDK login and payment, and Google Play in-app
 * billing through IabHelper. Unity calls the public methods, and results go back to Unity as JSON
 * strings through UnitySendMessage, tagged with a NativeCallType code and a mess result code (1
 * for success, 0 for cancel or failure, -1 for error). initGooglePay must finish its asynchronous
 * setup before PurchaseGoods can start a flow. onActivityResult uses the isSomaLogin flag to send
 * each returned activity result either to the Soma callback manager or to the billing helper.
 * onDestroy releases the receiver, the helper and the callbacks.
 */
package com.prirara.whale.slot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.braranor.somasdk.CallbackManager;
import com.braranor.somasdk.SomaCallback;
import com.braranor.somasdk.SomaSdk;
import com.braranor.somasdk.common.SomaException;
import com.braranor.somasdk.login.LoginManager;
import com.braranor.somasdk.login.LoginResult;
import com.braranor.somasdk.purchase.PurchaseClient;
import com.braranor.somasdk.purchase.PurchaseManager;
import com.braranor.somasdk.purchase.PurchaseResult;
import com.prirara.whale.slot.util.IabBroadcastReceiver;
import com.prirara.whale.slot.util.IabHelper;
import com.prirara.whale.slot.util.IabResult;
import com.prirara.whale.slot.util.MD5Util;
import com.prirara.whale.slot.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import webview.WebDeal;

public class MainActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Fetched once in onCreate; copy depends on it being set.
     */
    private ClipboardManager myClipboard;
    private ClipData myClip;
    /**
     * Shared by the login and purchase managers. It is created in initSoma, receives activity
     * results in onActivityResult and is unregistered in onDestroy; it stays null if initSoma is
     * never called.
     */
    private CallbackManager callbackManager;
    /**
     * Set just before the Soma login screen opens and cleared after the next activity result, so
     * that one result reaches the Soma callbacks instead of the billing helper.
     */
    private boolean isSomaLogin = false;
    /**
     * Becomes true only when the asynchronous billing setup succeeds. PurchaseGoods refuses to
     * launch a flow until then, and once it is true initGooglePay creates no new helper.
     */
    private boolean isGooglePayInit = false;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    static final String TAG = "GOOGLEPAY";

    /**
     * Holds the key from the latest initGooglePay call; the helper receives it when it is created.
     */
    String base64EncodedPublicKey;

    /**
     * Target object and method for UnityPlayer.UnitySendMessage; until initUnityCall sets both,
     * results are built but never delivered.
     */
    String UnityClassName;
    String UnityFunctionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        WebDeal.setActivity(this);
    }

    /**
     * Unity must call this before any login or purchase result can reach it.
     */
    public void initUnityCall(String c, String f){
        UnityClassName  = c;
        UnityFunctionName = f;
    }

    void UnitySendMessage(int type , int mess){
        UnitySendMessage(type,mess,null);
    }

    /**
     * Builds {"type":..,"mess":..,"data":..} and leaves out data when it is null; for example, a
     * cancelled login produces {"type":1,"mess":0}.
     */
    void UnitySendMessage(int type , int mess,JSONObject data){
        try {
            JSONObject json = new JSONObject();
            json.put("type",type);
            json.put("mess",mess);
            if(data!=null){
                json.put("data",data);
            }
            String str = json.toString();
            // the payload may carry login and purchase tokens, so only type and result are logged
            Log.i("UnitySendMessage:", "type:" + type + " mess:" + mess + "\n");
            // When initUnityCall has not run, the message is dropped without any error.
            if(UnityFunctionName != null && UnityClassName != null) {
                UnityPlayer.UnitySendMessage(UnityClassName, UnityFunctionName, str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the primary clip with plain text labelled "text"; onCreate must have run first so
     * the clipboard is set.
     */
    public void copy(String text)
    {
        myClip = ClipData.newPlainText("text", text);
        myClipboard.setPrimaryClip(myClip);
    }

    public void showToast(String text) {

        // Posted to the main looper so that callers on other threads, such as Unity's, can still
        // show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast mToast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
                mToast.setText(text);
                mToast.show();
            }
        });
    }

    public void timeShowAd(long milliseconds) {
    }

    /**
     * Returns a fixed string and has no side effects.
     */
    public String test() {
        return "this is test link";
    }

    /**
     * Sets up the SDK and registers the login and purchase callbacks on one callback manager; call
     * it before somaLogin or somaPay so results have a listener. Calling it again creates a new
     * manager and replaces the reference.
     */
    public void initSoma() {
        SomaSdk.setApplicationId("YOUR_SOMA_APP_ID");
        SomaSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new SomaCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.i("LOGIN","------token received");
                        Log.i("LOGIN", "expire:" + loginResult.getAccessToken().getExpires()
                                + "\nopen_id:" + loginResult.getUserInfo().getOpen_id()
                                + "\nname:" + loginResult.getUserInfo().getName()
                                + "\navatar:" + loginResult.getUserInfo().getAvatar()
                                + "\n");

                        // If a put fails, the partly filled object is still sent with mess 1.
                        JSONObject result = new JSONObject();
                        try {
                            result.put("token",loginResult.getAccessToken().getToken());
                            result.put("expire",loginResult.getAccessToken().getExpires());
                            result.put("open_id",loginResult.getUserInfo().getOpen_id());
                            result.put("name",loginResult.getUserInfo().getName());
                            result.put("avatar",loginResult.getUserInfo().getAvatar());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Success sends the token data with mess 1; cancel sends 0 and error sends
                        // -1, both without data.
                        UnitySendMessage(NativeCallType.somalogin,1,result);
                    }

                    @Override
                    public void onCancel() {
                        UnitySendMessage(NativeCallType.somalogin,0);
                    }

                    @Override
                    public void onError(SomaException error) {
                        UnitySendMessage(NativeCallType.somalogin,-1);
                    }
                });

        PurchaseManager.getInstance().registerCallback(callbackManager,
                new SomaCallback<PurchaseResult>() {
                    @Override
                    public void onSuccess(PurchaseResult purchaseResult) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(SomaException error) {

                    }
                });
    }

    /**
     * The flag must be set before the login activity starts so that onActivityResult hands its
     * result to callbackManager.
     */
    public void somaLogin() {
        isSomaLogin = true;
        LoginManager.getInstance()
                .logInWithReadPermissions(this);
    }

    public void somaPay(String app_order_id,String product_id,String product_name,String description,String unit_img,String unit_price,String quantity,String money_amount,String merchant_name) {
        String open_id = "";
        String app_secret = "";

        // The signature is the MD5 of open_id, app_order_id, money_amount and app_secret joined in
        // that order, and it travels with the request.
        String sign = MD5Util.enCode(open_id+app_order_id+money_amount+app_secret);

        final PurchaseClient.Request request = new PurchaseClient.Request(app_order_id, product_id, product_name,
                description, unit_img, unit_price, quantity, money_amount,merchant_name, sign);
        // The outcome arrives on the purchase callback registered in initSoma.
        PurchaseManager.getInstance().startPurchase(this, request);
    }

    /**
     * Starts a Google Play purchase for sku and passes r_index as the flow's extra data. Failures
     * before launch send mess 0 to Unity and show an alert; a launched flow reports through
     * mPurchaseFinishedListener.
     */
    public void PurchaseGoods(String sku, String r_index ) {

        if(isGooglePayInit) {
            try {
                // RC_REQUEST ties the returned activity result to this flow when the helper
                // handles it.
                mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, r_index);
            } catch (IabHelper.IabAsyncInProgressException e) {
                UnitySendMessage(NativeCallType.PurchaseGoods,0);
                complain("Error launching purchase flow. Another async operation in progress.");
            }
        }
        else {
            UnitySendMessage(NativeCallType.PurchaseGoods,0);
            complain("Problem setting up in-app billing:Billing service unavailable on device. ");
        }
    }

    /**
     * Starts billing setup unless an earlier setup already succeeded. The outcome only sets
     * isGooglePayInit; Unity gets no message for it.
     */
    public void initGooglePay(String base64EncodedPublicKey) {

        this.base64EncodedPublicKey = base64EncodedPublicKey;


        if(!isGooglePayInit) {
            Log.d(TAG, "Creating IAB helper.");
             mHelper = new IabHelper(this, base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh no, there was a problem.
                        Log.d(TAG, "Problem setting up in-app billing: " + result);
                        // On failure the helper is disposed and cleared, so later null checks skip
                        // billing work; the flag stays false, so initGooglePay can be called
                        // again.
                        try {
                            mHelper.dispose();
                            mHelper = null;
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        isGooglePayInit = false;
                    } else {
                        // IAB is fully set up; listen for purchase updates.
                        if (mHelper != null) {

                            // Registered only after a successful setup, with this activity as its
                            // listener through receivedBroadcast.
                            mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                            // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this
                            // receiver.
                            registerReceiver(mBroadcastReceiver, broadcastFilter, RECEIVER_EXPORTED);

                            Log.d(TAG, "Setup successful. Querying inventory.");
                            isGooglePayInit = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs when a purchase flow ends, and returns without reporting if the helper has been
     * disposed. On failure it shows an alert and sends mess 0. On success it starts an
     * asynchronous consume, then reports the purchase details with mess 1 at once, without waiting
     * for the consume result.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener= new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                UnitySendMessage(NativeCallType.PurchaseGoods,0);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            try {
                // Any exception from starting the consume is swallowed, so the purchase is still
                // reported to Unity.
                consumeProduct(purchase, false, "pay successfully", "pay fail");
            } catch (Exception e) {

            }

            // A JSON failure here still sends the partly filled object with mess 1.
            JSONObject mresult = new JSONObject();
            try {
                mresult.put("orderId",purchase.getOrderId());
                mresult.put("purchaseToken",purchase.getToken());
                mresult.put("signature",purchase.getSignature());
                mresult.put("itemtype",purchase.getItemType());
                mresult.put("purchaseState",purchase.getPurchaseState());
                mresult.put("productId",purchase.getSku());
                mresult.put("purchaseTime",purchase.getPurchaseTime());
                mresult.put("developerPayload",purchase.getDeveloperPayload());
                mresult.put("packageName",purchase.getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UnitySendMessage(NativeCallType.PurchaseGoods,1,mresult);
        }
    };

    /**
     * The Soma path calls super first, then the callback manager, and clears the flag so the next
     * result goes to billing. On the billing path, if mHelper is null nothing else runs, not even
     * the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(isSomaLogin) {
            super.onActivityResult(requestCode, resultCode, data);
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            isSomaLogin = false;
        }
        else {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            if (mHelper != null) {
                // Pass on the activity result to the helper for handling
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves (here's where you'd
                    // perform any handling of activity results not related to in-app
                    // billing...
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
            }
        }
    }

    /**
     * Consumes the purchase asynchronously and reports the outcome only as a toast. needNext set
     * to true suppresses the success toast, while a failure always shows failMsg. The callback
     * does nothing if the helper was disposed meanwhile.
     */
    private void consumeProduct(Purchase purchase ,boolean needNext ,String successMsg,String failMsg) {
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if(mHelper != null){
                        if (result.isSuccess()) {
                            //成功
                            Log.e("PayMethodActivity", "Problem setting up In-app Billing: " + result);
                            if(!needNext) {
                                Toast.makeText(getApplicationContext(), successMsg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
                            //失败
                        }
                    }
                }
            });

        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // Reached when another helper operation is still running, so the consume never starts.
            Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void receivedBroadcast() {
    }

    /**
     * Delegates to WebDeal, which received this activity in onCreate.
     */
    public void startWeb(String url) {
        WebDeal.startWeb(url);
    }

    /**
     * The receiver exists only if billing setup succeeded. disposeWhenFinished lets a pending
     * helper operation finish before release. Callbacks are unregistered only if initSoma ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        if(callbackManager !=null){
            LoginManager.getInstance().unregisterCallback(callbackManager);
            PurchaseManager.getInstance().unregisterCallback(callbackManager);
        }
    }

    /**
     * Logs the message as an error and shows it in a modal alert.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds the dialog on the caller's thread and shows it through runOnUiThread, so background
     * callbacks can use it; the OK button has no listener and only dismisses.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bld.create().show();
            }
        });
    }
}
