/*
 * Stand-in for Google's legacy GCM client library (com.google.android.gcm), which no registry
 * serves. No push server exists here: register() makes a registration id for this app, keeps it,
 * and hands it to the app's GCMIntentService through GCMBroadcastReceiver, as GCM would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stand-in runs on any device. */
	public static void checkDevice(Context context) {
	}

	/** The kept registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		}
		else {
			String regId = senderIds[0] + ":" + UUID.randomUUID().toString();
			// Kept at once here; the GCM library keeps the id only when its service gets the
			// registration result.
			preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
			intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		}
		deliver(context, intent);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			return;
		}
		// Cleared at once here; the GCM library clears it only when its service gets the
		// unregistered result.
		preferences(context).edit().remove(PROPERTY_REG_ID).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, regId);
		deliver(context, intent);
	}

	private static void deliver(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
