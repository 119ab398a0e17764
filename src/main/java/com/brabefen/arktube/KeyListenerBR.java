/*
 * Forwards every broadcast it receives, with its context, to KeyListener.handleIntent and does no
 * work of its own.
 */
package com.brabefen.arktube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeyListenerBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyListener.handleIntent(context, intent);
    }
}
