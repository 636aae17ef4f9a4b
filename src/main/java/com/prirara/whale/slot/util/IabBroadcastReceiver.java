package com.prirara.whale.slot.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Tells its listener when Google Play broadcasts that purchases were updated (the filter it is registered with).
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
