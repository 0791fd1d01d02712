/*
 * Exercises the live players' comment, like and chat fragments against TestServer. request() acts
 * as a second client sharing the server state the app sees: it logs another user in, adds
 * comments, reads like flags and ends the app's session. login() fills the popup the app opens
 * when an action needs a user. Lists filled by background requests are waited for with host.until
 * before any assert reads them.
 */
package com.welvivan.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivan.app.ActMain;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.navi.TransparentLoginDialog;
import com.welvivan.test.Host;
import com.welvivan.test.TestServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Comments, likes and chat on the live players, with the login popup they open.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

	/** A request from another client of the stand-in (form null: GET); answers its body and cookies. */
	static String[] request(String url, String form, String cookie) throws Exception {
		// Only the cookie string given here is sent; the returned cookies must be passed back in
		// by the caller.
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			// setDoOutput makes HttpURLConnection send a POST with the form as its url-encoded
			// body.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			String cookies = "";
			// Header names are compared ignoring case; all Set-Cookie values are joined with "; "
			// so they can go back as one Cookie header, and the string stays empty when there is
			// none.
			for (java.util.Map.Entry<String, java.util.List<String>> h : c.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
					cookies = String.join("; ", h.getValue());
				}
			}
			return new String[] {new String(in.readAllBytes(), StandardCharsets.UTF_8), cookies};
		}
	}

	static Host login(Host host, String user, String password) {
		// Fails unless the login popup is on top, then fills it and taps btnSignup to sign in.
		TransparentLoginDialog dialog = host.top(TransparentLoginDialog.class);
		((EditText) dialog.findViewById(R.id.editUser)).setText(user);
		((EditText) dialog.findViewById(R.id.editPass)).setText(password);
		return host.tap(R.id.btnSignup);
	}

	private static String header(ListView list) {
		// Adapter position 0 is the header row, a TextView reading "Comments (n)".
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	@Test
	public void commentsCountPageByMoreAndTakeOneAfterTheLoginPopup() throws Exception {
		TestServer.ensureRunning();
		// Logs in a second user and keeps its cookies for adding comments.
		String mira = request("https://api2.mediahub.example/login/login", "user_id=mira&password=mira-pass", null)[1];
		// 31 comments make sure there are more than one page of 30.
		for (int i = 0; i < 31; i++) {
			request("http://api.vendor.example/cmt_add.php", "ver=1&ct_idx=ct_tv_live&comment=Note+" + i, mira);
		}
		Host host = Host.start().tap("Live").tap("Alveto TV").tap("Comment");
		final ListView list = (ListView) host.top().findViewById(R.id.listComment);
		host.until(() -> header(list).startsWith("Comments ("), 5000);
		// Drops every non-digit, so "Comments (31)" gives 31.
		int total = Integer.parseInt(header(list).replaceAll("\\D", ""));
		assertTrue(total > 30);
		// 32 = 1 header + 30 comments + 1 row for "More".
		assertEquals(1 + 30 + 1, list.getAdapter().getCount());
		list.setSelection(list.getCount() - 1);	// scrolled to the end, where "More" is
		host.settle().touch(list.getChildAt(list.getChildCount() - 1));
		// Touching the "More" row loads all the rest: 1 header plus every comment, with no "More"
		// row left.
		assertEquals(1 + total, list.getAdapter().getCount());

		host.touch(host.top().findViewById(R.id.editText));
		// Touching the comment field while logged out opens the login popup; after login the
		// comment dialog is shown.
		login(host, "tester", "tester123");
		((EditText) host.dialog().findViewById(R.id.editComment)).setText("Clear picture today");
		host.tap(R.id.btnPositive);
		// The header count grows by one and the new comment comes first, at position 1.
		assertEquals("Comments (" + (total + 1) + ")", header(list));
		TextView first = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtComment);
		assertEquals("Clear picture today", first.getText().toString());

		// the server ends the session: the next comment gets 305 and the login popup
		request(URL.LOGOUT_USER, null, CookieManager.getInstance().getCookie(URL.LOGIN_DOMAIN));
		host.touch(host.top().findViewById(R.id.editText));
		((EditText) host.dialog().findViewById(R.id.editComment)).setText("Second thought");
		host.tap(R.id.btnPositive).top(TransparentLoginDialog.class);
	}

	@Test
	public void aPageOfCommentsReachesTheListOnlyOnTheMainThread() throws Exception {
		TestServer.ensureRunning();
		String mira = request("https://api2.mediahub.example/login/login", "user_id=mira&password=mira-pass", null)[1];
		// Reads the radio's current comment total so the loop only adds what is missing.
		String total = new JSONObject(request("http://api.vendor.example/cmt_list.php?ver=1&ct_idx=ct_radio_live", null, null)[0]).getString("total_item");
		// Adds comments from the total up to 30, leaving at least 31; for a total of 25 it adds 6.
		for (int i = total.isEmpty() ? 0 : Integer.parseInt(total); i <= 30; i++) {
			request("http://api.vendor.example/cmt_add.php", "ver=1&ct_idx=ct_radio_live&comment=Tune+" + i, mira);
		}
		Host host = Host.start().tap("Radio").tap("Comment");
		final ListView list = (ListView) host.top().findViewById(R.id.listComment);
		// 32 rows: a full page of 30 plus the header and the "More" row.
		host.until(() -> list.getAdapter().getCount() == 1 + 30 + 1, 5000);
		list.setSelection(list.getCount() - 1);
		host.settle();
		// "More" while the main thread is held up: the next page must not change the rows behind
		// the list meanwhile, or its next layout throws on the count it was not told of
		list.getChildAt(list.getChildCount() - 1).performClick();
		// Holds the test's main thread for 2 seconds, so the page request ends while no UI work
		// can run.
		Thread.sleep(2000);
		// The list's count still matches the adapter, so the adapter did not change off the main
		// thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		host.settle();
		// Once settled, more than 30 comment rows show, not counting header and footer views.
		assertTrue(list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 30);
	}

	@Test
	public void theRadioKeepsItsFragmentsWhenTheDeviceTurnsAndStartsOverWhenMadeAgain() {
		Host host = Host.start().tap("Radio").tap("Comment");
		Activity player = host.top();
		host.rotate(Configuration.ORIENTATION_LANDSCAPE);
		// Turning the device keeps the same player instance, with the comment list still shown.
		assertSame(player, host.top());
		assertTrue(player.findViewById(R.id.listComment).isShown());
		host.tap(R.id.btnRightSearch).rotate(Configuration.ORIENTATION_PORTRAIT);
		assertSame(player, host.top());
		// The chat button, then the turn back, keeps the chat WebView and the like count showing.
		assertTrue(player.findViewById(R.id.webView).isShown());
		assertTrue(player.findViewById(R.id.textLikeCount).isShown());

		// The process ended behind the player: the system makes it again from its saved state.
		Bundle saved = new Bundle();
		// Saves state as the system does before it ends the process.
		new Instrumentation().callActivityOnSaveInstanceState(player, saved);
		Activity again = Robolectric.buildActivity(ActLiveAudioPlayer.class, player.getIntent()).create(saved).get();
		// A player rebuilt from that state finishes at once and starts ActMain instead.
		assertTrue(again.isFinishing());
		assertEquals(ActMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aContentWithoutCommentsSaysSo() {
		Host host = Host.start().tap("Cup final live").tap("Comment");
		// A content with no comments shows "No items." in the list.
		assertTrue(host.texts().contains("No items."));
	}

	private static String likeIt() throws Exception {
		// Asks the server with the app's login cookie whether this user likes the radio, and
		// returns the like_it value as a string.
		String reply = request("http://api.streamapp.example/ct_property.php?ver=1&ct_idx=ct_radio_live&in_like_it=true", null,
				CookieManager.getInstance().getCookie(URL.LOGIN_DOMAIN))[0];
		return new JSONObject(reply).getString("like_it");
	}

	@Test
	public void likeOpensTheLoginPopupFirstThenLikesAndUnlikesWithTheServersCounts() throws Exception {
		Host host = Host.start().tap("Radio");
		final TextView likes = (TextView) host.top().findViewById(R.id.textLikeCount);
		// Waits for the like count to load before reading it as a number.
		host.until(() -> likes.getText().length() > 0, 5000);
		int count = Integer.parseInt(likes.getText().toString());
		// Liking while logged out opens the login popup first, and logging in does not by itself
		// add a like.
		login(host.tap("Like"), "tester", "tester123");
		assertEquals("false", likeIt());
		host.tap("Like");
		// Each tap toggles: the count rises by one and the server says true, then both go back.
		assertEquals(String.valueOf(count + 1), likes.getText().toString());
		assertEquals("true", likeIt());
		host.tap("Like");
		assertEquals(String.valueOf(count), likes.getText().toString());
		assertEquals("false", likeIt());
	}

	@Test
	public void chatShowsTheChannelsPageAsGuestThenAsTheUserSendsAndLeaves() {
		Host host = Host.start().tap("Live").tap("Harbour FM").tap(R.id.btnRightSearch);
		WebView web = (WebView) host.top().findViewById(R.id.webView);
		// Before login the chat loads the channel's guest page; after login it loads the user's
		// page.
		assertEquals("http://chat2.vendor.example/chat/ch_fm/guest", shadowOf(web).getLastLoadedUrl());
		login(host.touch(host.top().findViewById(R.id.editText)), "mira", "mira-pass");
		assertEquals("http://chat2.vendor.example/chat/ch_fm/mira", shadowOf(web).getLastLoadedUrl());

		host.touch(host.top().findViewById(R.id.editText));
		((EditText) host.dialog().findViewById(R.id.editComment)).setText("It's calm");
		host.tap(R.id.btnPositive);
		// The message is passed to the page as a JavaScript call, with its quote escaped as \'.
		assertEquals("javascript:mobilechat('It\\'s calm');", shadowOf(web).getLastLoadedUrl());
		host.tap(R.id.imgClose);
		// Closing tells the page the guest left, and hides the chat.
		assertEquals("javascript:removeguest();", shadowOf(web).getLastLoadedUrl());
		assertFalse(web.isShown());
	}
}
