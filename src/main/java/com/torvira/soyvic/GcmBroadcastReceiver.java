/*
 * Handles an incoming push broadcast by reading the "custom" string from the intent's "data"
 * bundle and parsing it as JSON; any error, including a missing bundle or malformed JSON, is
 * caught and its stack trace printed.
 */
package com.torvira.soyvic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getBundleExtra("data");

        JSONObject customData = null;
        try {
            customData = new JSONObject(extras.getString("custom"));
            customData.has("a");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
