/*
 * Registers the device with GCM through GCMRegistrar, under the project id read from app
 * resources, and unregisters it on request.
 */
package com.welvivan.gcm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.welvivan.app.R;
import com.welvivan.app.Util;

public class GCMConnector {

    public static void register(Context con) {

        try {
            // checkDevice throws on devices without GCM support; a short toast is then shown and
            // nothing is registered.
            GCMRegistrar.checkDevice(con);
        } catch (UnsupportedOperationException e) {
            Toast.makeText(con,
                    "This device is not support GCM(Google Cloud Messaging)",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String regID = GCMRegistrar.getRegistrationId(con);
        Log.d("test", "regID = " + regID);

        // the registrar gives "" when no registration id is stored: a stored one is dropped
        // and registered anew
        if (!Util.TrimOrEmpty(regID).equals("")) {
            GCMRegistrar.unregister(con.getApplicationContext());
            regID = "";
        }

        // register with the project id when no registration id is stored
        if (Util.TrimOrEmpty(regID).equals(""))
        {
            // After the block above, regID is always empty here, so every call that gets past
            // checkDevice ends with a register request.
            Log.d("test", Util.getText(con, R.string.PROJECT_ID));
            GCMRegistrar.register(con.getApplicationContext(),
                    Util.getText(con, R.string.PROJECT_ID));
        }
    }

    public static void unregister(Context con) {
        // Drops the GCM registration without touching the stored preferences; onUnregistered then
        // only logs.
        GCMRegistrar.unregister(con.getApplicationContext());
    }
}
