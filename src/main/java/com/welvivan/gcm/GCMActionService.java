/*
 * Handles a tap on a push notification. The tapped intent carries a type extra, and for chat
 * messages a title extra naming the sender; GCMIntentServiceInheritance sets both. Each request
 * runs on the IntentService worker thread. It finds which activity of this package is on top of a
 * running task and whether the app process is in the foreground. From those two answers it either
 * sends a broadcast to the open screen or starts ActMain in a new task, with an extra naming the
 * push kind.
 */
package com.welvivan.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvivan.app.ActMain;
import com.welvivan.app.chat.ActChatWindow;
import com.welvivan.app.more.ActMore;

import java.util.Iterator;
import java.util.List;

public class GCMActionService extends IntentService {

    public GCMActionService() {
        // The string only names the worker thread that IntentService creates.
        super("C2DMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String type = intent.getStringExtra("type");

        if (type != null) {

            // This is null when no task of this package is found, and then both branches below
            // start ActMain.
            String className = getRunningTopClassName(getApplicationContext());

            if (type.equals("messageNotification")) {

                if (className != null
                        && className.equals(ActChatWindow.class.getName())) {

                    String data = intent.getStringExtra("title");

                    // When the chat window is on top and the app is in the foreground, only a
                    // message from the friend whose window is open is broadcast; a message from
                    // anyone else sends nothing.
                    if (isForegroundActivity(getApplicationContext())) {

                        if (data.equals(ActChatWindow.m_friendName)) {

                            Intent chatBroadcast = new Intent();
                            chatBroadcast.setAction("Message.ChatWindow");
                            sendBroadcast(chatBroadcast);
                        }
                    } else {

                        // When the chat window is on top but the app is not in the foreground, the
                        // same intent object is sent twice with its action changed, so receivers
                        // get the foreground signal before the chat-window one.
                        if (data.equals(ActChatWindow.m_friendName)) {

                            Intent chatBroadcast = new Intent();
                            chatBroadcast
                                    .setAction("Message.Foreground.ChatWinow");
                            sendBroadcast(chatBroadcast);

                            chatBroadcast.setAction("Message.ChatWindow");
                            sendBroadcast(chatBroadcast);

                        } else// message not same but using chatting window , gcm push callback check signal to activity
                        {

                            Intent chatBroadcast = new Intent();
                            chatBroadcast.setAction("Message.ChatList");
                            sendBroadcast(chatBroadcast);

                        }
                    }
                } else {
                    Intent actChat = new Intent(this, ActMain.class);
                    // NEW_TASK is needed because the activity is started from a service context,
                    // not an activity, and NO_HISTORY keeps ActMain off the back stack once the
                    // user leaves it.
                    actChat.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    actChat.putExtra("ActChat", true);
                    getApplication().startActivity(actChat);
                }

            } else if (type.equals("channelNotification")) {

                if (className != null
                        && className.equals(ActMore.class.getName())) {

                    // When the app is not in the foreground, the more window is first told to come
                    // forward; the channel broadcast below is sent in either case.
                    if (!isForegroundActivity(getApplicationContext())) {

                        Intent gotoMore = new Intent();
                        gotoMore.setAction("MoreWindow.Foreground");
                        sendBroadcast(gotoMore);
                    }

                    Intent channelPin = new Intent();
                    channelPin.setAction("Notification.Channel");
                    sendBroadcast(channelPin);
                } else {

                    Intent actChannel = new Intent(this, ActMain.class);
                    actChannel.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    actChannel.putExtra("ChannelPush", true);
                    getApplication().startActivity(actChannel);

                }
            }
        }
    }

    /**
     * Returns true only when the first running process named after this package has foreground
     * importance. The loop stops at that process either way, and a null process list gives false.
     */
    private boolean isForegroundActivity(Context context) {
        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeground = true;
                    }
                    break;
                }
            }
        }
        return isForeground;
    }

    private String getRunningTopClassName(Context con) {

        String topActivity = null;
        ActivityManager am = (ActivityManager) con
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 50 tasks, in the order the system returns them, and takes the top
        // activity of the first task whose package is this app; for example, a task topped by
        // ActMore gives ActMore's class name.
        List<ActivityManager.RunningTaskInfo> runningActivityList = am
                .getRunningTasks(50);
        if (runningActivityList != null) {
            Iterator<ActivityManager.RunningTaskInfo> iter = runningActivityList.iterator();
            while (iter.hasNext()) {
                ActivityManager.RunningTaskInfo rti = iter
                        .next();
                if (rti.topActivity != null) {
                    Log.d("test", "top class Name = "
                            + rti.topActivity.getClassName());
                    if (rti.topActivity.getPackageName().equals(
                            con.getPackageName())) {
                        topActivity = rti.topActivity.getClassName();
                        break;
                    }
                }
            }
        } else {
            Log.i("test", "running activity null");
        }

        return topActivity;
    }

}
