/*
 * Keeps a static flag of whether the screen is on: screen-off broadcasts clear it and screen-on
 * broadcasts set it, while other actions leave it unchanged.
 */
package com.fenmeren.greenscreenlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;
		}
	}

}
