/*
 * Drives the app's push handling through Host. A GCM message arrives as a broadcast, and its
 * notification's title and text are checked. Tapping the notification must put ActHome over the
 * More screen, with or without a ch_idx in the scheme. The second test waits for push_idx in the
 * C2DM_INFO preferences, removes it, and expects a second Done to store one again.
 */
package com.welvivan.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.more.ActMore;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as GCM delivers them, and taps on their notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** GCM hands a message to the app; the user taps its notification. */
	private Host pushAndTap(Host host, String scheme) throws Exception {
		// The scheme goes into the JSON unescaped, so it must hold no quote or backslash.
		host.push("{\"title\":\"Harbour News\",\"msg\":\"Ferry timetable changes\",\"scheme\":\"" + scheme + "\"}");
		// Reads notification id 0, so the app must post this push under id 0. The tap in
		// notification() uses the newest notification in the list instead.
		Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Harbour News", shadowOf(notification).getContentTitle());
		assertEquals("Ferry timetable changes", shadowOf(notification).getContentText());
		return host.notification();
	}

	@Test
	public void newContentPushOpensMoreAndTheTimeline() throws Exception {
		Host host = Host.start().tap("News");
		pushAndTap(host, "vp://app.pushhost.example/new_content?ch_idx=ch_news").top(ActHome.class);
		assertEquals("Timeline", ((TextView) host.top().findViewById(R.id.textBarTitle)).getText().toString());
		// Back must leave ActMore on top, so the notification opened ActHome over the screen the
		// News tap left, not in place of it.
		host.back().top(ActMore.class);

		pushAndTap(host, "vp://app.pushhost.example/new_content").top(ActHome.class);
		host.back().top(ActMore.class);
	}

	/** GCM keeps the app's registration id, but the app has no push_idx (its push registration was lost): Done registers again. */
	@Test
	public void keptRegistrationIdIsRegisteredAgain() {
		Host host = Host.start().tap("More").tap("Notification channels").tap("Done");
		LocalSharePreference push = new LocalSharePreference(RuntimeEnvironment.getApplication(), "C2DM_INFO");
		// Waits up to 10 s of real time for the first registration to store a non-empty push_idx.
		host.until(() -> !"".equals(push.getValue("push_idx", "")), 10000);
		// Only push_idx goes, and commit makes the removal visible to the app before the second
		// Done.
		push.removeValue("push_idx");
		push.commit();

		host.tap("Notification channels").tap("Done").until(() -> !"".equals(push.getValue("push_idx", "")), 10000);
	}
}
