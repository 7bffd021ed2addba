package com.telnonix.EVLocSys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's broadcasts: the registration id the app sends its server (#312),
 * and custom messages, handed on to MainTabFrame's receiver while it is in front.
 */
public class PushReceiver extends BroadcastReceiver {
	static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			MainTabFrame.RegistrationID = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		} else if (ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainTabFrame.isForeground) {
			Intent msgIntent = new Intent(MainTabFrame.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(MainTabFrame.KEY_MESSAGE, intent.getStringExtra(EXTRA_MESSAGE));
			msgIntent.putExtra(MainTabFrame.KEY_TITLE, intent.getStringExtra(EXTRA_TITLE));
			context.sendBroadcast(msgIntent, Manifest.permission.JPUSH_MESSAGE);
		}
	}
}
