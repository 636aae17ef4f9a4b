/*
 * Robolectric tests that launch MainActivity from the manifest's launcher intent and drive its
 * native calls: clipboard, toast, web dialog, Soma sign-in and pay, and Google Play billing. What
 * the game is sent is read back from the log under the tag UnityPlayer, as JSON after a prefix
 * built from the names given to initUnityCall. The billing tests make the bind intent resolvable
 * to a local billing service and then act as Play by calling onActivityResult with data signed by
 * a fresh RSA key. Work posted to the main looper runs only when a test calls idle().
 */
package com.prirara.whale.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.prirara.whale.slot.util.IabBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test: a fresh activity is taken through setup and given the game object and
     * method names used by gameGot.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        activity.initUnityCall("GameManager", "OnNativeCall");
    }

    /**
     * Toasts, dialogs and billing callbacks posted to the main looper run only here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the last message the game got through UnityPlayer.UnitySendMessage
    private static JSONObject gameGot() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("GameManager.OnNativeCall: "));
        return new JSONObject(msg.substring("GameManager.OnNativeCall: ".length()));
    }

    /**
     * Fails with a NullPointerException if no alert dialog has been shown.
     */
    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchesFromTheManifestLauncherIntent() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // An attached decor view shows that setup took the activity through to a visible window.
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void copyPutsTextOnTheClipboard() {
        activity.copy("invite-42");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void showToastShowsTheText() {
        activity.showToast("hello");
        idle();
        // The toast is checked only after idle(), so it may be posted to the main looper rather
        // than shown at once.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWebShowsThePageInADialog() {
        activity.startWeb("https://example.com/help");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content frame holds the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Starts sign-in, takes the activity it started for a result and feeds resultCode and answer
     * back through receiveResult, which delivers them to the activity's onActivityResult.
     */
    private JSONObject signIn(int resultCode, Intent answer) throws Exception {
        activity.somaLogin();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, answer);
        return gameGot();
    }

    @Test
    public void somaLoginAnswersTheGame() throws Exception {
        activity.initSoma();
        Intent signedIn = new Intent().putExtra("token", "tk").putExtra("expires", 3600L)
                .putExtra("open_id", "u1").putExtra("name", "Ann").putExtra("avatar", "http://a/1.png");
        JSONObject got = signIn(Activity.RESULT_OK, signedIn);
        assertEquals(1, got.getInt("type"));
        assertEquals(1, got.getInt("mess"));
        JSONObject data = got.getJSONObject("data");
        assertEquals("tk", data.getString("token"));
        // The extra "expires" is expected under the key "expire".
        assertEquals(3600L, data.getLong("expire"));
        assertEquals("u1", data.getString("open_id"));
        assertEquals("Ann", data.getString("name"));
        assertEquals("http://a/1.png", data.getString("avatar"));

        // A cancelled screen without data is expected to give mess 0.
        assertEquals(0, signIn(Activity.RESULT_CANCELED, null).getInt("mess"));
        // OK without a token is an error in the sign-in manager and is expected to give mess -1.
        assertEquals(-1, signIn(Activity.RESULT_OK, new Intent()).getInt("mess"));
    }

    @Test
    public void somaPaySignsTheOrder() {
        activity.initSoma();
        activity.somaPay("order-1", "p1", "Coins", "100 coins", "img", "100", "1", "100", "Whale");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SomaPay");
        String order = logs.get(logs.size() - 1).msg;
        // The sign is compared with a fixed value for exactly these arguments, so changing any
        // argument or the way the sign is made breaks this test.
        assertTrue(order, order.contains("order order-1 ") && order.endsWith(" sign 0b2e4b7dc5f247feb6b173e18c0314f2"));
    }

    @Test
    public void googlePayWithoutPlayAnswersFailure() throws Exception {
        // The key is never decoded here, because no billing service resolves and setup ends with
        // response 3.
        activity.initGooglePay("unused");
        // the game calls from its own thread, which has no looper
        Thread game = new Thread(() -> activity.PurchaseGoods("coins_100", "1"));
        game.start();
        // Joining first, then idling, makes work posted from the game thread run before the result
        // is read.
        game.join();
        idle();
        JSONObject got = gameGot();
        // Type 2 marks a Google Play payment answer, and mess 0 a failure.
        assertEquals(2, got.getInt("type"));
        assertEquals(0, got.getInt("mess"));
        assertTrue(lastAlert().contains("Billing service unavailable"));
    }

    private static KeyPair newKeys() throws Exception {
        // Each call gives a new 2048-bit pair, so a second call yields a key that the installed
        // public key cannot verify.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private KeyPair installPlayAndInit() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Makes queryIntentServices non-empty, so startSetup goes on to bind.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // bindService then hands over this local binder, which the billing Stub's asInterface
        // finds through queryLocalInterface.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app));
        KeyPair keys = newKeys();
        // The X.509 encoding matches the X509EncodedKeySpec that verifyPurchase decodes, and the
        // plain Base64 alphabet decodes under Android's Base64.DEFAULT.
        activity.initGooglePay(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Lets onServiceConnected and the setup listener run before the test buys.
        idle();
        return keys;
    }

    // Play's purchase screen answers through onActivityResult with the request code it was started with
    private JSONObject playAnswers(int resultCode, String purchaseData, KeyPair signer) throws Exception {
        // Signs the same UTF-8 bytes with the same SHA1withRSA algorithm that verifyPurchase
        // checks.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(signer.getPrivate());
        sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(sig.sign()));
        // Uses the request code the purchase flow passed to startIntentSenderForResult, so
        // handleActivityResult accepts the result.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, answer);
        return gameGot();
    }

    /**
     * The purchase token is not empty, so the local service's consume returns 0, and the payload 7
     * matches the second argument to PurchaseGoods.
     */
    private static final String PAID = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.prirara.whale.slot\","
            + "\"productId\":\"coins_100\",\"purchaseTime\":1,\"purchaseState\":0,"
            + "\"developerPayload\":\"7\",\"purchaseToken\":\"tok-1\"}";

    @Test
    public void googlePayPurchaseIsVerifiedAndConsumed() throws Exception {
        KeyPair keys = installPlayAndInit();
        activity.PurchaseGoods("coins_100", "7");
        JSONObject got = playAnswers(Activity.RESULT_OK, PAID, keys);
        assertEquals(2, got.getInt("type"));
        assertEquals(1, got.getInt("mess"));
        JSONObject data = got.getJSONObject("data");
        assertEquals("GPA.1", data.getString("orderId"));
        assertEquals("tok-1", data.getString("purchaseToken"));
        assertEquals("coins_100", data.getString("productId"));
        assertEquals("7", data.getString("developerPayload"));
        // The consume runs on its own thread and posts back to the main looper, so the loop sleeps
        // and idles until a toast appears, for up to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("pay successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePayCancelledOrForgedAnswersFailure() throws Exception {
        KeyPair keys = installPlayAndInit();
        activity.PurchaseGoods("coins_100", "7");
        // A cancelled screen makes the helper report -1005.
        assertEquals(0, playAnswers(Activity.RESULT_CANCELED, PAID, keys).getInt("mess"));
        assertTrue(lastAlert().contains("Error purchasing"));

        activity.PurchaseGoods("coins_100", "7");
        // Data signed with a different key fails verifyPurchase and the helper reports -1003.
        assertEquals(0, playAnswers(Activity.RESULT_OK, PAID, newKeys()).getInt("mess"));
        assertTrue(lastAlert().contains("Signature verification failed"));
    }

    @Test
    public void googlePaySecondPurchaseWhilePendingAnswersFailure() throws Exception {
        installPlayAndInit();
        activity.PurchaseGoods("coins_100", "7");
        // No result was fed back for the first purchase, so its async flag is still set and this
        // second call cannot start.
        activity.PurchaseGoods("coins_200", "8");
        assertEquals(0, gameGot().getInt("mess"));
        assertTrue(lastAlert().contains("Another async operation in progress"));
    }

    @Test
    public void destroyUnbindsBillingAndUnregistersTheReceiver() throws Exception {
        installPlayAndInit();
        ShadowApplication shadowApp = shadowOf(app);
        // After setup, exactly one service connection is bound.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertTrue(shadowApp.getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof IabBroadcastReceiver));
        // The test expects destroy to unbind billing and unregister the purchases-updated
        // receiver.
        controller.pause().stop().destroy();
        assertEquals(0, shadowApp.getBoundServiceConnections().size());
        assertTrue(shadowApp.getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof IabBroadcastReceiver));
    }
}
