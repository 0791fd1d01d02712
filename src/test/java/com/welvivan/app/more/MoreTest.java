/*
 * Checks the More screen's rows, its mobile-data and notification switches, and the notification
 * channel settings, by tapping through the app and then reading stored preferences and the push
 * server's answers. External actions are read from host.external in the order they were tapped,
 * and data reduces each intent to its action, scheme and scheme-specific part. registered asks the
 * push server which channels it holds for a push_idx, sending the login cookie the app stored, so
 * the test sees the server's state, not only the app's.
 */
package com.welvivan.app.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.home.ActHome;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.net.HttpRequest;
import com.welvivan.test.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab, its rows and switches, and the notification channel settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * getSchemeSpecificPart returns the decoded part after the colon, so a geo query reads with
	 * plain spaces.
	 */
	private static String data(Intent intent) {
		return intent.getAction() + " " + intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
	}

	/** The channels the server has for this push_idx (ch_noti_register read without channels), or null. */
	private Set<String> registered(String pushIdx) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("push_idx", pushIdx);
			// The app's stored cookie for URL.GROUP_LOGIN_FOR_APP goes with the request, passed
			// through Util.parseCookieString with the .pushhost.example domain.
			String reply = HttpRequest.getString(context, "http://api.pushhost.example/ch_noti_register.php", HttpRequest.Method.POST, params, false, false,
					Util.parseCookieString(Util.getCookie(context, URL.GROUP_LOGIN_FOR_APP), ".pushhost.example"));
			String channels = new JSONObject(reply).getString("channels");
			// An empty string gives an empty set, since splitting it would yield one empty name.
			// Otherwise the names are split on semicolons.
			return new HashSet<String>(channels.isEmpty() ? Arrays.<String>asList() : Arrays.asList(channels.split(";")));
		} catch (Exception e) {
			// Any failure returns null, which equals neither expected set, so the until loops go
			// on polling.
			return null;
		}
	}

	@Test
	public void moreShowsTheStationOpensEachRowAndKeepsTheSwitch() {
		Host host = Host.start().tap("More");
		host.top(ActMore.class);
		assertTrue(host.texts().containsAll(Arrays.asList("Alveto Station", "Alveto Media Group", "Harbour Road 1, Alveto",
				"www.mediahub.example/files/about.html", "+1-555-0100", "1.0")));

		// These rows open apps outside this one, and host.external records their intents in tap
		// order.
		host.tap("Harbour Road 1, Alveto").tap("www.mediahub.example/files/about.html").tap("+1-555-0100");
		assertEquals("android.intent.action.VIEW geo:0,0?q=Harbour Road 1, Alveto", data(host.external.get(0)));
		assertEquals("android.intent.action.VIEW http://www.mediahub.example/files/about.html", data(host.external.get(1)));
		assertEquals("android.intent.action.CALL tel:+1-555-0100", data(host.external.get(2)));

		host.tap("Timeline").top(ActHome.class);
		host.back().tap("Channels").top(ActChannel.class);
		host.back().tap("Messages").top(ActFriend.class);
		host.back().tap("Notification channels").top(SettingNotificationChannel.class);
		// Downloads opens ActHome, titled Downloads, rather than a screen of its own.
		host.back().tap("Downloads").top(ActHome.class);
		assertTrue(host.texts().contains("Downloads"));

		host.tap("News").tap("More");
		host.tap("Ask before using mobile data");
		host.tap("News").tap("More");
		// Read after leaving More and coming back. The preference is read with a default of true,
		// so false means the tap was stored.
		assertFalse(((CheckBox) host.find("Ask before using mobile data")).isChecked());
		assertEquals(false, new LocalSharePreference(context, MoreItemView.SHARE_MORE_INFO).getValue(MoreItemView.NETWORK_CHECKED, true));
	}

	@Test
	public void chosenChannelsAreRegisteredForPush() throws Exception {
		Host host = Host.start().tap("More").tap("Notification channels");
		host.top(SettingNotificationChannel.class);
		assertTrue(host.texts().containsAll(Arrays.asList("News", "Music", "Live", "Sports", "Shows", "Kids")));
		View news = (View) host.find("News").getParent();
		// Checking News's category box chooses its child channels ch_news, ch_daily and ch_world;
		// Alveto Radio adds ch_radio.
		host.tap(news.findViewById(R.id.checkBoxCategory));
		host.tap("Music").tap("Alveto Radio");
		host.tap("Done");

		// no push_idx yet: NotificationReceiver registers through GCM (the stand-in) and push_register
		LocalSharePreference push = new LocalSharePreference(context, "C2DM_INFO");
		// push_idx starts empty, so the wait ends once registration has stored one.
		host.until(() -> !"".equals(push.getValue("push_idx", "")), 10000);
		Set<String> chosen = new HashSet<String>(Arrays.asList("ch_news", "ch_daily", "ch_world", "ch_radio"));
		// The chosen channels are kept as the keys of NOTIFICATION_CHILD_DB.
		assertEquals(chosen, new HashSet<Object>(Arrays.asList(new LocalSharePreference(context, SettingNotificationChannel.NOTIFICATION_CHILD_DB).getAllKey())));

		// the More switch sends no channels when off, the chosen ones when on
		String pushIdx = (String) push.getValue("push_idx", "");
		host.top(ActMore.class);
		// Each tap flips the switch, and the server is polled until it reflects the new state.
		host.tap("Receive notifications").until(() -> Collections.emptySet().equals(registered(pushIdx)), 10000);
		host.tap("Receive notifications").until(() -> chosen.equals(registered(pushIdx)), 10000);
	}
}
