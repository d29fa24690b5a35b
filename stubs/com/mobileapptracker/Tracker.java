// Stand-in for MobileAppTracker's attribution SDK receiver (ad attribution, not served here):
// onReceive logs that it got the intent and sends nothing.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Tracker", "stand-in received " + intent.getAction());
    }
}
