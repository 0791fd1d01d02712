package com.welvivan.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.more.ActMore;
import com.welvivan.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as GCM delivers them, and taps on their notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** GCM hands a message to the app (through the stand-in's GCMBroadcastReceiver); the user taps its notification. */
	private Host pushAndTap(Host host, String scheme) throws Exception {
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.addCategory(context.getPackageName())
				.putExtra("msg", "{\"title\":\"Harbour News\",\"msg\":\"Ferry timetable changes\",\"scheme\":\"" + scheme + "\"}"));
		host.settle();
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Harbour News", shadowOf(notification).getContentTitle());
		assertEquals("Ferry timetable changes", shadowOf(notification).getContentText());
		notification.contentIntent.send();
		return host.settle();
	}

	@Test
	public void newContentPushOpensMoreAndTheTimeline() throws Exception {
		Host host = Host.start().tap("News");
		pushAndTap(host, "vp://app.pushhost.example/notice").top(ActChannel.class);

		pushAndTap(host, "vp://app.pushhost.example/new_content?ch_idx=ch_news").top(ActHome.class);
		assertEquals("Timeline", ((TextView) host.top().findViewById(R.id.textBarTitle)).getText().toString());
		host.back().top(ActMore.class);

		pushAndTap(host, "vp://app.pushhost.example/new_content").top(ActHome.class);
		host.back().top(ActMore.class);
	}
}
