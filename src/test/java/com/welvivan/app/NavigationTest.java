/*
 * Drives the started app through Host and checks what each tab opens, the banner heights and their
 * taps, back and exit, an empty-cookie case and which screen owns the loading dialog. Tabs are
 * found by their position in StartupTest.TABS, which is also their view id in the tab bar, so that
 * list must follow the bar's order.
 */
package com.welvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.channel.ActChannelCoverFlow;
import com.welvivan.app.channel.ActChannelIcon;
import com.welvivan.app.channel.ActChannelSpecificMatrix;
import com.welvivan.app.chat.ActChat;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.app.more.ActMore;
import com.welvivan.test.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tab bar, the tab banners, back on a tab and "Now Playing". */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Taps the tab in the tab bar (its view id is the tab's index); the new screen marks it selected. */
	private static <T extends Activity> T tab(Host host, String name, Class<T> screen) {
		// The position in TABS doubles as the view id, so a tab missing from TABS gives -1 and no
		// matching tab view.
		int index = StartupTest.TABS.indexOf(name);
		host.tap(host.top().findViewById(index));
		T top = host.top(screen);
		// Checked on the screen that opened, since each screen builds its own tab bar; the
		// background must be a ColorDrawable or the cast fails.
		assertEquals(top.getResources().getColor(R.color.selected_tab), ((ColorDrawable) top.findViewById(index).getBackground()).getColor());
		return top;
	}

	private static int bannerHeight(Host host) {
		return host.top().findViewById(R.id.layoutBanner).getLayoutParams().height;
	}

	@Test
	public void eachTabOpensItsScreen() {
		Host host = Host.start();

		tab(host, "News", ActChannel.class);
		assertTrue(host.texts().containsAll(Arrays.asList("Harbour News", "Daily Brief", "World Desk")));
		// Banner heights differ by screen: News uses Config.banner_height, Music uses twice that,
		// and Sports has none.
		assertEquals((int) Config.banner_height, bannerHeight(host));
		tab(host, "Music", ActChannelIcon.class);
		assertEquals((int) Config.banner_height * 2, bannerHeight(host));
		tab(host, "Sports", ActChannelCoverFlow.class);
		assertEquals(0, bannerHeight(host));
		// Live and Shows open the same matrix screen and differ only in the specificType extra.
		assertEquals("icon_3x1", tab(host, "Live", ActChannelSpecificMatrix.class).getIntent().getStringExtra("specificType"));
		assertEquals("icon_3x2", tab(host, "Shows", ActChannelSpecificMatrix.class).getIntent().getStringExtra("specificType"));
		tab(host, "Kids", ActChannelSpecificMatrix.class);
		// Daily opens the home screen for one channel, told apart from the timeline by home_type
		// and ch_guid.
		Intent daily = tab(host, "Daily", ActHome.class).getIntent();
		assertEquals("homeOfChannel", daily.getStringExtra("home_type"));
		assertEquals("ch_daily", daily.getStringExtra("ch_guid"));
		tab(host, "Radio", ActLiveAudioPlayer.class);
		assertTrue(host.texts().contains("Alveto Radio live"));
		tab(host, "Channels", ActChannelSpecificMatrix.class);
		assertTrue(host.texts().containsAll(Arrays.asList("Harbour News", "Music Box", "Sports Live", "Station Feed")));
		tab(host, "Members", ActFriend.class);
		tab(host, "Chat", ActChat.class);
		ActHtml web = tab(host, "Web", ActHtml.class);
		assertEquals("http://www.mediahub.example/files/page.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		tab(host, "More", ActMore.class);
		assertEquals("timeLine", tab(host, "Timeline", ActHome.class).getIntent().getStringExtra("home_type"));
	}

	@Test
	public void bannersBackAndNowPlaying() {
		Host host = Host.start();

		// The options-menu item opens the live player and starts playback; back then returns to
		// the home screen.
		host.menu("Now Playing");
		host.top(ActLiveAudioPlayer.class);
		assertTrue(host.texts().contains("Alveto Radio live"));
		assertTrue(ServerAudioInfo.isPlaying());
		host.back();
		host.top(ActHome.class);

		tab(host, "News", ActChannel.class);
		// Each banner tap sends one intent to another app, recorded in order in host.external:
		// News sends a map search, Music a call and Live a web page.
		host.tap(R.id.layoutBanner);
		tab(host, "Music", ActChannelIcon.class);
		host.tap(R.id.layoutBanner);
		tab(host, "Live", ActChannelSpecificMatrix.class);
		host.tap(R.id.layoutBanner);
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		// The address is URL-encoded in the query, with %20 for each space and %2C for the comma.
		assertEquals("geo:0,0?q=Harbour%20Road%201%2C%20Alveto", host.external.get(0).getDataString());
		assertEquals(Intent.ACTION_CALL, host.external.get(1).getAction());
		assertEquals("tel", host.external.get(1).getScheme());
		assertEquals("+1-555-0100", host.external.get(1).getData().getSchemeSpecificPart());
		assertEquals(Intent.ACTION_VIEW, host.external.get(2).getAction());
		assertEquals("http://www.mediahub.example/files/page.html", host.external.get(2).getDataString());

		// Back on a tab screen asks before exiting; OK closes the app and leaves no top activity.
		host.back();
		assertTrue(host.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.exit_message)));
		host.tap("OK");
		assertNull(host.top());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
	public void tabBarEndsAtTheBottomOfAnXxhdpiScreen() {
		Host host = Host.start();

		// The screens leave room for the device's status bar (75 px at this density), so the tab
		// bar (its first tab has view id 0) ends at the screen's bottom.
		int[] at = new int[2];
		// getLocationOnScreen fills the array with x, then y, so at[1] is the top edge of the
		// first tab.
		host.top().findViewById(0).getLocationOnScreen(at);
		assertEquals(host.top().getWindow().getDecorView().getHeight() - (int) Config.tabbar_height, at[1]);
	}

	@Test
	public void anEmptyAuthCookieOpensChatAsTheGuest() {
		Host host = Host.start();
		// Set after start, so the value is in place when the Chat tab reads it.
		CookieManager.getInstance().setCookie(URL.LOGIN_DOMAIN, "usr_auth=");	// as a logout may leave it

		ActChat chat = tab(host, "Chat", ActChat.class);
		// An empty usr_auth counts as no login, so the guest page loads.
		assertEquals("http://chat2.vendor.example/talk/guest", shadowOf((WebView) chat.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void theNextScreenBuildsItsOwnLoadingDialog() {
		Host host = Host.start();
		// The timeline is still loading when the user leaves it for News, which loads its list.
		Common.showTransparentDialog(host.top(), true);
		// The dialog was shown on the timeline before the switch, so the check below tells whether
		// News built a new one or reused the old one.
		ActChannel news = tab(host, "News", ActChannel.class);

		// The dialog's context wraps its activity, so the base context reveals which screen owns
		// it.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertSame(news, ((ContextWrapper) loading.getContext()).getBaseContext());
	}
}
