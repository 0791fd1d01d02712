/*
 * Drives the app through Host's tap, row and item calls to check the home list and which screen
 * each content row or thumbnail opens. The helper at finds a content's row by loading further
 * pages as needed. Both tests look a row up afresh before every item or row call, so positions
 * never rest on a fixed order. views reads a content's count straight from the server's JSON, so a
 * count can be compared before and after a detail screen opens. opened checks one string extra of
 * the screen on top and then goes back, leaving the list ready for the next lookup.
 */
package com.welvivan.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.welvivan.app.R;
import com.welvivan.app.content.ActAlbumThumbnail;
import com.welvivan.app.content.ActDetailAudio;
import com.welvivan.app.content.ActDetailPDF;
import com.welvivan.app.content.ActDetailPicture;
import com.welvivan.app.content.ActDetailText;
import com.welvivan.app.content.ActPDFView;
import com.welvivan.app.content.ActPictureView;
import com.welvivan.app.friend.TransparencySend;
import com.welvivan.app.media.ActAudioPlayer;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.media.ActVideoPlayer;
import com.welvivan.test.Host;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The timeline and a channel home (content rows, paging, refresh, the channel header), and what
 * a content row and its thumbnail open. The timeline lists the stand-in's 18 contents, 10 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	/**
	 * Reads the list from whatever activity is on top at the call, so the cast and getCount need
	 * the home screen showing.
	 */
	private static ListView list(Host host) {
		return (ListView) host.top().findViewById(R.id.layout_contentList);
	}

	/**
	 * The row of a content in the list shown, scrolling to the last row (the next page) until it
	 * comes: posts made by other tests come first.
	 */
	public static int at(Host host, String ctGuid) throws Exception {
		ListView list = (ListView) host.top().findViewById(R.id.layout_contentList);
		// The loop has no upper bound. When i reaches the current count, host.row on the last row
		// is expected to load the next page before row i is read. For example, with 10 rows
		// loaded, i = 10 first calls host.row(9). If ctGuid never appears, the loop ends only when
		// a read past the last row fails.
		for (int i = 0; ; i++) {
			if (i == list.getCount()) {
				host.row(i - 1);
			}
			if (((JSONObject) list.getItemAtPosition(i)).getString("ct_guid").equals(ctGuid)) {
				return i;
			}
		}
	}

	/** The view count the server keeps for a content. */
	private static int views(String ctGuid) throws Exception {
		// Asks the server directly, outside the app, so the count is the server's own.
		InputStream in = new URL("http://www.appserver.example/json/content.php?st_guid=st_alveto&ct_guid=" + ctGuid).openStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole reply
		// as one token.
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// Only the first entry of the reply's items array is read.
		return new JSONObject(reply).getJSONArray("items").getJSONObject(0).getInt("ct_views");
	}

	/** Checks the screen that opened, with an extra it got, then goes back. */
	private static void opened(Host host, Class<? extends Activity> screen, String extra, String value) {
		// getStringExtra gives null for a missing extra, which fails against any non-null value.
		assertEquals(value, host.top(screen).getIntent().getStringExtra(extra));
		host.back();
	}

	@Test
	public void timelinePagesRefreshesAndChannelHomeHeader() throws Exception {
		Host host = Host.start();
		host.top(ActHome.class);
		// A fresh start shows only the first page of 10.
		assertEquals(10, list(host).getCount());
		assertTrue(host.texts().containsAll(Arrays.asList("Timeline", "Alveto Radio live", "2026-12-10 06:00")));
		// The user scrolls to the last row: the next page follows.
		assertTrue(at(host, "ct_tv_evening") > 10);
		// Refresh reloads from the first page, so the count drops back from the paged total to 10.
		host.tap("Refresh");
		assertEquals(10, list(host).getCount());

		// A channel that allows posting: header with the upload button.
		host.tap("News").tap("Harbour News");
		host.top(ActHome.class);
		// The channel header row is shown only on a channel home, not on the timeline.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_channelItem).getVisibility());
		assertTrue(host.texts().containsAll(Arrays.asList("Harbour News", "Alveto Station", "Ferry timetable changes")));
		host.tap(R.id.btn_send);
		// The upload button hands the channel's id, ch_news, to TransparencySend as its id extra.
		assertEquals("ch_news", host.top(TransparencySend.class).getIntent().getStringExtra("id"));
		host.back().back().tap("Music").tap("Music Box");
		// A channel that does not allow posting hides btn_send with GONE.
		assertEquals(View.GONE, host.top(ActHome.class).findViewById(R.id.btn_send).getVisibility());
		assertTrue(host.texts().containsAll(Arrays.asList("Music Box", "Sea shanty")));
	}

	@Test
	public void rowOpensDetailAndLogsAViewThumbnailPlaysAtOnce() throws Exception {
		Host host = Host.start();
		// Read before opening, so the check below shows that opening the text detail logged
		// exactly one view.
		int before = views("ct_news_text");
		host.item(at(host, "ct_news_text"));
		// The item extra carries the row's data as a string, which includes its ct_guid.
		assertTrue(host.top(ActDetailText.class).getIntent().getStringExtra("item").contains("ct_news_text"));
		assertTrue(host.texts().contains("From Monday the morning ferry leaves at 7:15."));
		assertEquals(before + 1, views("ct_news_text"));
		host.back();
		// Each detail screen gets tab_name Timeline, the tab it was opened from.
		opened(host.item(at(host, "ct_news_photo")), ActDetailPicture.class, "tab_name", "Timeline");
		opened(host.item(at(host, "ct_daily_pdf")), ActDetailPDF.class, "tab_name", "Timeline");
		opened(host.item(at(host, "ct_music_song")), ActDetailAudio.class, "tab_name", "Timeline");
		// Live rows skip the detail screen and open a player directly. The audio player is marked
		// with the HOME sender value.
		host.item(at(host, "ct_radio_live"));
		// The default of -1 makes a missing SENDER extra fail.
		assertEquals(ActLiveAudioPlayer.SENDER_TYPE.HOME.value(), host.top(ActLiveAudioPlayer.class).getIntent().getIntExtra("SENDER", -1));
		opened(host, ActLiveAudioPlayer.class, "ct_guid", "ct_radio_live");
		opened(host.item(at(host, "ct_tv_live")), ActLiveVideoPlayer.class, "ct_guid", "ct_tv_live");

		// Thumbnails: play or show at once.
		host.tap(host.row(at(host, "ct_news_photo")).findViewById(R.id.imgCtThumb));
		// The photo thumbnail loads the picture file straight into the WebView; Robolectric's
		// shadow reports the last URL loaded.
		assertEquals("http://www.mediahub.example/files/picture.png",
				shadowOf((WebView) host.top(ActPictureView.class).findViewById(R.id.picture_webview)).getLastLoadedUrl());
		host.back().tap(host.row(at(host, "ct_daily_pdf")).findViewById(R.id.imgCtThumb));
		assertEquals("http://www.mediahub.example/files/sample.pdf", shadowOf((WebView) host.top(ActPDFView.class).findViewById(R.id.pdf_webview)).getLastLoadedUrl());
		// A video thumbnail opens the player on the media URL with no detail screen in between.
		host.back().tap(host.row(at(host, "ct_daily_vod")).findViewById(R.id.imgCtThumb));
		opened(host, ActVideoPlayer.class, "url", Host.MEDIA_URL);
		host.tap(host.row(at(host, "ct_music_song")).findViewById(R.id.imgCtThumb));
		// The song stream is the media URL plus a stream query.
		opened(host, ActAudioPlayer.class, "url", Host.MEDIA_URL + "?stream=song");
		host.tap(host.row(at(host, "ct_kids_album")).findViewById(R.id.imgCtThumb));
		// An album thumbnail passes the album's three entries as a list extra.
		assertEquals(3, host.top(ActAlbumThumbnail.class).getIntent().getStringArrayListExtra("albumList").size());
		host.back().tap(host.row(at(host, "ct_radio_live")).findViewById(R.id.imgCtThumb));
		assertEquals(ActLiveAudioPlayer.SENDER_TYPE.HOME.value(), host.top(ActLiveAudioPlayer.class).getIntent().getIntExtra("SENDER", -1));
		// host.top() without a class reads the screen already asserted on top just before.
		assertEquals("ct_radio_live", host.top().getIntent().getStringExtra("ct_guid"));
	}
}
