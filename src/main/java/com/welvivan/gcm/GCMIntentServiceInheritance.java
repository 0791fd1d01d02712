/*
 * Receives GCM callbacks from GCMBaseIntentService. An incoming message is parsed from its JSON
 * payload into a title, text and scheme, then shown as a system notification whose tap starts
 * GCMActionService with a type extra. A new registration id is stored in the C2DM_INFO preferences
 * and sent, on a background thread, to the push server, which answers with a push index. That
 * index is stored in the same preferences, and its arrival is announced with
 * NotificationReceiver's return broadcast. NotificationReceiver reads the same keys to decide
 * whether registration is still needed.
 */
package com.welvivan.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GCMIntentServiceInheritance extends GCMBaseIntentService {

    public GCMIntentServiceInheritance() {
        super("GCMIntentServiceInheritance");
    }

    /**
     * These are the preference file name and keys shared with NotificationReceiver; the push index
     * key also names the request parameter and the response field.
     */
    public static String C2DM_INFO = "C2DM_INFO";
    public static String REGISTRATION_ID = "rg_id";
    public static String PUSH_IDX = "push_idx";
    public static String USER_ID = "user_id";

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("test", errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {
            String title = null;
            // The msg extra holds a JSON object; a message without it raises no notification.
            String message = (String) extras.get("msg");
            String scheme = null;

            if (message != null) {
                try {
                    JSONObject json = new JSONObject(message);
                    // Fields are read in order and getString throws on a missing key, so a failure
                    // keeps what was read before it. For example, a payload that is not JSON
                    // leaves title and scheme null and message as the raw string, which then shows
                    // as a chat message with no title.
                    title = json.getString("title");
                    message = json.getString("msg");
                    scheme = json.getString("scheme");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("test", "title = " + title + ",msg = " + message
                        + ",scheme =" + scheme);
                Intent intentPendingBase = new Intent();
                intentPendingBase.setClass(context, GCMActionService.class);

                // Only schemes with this prefix count as channel content; a null scheme falls to
                // the message branch.
                if (scheme != null
                        && scheme
                                .startsWith("vp://app.pushhost.example/new_content")) {

                    intentPendingBase.putExtra("type", "channelNotification");

                } else {
                    // any other scheme is a member's message: the title names the sender
                    intentPendingBase.putExtra("type", "messageNotification");
                    intentPendingBase.putExtra("title", title);
                }
                generateNotification(context, message, title, intentPendingBase);
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // The id must be stored before the thread starts, because register reads it back from the
        // preferences instead of taking it as an argument.
        addRegistrationID(context, regId);
        new Thread(register).start();
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("test", "GCM unRegistration");
    }

    private void generateNotification(Context context, String message,
            String title, Intent intent) {

        // The title also serves as the status-bar ticker text.
        Notification notification = new Notification(R.drawable.gcm_icon,
                title, System.currentTimeMillis());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap always carries the latest message's type and title.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message,
                pendingIntent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Using id 0 for every notification makes each new push replace the one before instead of
        // stacking.
        notificationManager.notify(0, notification);

        // The default notification sound is played by hand on the notification stream; it is
        // skipped when no default is set or no ringtone can be loaded.
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri != null) {
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            if (r != null) {
                r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                r.play();
            }
        }

    }

    private void addRegistrationID(Context context, String regId) {
        Log.d("test", "registration id = " + regId);
        LocalSharePreference share = new LocalSharePreference(context,
                C2DM_INFO);
        share.addValueEditor(REGISTRATION_ID, regId);
        share.commit();
    }

    /**
     * Posts the registration id to the push server with the login cookies, and sends push_idx only
     * when one is already stored, so a first registration goes without it. Logs the server's
     * verdict and returns the raw body for the caller to parse again; a body that is not JSON
     * raises an exception to the caller.
     */
    private String registerNotificationToWelvivan(String registrationID,
            String push_idx) throws Exception {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ver", "1");
        params.put("udid", registrationID);
        if (!push_idx.equals(""))
            params.put(PUSH_IDX, push_idx);
        params.put("is_gcm", "true");

        // Cookies stored for the group login URL are parsed for the push host's domain and sent
        // with the request.
        Cookie[] cookie = Util.parseCookieString(
                Util.getCookie(getApplicationContext(),
                        URL.GROUP_LOGIN_FOR_APP),
                ".pushhost.example");

        String returnValue = HttpRequest.getString(getApplicationContext(),
                "https://api.pushhost.example/push_register.php",
                HttpRequest.Method.POST, params, false, false, cookie);

        JSONObject json;
        try {
            json = new JSONObject(returnValue);
            // Result code 000 means success throughout this code; any other code carries its
            // message under result.msg.
            if (HttpRequest.getWelvivanAPI2ResultCode(json).equals("000")) {
                Log.d(getClass().getName(),
                        "registeration push notification to pushhost success");
                Log.d(getClass().getName(),
                        "push idx is =" + json.getString(PUSH_IDX));
            } else {
                JSONObject errorJson = json.getJSONObject("result");
                Log.e(getClass().getName(), errorJson.getString("msg"));
            }
        } catch (Exception e) {
            throw e;
        }
        return returnValue;
    }

    // a Toast needs a looper: shown on the main thread, not on the register thread
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void showFailConnection() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.fail_connection,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on its own thread started by onRegistered and does network work, so any toast goes
     * through mHandler.
     */
    private Runnable register = new Runnable() {

        @Override
        public void run() {

            // When no group login cookie is stored, the app logs in first so the request below
            // carries cookies.
            if (Util.TrimOrEmpty(
                    Util.getCookie(
                            getApplicationContext(),
                            URL.GROUP_LOGIN_FOR_APP))
                    .equals("") == true) {
                Config.loginByGroupAPI(getApplicationContext());
            }

            LocalSharePreference share = new LocalSharePreference(
                    getApplicationContext(), C2DM_INFO);

            String udid = (String) share.getValue(REGISTRATION_ID, "");
            String pushIndex = (String) share.getValue(PUSH_IDX, "");

            String json;
            try {
                json = registerNotificationToWelvivan(udid, pushIndex);
                // A null body ends the run with no toast and nothing stored.
                if (json == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showFailConnection();
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);

                if (HttpRequest.getWelvivanAPI2ResultCode(jsonObj).equals("000")) {
                    // Only a successful answer stores the new push index and sends the return
                    // broadcast; NotificationReceiver checks this index to decide whether
                    // GCMConnector.register must run again.
                    share.addValueEditor(PUSH_IDX, jsonObj.getString(PUSH_IDX));
                    share.commit();

                    Intent broadcastReturn = new Intent();
                    broadcastReturn
                            .setAction(NotificationReceiver.BROADCAST_NOTIFICATION_RETURN);
                    getApplicationContext().sendBroadcast(broadcastReturn);

                } else {

                    // Code 305 triggers one fresh login and one retry with the same id and index.
                    // If the retry still fails, a toast is shown and nothing is tried again.
                    if (HttpRequest.getWelvivanAPI2ResultCode(jsonObj).equals(
                            "305")) {
                        Config.loginByGroupAPI(getApplicationContext());
                        try {
                            json = registerNotificationToWelvivan(udid,
                                    pushIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showFailConnection();
                            return;
                        }

                        jsonObj = new JSONObject(json);

                        if (HttpRequest.getWelvivanAPI2ResultCode(jsonObj)
                                .equals("000")) {

                            share.addValueEditor(PUSH_IDX,
                                    jsonObj.getString(PUSH_IDX));
                            share.commit();

                            Intent broadcastReturn = new Intent();
                            broadcastReturn
                                    .setAction(NotificationReceiver.BROADCAST_NOTIFICATION_RETURN);
                            getApplicationContext().sendBroadcast(
                                    broadcastReturn);
                        } else {
                            showFailConnection();
                        }
                    } else {
                        // Any other code is only logged, with no toast.
                        JSONObject errorJson = jsonObj.getJSONObject("result");
                        Log.e("test", errorJson.getString("msg"));
                    }
                }
            } catch (Exception e) {
                // JSON errors in the answer, including a missing push_idx on success, are only
                // printed.
                e.printStackTrace();
            }
        }
    };

}
