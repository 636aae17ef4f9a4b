package com.prirara.whale.slot;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start: Robolectric is the host. Launches the app's launcher activity from its manifest, plays the
// game's part once and prints what the game got. Run with `mvn -q test -Dtest=Start`.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.initUnityCall("GameManager", "OnNativeCall");
        activity.PurchaseGoods("coins_100", "1");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("the game got " + item.msg);
        }
    }
}
