/*
 * Drives the app's channel screens through the Host helper and checks what each one shows and
 * where a tap leads. Each test starts a fresh Host, taps a tab or runs a search, then asserts on
 * the type of the top screen, on row counts and on visible texts. The opened helper checks an
 * intent extra on the screen a row tap started, then goes back so the next tap starts from the
 * same list. Paging is shown by counts that grow once the last row or page is reached. The icon
 * test also reads two private fields by reflection to watch a refresh land on the UI thread.
 */
package com.welvivan.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.welvivan.app.R;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.control.PageSlideIndexView;
import com.welvivan.test.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The channel screens of the tabs (list, cover flow, icon pages) and search on the list screens,
 * on the stand-in's channels: 14 in the tabs' categories, then 23 in "Archive".
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	/**
	 * Counts the adapter items of the view with this id on the top screen; the id must name an
	 * AdapterView, or the cast throws.
	 */
	private static int count(Host host, int id) {
		return ((AdapterView<?>) host.top().findViewById(id)).getCount();
	}

	/** Checks the screen a channel tap led to, then goes back. */
	private static void opened(Host host, Class<? extends Activity> screen, String extra, String value) {
		// host.top(screen) fails unless the tap started that screen type; only then is the extra's
		// value compared.
		assertEquals(value, host.top(screen).getIntent().getStringExtra(extra));
		// For the HTML screen the WebView must also have loaded the same address, so a link that
		// is passed on but never loaded still fails.
		if (screen == ActHtml.class) {
			assertEquals(value, shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
		}
		// Live players must also be told they were started from a channel; the default of -1 makes
		// a missing extra fail.
		if (screen == ActLiveAudioPlayer.class || screen == ActLiveVideoPlayer.class) {
			assertEquals(ActLiveAudioPlayer.SENDER_TYPE.CHANNEL.value(), host.top().getIntent().getIntExtra("SENDER", -1));
		}
		// Going back returns to the list, so the caller can tap the next row on the same host.
		host.back();
	}

	@Test
	public void channelListWithCategoriesPagingAndRouting() {
		// A tab of one category, without headers, and its refresh.
		Host host = Host.start().tap("News").tap("Refresh");
		// The News tab must open a list screen; its 3 rows hold one category only, so a channel of
		// another category is absent.
		host.top(ActChannel.class);
		assertEquals(3, count(host, R.id.layout_contentList));
		assertFalse(host.texts().contains("Music Box"));
		// With a single category there is no header, so even row 0 hides its category text.
		assertEquals(View.GONE, host.row(0).findViewById(R.id.text_category).getVisibility());

		// All categories, each a header over its channels.
		host.tap("More").tap("Channels");
		host.top(ActChannel.class);
		// The first page holds 10 rows, headers included, for all categories.
		assertEquals(10, count(host, R.id.layout_contentList));
		assertTrue(host.texts().containsAll(Arrays.asList("News", "Harbour News", "World Desk", "Music", "Music Box")));
		// Row 4 is a live channel and shows the live mark; row 3 does not.
		assertEquals(View.VISIBLE, host.row(4).findViewById(R.id.imgLive).getVisibility());
		assertEquals(View.GONE, host.row(3).findViewById(R.id.imgLive).getVisibility());

		// Rows route by kind: row 0 to the home screen, row 2 to the HTML screen and row 4 to the
		// live audio player.
		opened(host.item(0), ActHome.class, "ch_guid", "ch_news");
		opened(host.item(2), ActHtml.class, "linkUrl", "http://www.mediahub.example/files/page.html");
		opened(host.item(4), ActLiveAudioPlayer.class, "ch_guid", "ch_radio");
		// The last row shown brings the next page.
		host.item(9);
		// Row 9 is itself a link row, so the tap opens the HTML screen before the list is checked.
		assertEquals("http://www.mediahub.example/files/page.html", host.top(ActHtml.class).getIntent().getStringExtra("linkUrl"));
		host.back();
		// 20 = 10 + 10: showing row 9 fetched a second page of 10 rows.
		assertEquals(20, count(host, R.id.layout_contentList));
	}

	@Test
	public void coverFlowShowsSelectedChannelPagesAndRoutes() {
		Host host = Host.start().tap("Sports");
		// The Sports tab opens the cover flow rather than a list.
		host.top(ActChannelCoverFlow.class);
		assertTrue(host.texts().containsAll(Arrays.asList("Sports Live", "Live matches (not on mobile networks).")));
		// swipe(false) moves to the next channel, whose title and description replace the first
		// one's.
		assertTrue(host.swipe(false).texts().containsAll(Arrays.asList("Sports Replay", "Matches on demand.")));
		host.item(0);
		assertEquals("ch_sports", host.top(ActHome.class).getIntent().getStringExtra("ch_guid"));
		// Item 1 is a live TV channel, so it opens the live video player.
		host.back().item(1);
		assertEquals("ch_sportstv", host.top(ActLiveVideoPlayer.class).getIntent().getStringExtra("ch_guid"));

		// 23 archive channels come 15 at a time: reaching the last brings the rest.
		host.back().search("archive");
		// Only the first page of 15 is loaded.
		assertEquals(15, count(host, R.id.coverFlow));
		host.row(14);
		// 23 = 15 + 8: drawing row 14, the last, fetched the remaining 8.
		assertEquals(23, count(host, R.id.coverFlow));
		assertTrue(host.texts().containsAll(Arrays.asList("Archive 15", "From the archive.")));

		// Two quick asks for more (the last one drawn twice) bring the next page, once: 36
		// channels match "a", 15 a page.
		ActChannelCoverFlow all = host.back().search("a").top(ActChannelCoverFlow.class);
		all.more();
		all.more();
		// 30 = 15 + 15; had the second call fetched as well, all 36 would show (15 + 15 + 6).
		assertEquals(30, count(host.settle(), R.id.coverFlow));
	}

	@Test
	public void iconPagesSwipeFetchMoreAndRefreshFromPageOne() throws Exception {
		Host host = Host.start().tap("Channels");
		// The Channels tab is the icon page screen.
		host.top(ActChannelSpecificMatrix.class);
		ViewGroup dots = (ViewGroup) host.top().findViewById(R.id.pageSlideIndexView);
		// One dot per page: 7 pages of icons.
		assertEquals(7, dots.getChildCount());
		opened(host.tap("World Desk"), ActHtml.class, "linkUrl", "http://www.mediahub.example/files/page.html");

		// After one forward swipe only the second dot is lit.
		host.swipe(true);
		assertTrue(dots.getChildAt(1).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());
		opened(host.tap("Alveto TV"), ActLiveVideoPlayer.class, "ch_guid", "ch_tv");

		// 36 icons come with the first request; the 7th page fetches the 37th.
		for (int i = 0; i < 5; i++) {
			host.swipe(true);
		}
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
		// 1 + 5 swipes put the pager on index 6, the seventh and last page.
		assertEquals(6, pager.getCurrentItem());
		// A step past the last dot leaves the last one lit.
		((PageSlideIndexView) dots).showNext();
		assertTrue(dots.getChildAt(6).isEnabled());
		// The 37th channel, the last archive one, is shown on the last page.
		assertTrue(host.texts().contains("Archive 23"));
		// A refresh loads the first 36 again (not the second request alone). The pager's list
		// changes on the UI thread, not under the pager when the request's thread ends.
		ActChannelSpecificMatrix matrix = host.top(ActChannelSpecificMatrix.class);
		// Both fields are read by name, so renaming them in the screen class breaks this test.
		List<?> items = ReflectionHelpers.getField(matrix, "listItems");
		Handler handler = ReflectionHelpers.getField(matrix, "handlerMessage");
		host.find("Refresh").performClick();
		// Polls every 50 ms, for up to 10 seconds, until the request thread has queued
		// INIT_LIST_FINISH; on a timeout the loop also ends and the next assert reports the
		// failure.
		for (long end = System.currentTimeMillis() + 10000; !handler.hasMessages(matrix.INIT_LIST_FINISH) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		// Checked before the queued message is handled: the list the pager holds must still have
		// its 37 items.
		assertEquals(37, items.size());
		// Running the queued message now applies the refresh, which is back on page one.
		host.settle();
		assertFalse(host.texts().contains("Archive 23"));
		assertTrue(host.texts().contains("Archive 17"));

		host.tap("Music");
		// The Music tab has a single page of icons, so there is one dot.
		assertEquals(1, ((ViewGroup) host.top(ActChannelIcon.class).findViewById(R.id.pageSlideIndexView)).getChildCount());
		opened(host.tap("Music Box"), ActHome.class, "ch_guid", "ch_music");
	}

	@Test
	public void searchOnEachListScreen() {
		// A search on the start screen opens the home screen in search mode; the results hold the
		// query and the matching items, but not unrelated ones.
		Host host = Host.start().search("harbour");
		assertEquals("SEARCH_CONTENT_LIST", host.top(ActHome.class).getIntent().getStringExtra("START_MODE"));
		assertTrue(host.texts().containsAll(Arrays.asList("harbour", "Harbour FM studio", "Harbour report")));
		assertFalse(host.texts().contains("Alveto Radio live"));

		// On a tab's list a search filters that list's own channels.
		host.back().tap("News").search("daily");
		host.top(ActChannel.class);
		assertTrue(host.texts().contains("Daily Brief"));
		assertFalse(host.texts().contains("Harbour News"));

		// The members list filters friends by name.
		host.back().tap("Members").search("mira");
		host.top(ActFriend.class);
		assertTrue(host.texts().contains("Mira (news desk)"));
		assertFalse(host.texts().contains("Tom Berg"));

		host.back().tap("Music").search("kids");
		// The icon screen is started again in search mode and shows only the matches.
		assertEquals("SEARCH_CONTENT_LIST", host.top(ActChannelIcon.class).getIntent().getStringExtra("START_MODE"));
		assertTrue(host.texts().containsAll(Arrays.asList("Kids Corner", "Story Time")));
		assertFalse(host.texts().contains("Music Box"));
	}
}
