/*
 * Reacts to app broadcasts about push settings. Each broadcast's action sets a static received
 * type shared by all receiver instances. If no push index is stored yet, the device goes to GCM
 * registration, which later yields the index through GCMIntentServiceInheritance; otherwise a
 * channel broadcast starts a background thread that posts the subscribed channel list to the push
 * server. The thread reads the context, handler and registration flag from fields that onReceive
 * sets, and it resets the type to C2DM when it finishes.
 */
package com.welvivan.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    public static String BROADCAST_CH_NOTIFICATION;
    public static String BROADCAST_CHAT_NOTIFICATION;
    public static String BROADCAST_NOTICE_NOTIFICATION;
    public static String BROADCAST_NOTIFICATION_RETURN;

    /**
     * This is static, so the last broadcast's type stays visible to getNotificationType until the
     * register thread resets it.
     */
    private static RECEIVED_TYPE receivedType = RECEIVED_TYPE.C2DM;
    private Context mContext;
    public Handler mHandler;
    public boolean isRegistration;

    private enum RECEIVED_TYPE {
        CHANNELS, CHAT, NOTICE, C2DM
    }

    public static RECEIVED_TYPE getNotificationType() {
        return receivedType;
    }

    public static void setNotificationDefaultType() {
        receivedType = RECEIVED_TYPE.C2DM;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        isRegistration = true;
        // The handler is created on the thread running onReceive, the main thread for a receiver,
        // so toasts posted to it from the worker thread show there.
        mHandler = new Handler();

        // An action that matches none of the three leaves the previous type in place.
        if (intent.getAction().equals(BROADCAST_CH_NOTIFICATION)) {
            receivedType = RECEIVED_TYPE.CHANNELS;
        } else if (intent.getAction().equals(BROADCAST_CHAT_NOTIFICATION)) {
            receivedType = RECEIVED_TYPE.CHAT;
        } else if (intent.getAction().equals(BROADCAST_NOTICE_NOTIFICATION)) {
            receivedType = RECEIVED_TYPE.NOTICE;
        }

        handleWelvivanRegistration(mContext, intent);

    }

    private void handleWelvivanRegistration(Context context, Intent intent) {

        // An empty push index means server registration never completed, so GCM registration
        // starts over whatever the action was.
        if (getPushIdx(context).equals("")) {
            GCMConnector.register(context);
        } else { // push key exist already

            switch (receivedType) {

            // The REGISTRATION extra defaults to true; false sends an empty channel list instead
            // of the stored keys.
            case CHANNELS:
                // check registration or refresh channels list
                isRegistration = intent.getBooleanExtra("REGISTRATION", true);
                new Thread(register).start();
                break;

            // Chat, notice and C2DM types make no server call once an index exists; they only log.
            case CHAT:
                Log.d("test", "handleWelvivanRegistration chat");
                break;

            case NOTICE:
                Log.d("test", "handleWelvivanRegistration notice");
                break;

            case C2DM:
                Log.d("test", "handleWelvivanRegistration c2dm");
                break;
            }
        }
    }

    private Runnable register = new Runnable() {

        @Override
        public void run() {

            // When no group login cookie is stored, the app logs in before posting so the request
            // carries cookies.
            if (Util.TrimOrEmpty(
                    Util.getCookie(
                            mContext,
                            URL.GROUP_LOGIN_FOR_APP))
                    .equals("") == true) {
                Config.loginByGroupAPI(mContext);
            }

            String push_idx = getPushIdx(mContext);
            String channels = "";

            if (isRegistration)
            {
                LocalSharePreference noti_db = new LocalSharePreference(
                        mContext, "NotiChildDB");
                Object[] temp = noti_db.getAllKey();
                // The keys of the NotiChildDB preferences are joined with semicolons and no
                // trailing separator: keys a, b and c give "a;b;c", and no keys give an empty
                // string.
                for (int i = 0; i < temp.length; i++) {
                    channels += temp[i].toString()
                            + (i == temp.length - 1 ? "" : ";");
                }
            }

            String json;
            try {
                json = registerChannelsToWelvivan(push_idx, channels);
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.fail_connection,
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // Returning here skips the reset to C2DM at the end, so the type set by the
                // broadcast stays.
                return;
            }

            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);

                    // Code 305 gets one fresh login and one retry. A second 305 shows a toast,
                    // while any other code from either try is only logged by
                    // registerChannelsToWelvivan.
                    if (HttpRequest.getWelvivanAPI2ResultCode(jsonObj).equals(
                            "305")) {
                        Config.loginByGroupAPI(mContext);

                        try {
                            json = registerChannelsToWelvivan(push_idx, channels);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(mContext,
                                            R.string.fail_connection,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        jsonObj = new JSONObject(json);

                        if (HttpRequest.getWelvivanAPI2ResultCode(jsonObj)
                                .equals("305")) {

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(mContext,
                                            R.string.fail_connection,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This is reached after any answer, success or not, as long as no request has thrown.
            setNotificationDefaultType();
        }
    };

    /**
     * Posts the push index and the channel list with the login cookies, and includes channels only
     * when the index is non-empty. Returns the raw body for the caller to parse again, and throws
     * when the body is not JSON.
     */
    private String registerChannelsToWelvivan(String pushIndex, String channels)
            throws Exception {
        Log.d("test", "registerChannelsToWelvivan");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ver", "1");
        params.put(GCMIntentServiceInheritance.PUSH_IDX, pushIndex);
        if (!pushIndex.equals(""))
            params.put("channels", channels);

        Cookie[] cookie = Util.parseCookieString(Util.getCookie(mContext,
                URL.GROUP_LOGIN_FOR_APP),
                ".pushhost.example");

        String returnValue = HttpRequest.getString(mContext,
                "https://api.pushhost.example/ch_noti_register.php",
                HttpRequest.Method.POST, params, false, false, cookie);

        JSONObject json;
        try {
            json = new JSONObject(returnValue);
            if (HttpRequest.getWelvivanAPI2ResultCode(json).equals("000")) {
                Log.d(getClass().getName(), "registration channels notice success");
            } else {
                JSONObject errorJson = json.getJSONObject("result");
                Log.e(getClass().getName(), errorJson.getString("msg"));
            }
        } catch (Exception e) {
            throw e;
        }
        return returnValue;
    }

    /**
     * Returns an empty string until GCMIntentServiceInheritance has stored a push index.
     */
    private String getPushIdx(Context context) {
        LocalSharePreference share = new LocalSharePreference(context,
                GCMIntentServiceInheritance.C2DM_INFO);
        return (String) share.getValue(GCMIntentServiceInheritance.PUSH_IDX, "");
    }
}
