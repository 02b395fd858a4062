/*
 * Accepts broadcasts but does nothing with them, since onReceive is empty.
 */
package com.ixlerel.dev664634.app1098552;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
