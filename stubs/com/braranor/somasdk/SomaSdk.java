// Stand-in for the Soma SDK's entry point (Soma sign-in and pay are an outside service, not rebuilt): keeps what it is given.
package com.braranor.somasdk;

import android.content.Context;

public class SomaSdk {
    private static String applicationId;
    private static Context applicationContext;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
