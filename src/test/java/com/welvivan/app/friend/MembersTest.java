/*
 * Drives the Members tab and the send slider, and their pictures from the gallery or the camera.
 * send() and write() are also used by other tests: send() touches the first friend's row, then a
 * point on the slider line, then the record button, and the x chosen decides whether the message
 * screen, the gallery or the camera follows, as the tests assert; write() fills in the message and
 * the name and taps Send. Paging and search are checked by row counts, and two tests check how a
 * picked or captured picture becomes a file path.
 */
package com.welvivan.app.friend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.home.ActHome;
import com.welvivan.test.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Members (the friend list) and sending a message or file to a friend or a channel. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	/**
	 * A path relative to the working directory; it is handed back as the picked or captured
	 * picture.
	 */
	private static final File PICTURE = new File("stubs/data/files/picture.png");

	private static ListView list(Host host) {
		return (ListView) host.top().findViewById(R.id.layout_contentList);
	}

	/** Scrolls to the end of the list and back, as a user does. */
	private static void scrollToEnd(Host host) {
		// Showing the last row lets a next page load; the settle runs it before the list returns
		// to the top.
		list(host).setSelection(list(host).getCount() - 1);
		host.settle();
		list(host).setSelection(0);
		host.settle();
	}

	/** Opens the send slider for the first friend, picks the slot at x and taps the record button. */
	public static Host send(Host host, int x) {
		// Touches the first visible row's send area at x 10 to open the slider.
		host.touch(list(host).getChildAt(0).findViewById(R.id.LayoutSendMessage), 10);
		host.touch(host.top(TransparencySend.class).findViewById(R.id.Simg_slider_line), x);
		return host.tap(R.id.Sbtn_record);
	}

	public static Host write(Host host, String message, String name) {
		((EditText) host.top().findViewById(R.id.FMessageEdit)).setText(message);
		((EditText) host.top().findViewById(R.id.EditFFrom)).setText(name);
		return host.tap("Send");
	}

	@Test
	public void membersPageRefreshAndSearch() {
		Host host = Host.start().tap("Members");
		host.top(ActFriend.class);
		assertTrue(host.texts().contains("Mira (news desk)"));
		assertEquals(10, list(host).getCount());

		Host.network(-1);	// no next page offline
		scrollToEnd(host);
		// Still 10: the end was reached, but nothing was fetched.
		assertEquals(10, list(host).getCount());
		Host.network(ConnectivityManager.TYPE_WIFI);
		scrollToEnd(host);
		// Online again: 11 = 10 + the 1 item of the next page.
		assertEquals(11, list(host).getCount());

		host.tap("Refresh");
		// A refresh goes back to the first page of 10.
		assertEquals(10, list(host).getCount());

		host.search("lena");
		assertEquals(1, list(host).getCount());
		assertTrue(host.texts().contains("Lena (radio host)"));
	}

	@Test
	public void textToAFriendRefusesEmptyFields() {
		Host host = Host.start().tap("Members");
		// This slider position opens the message screen, addressed to the first friend.
		send(host, 209).top(ActMessage.class);
		assertTrue(host.texts().contains("Mira Jansen"));

		// An empty message is refused first; then a name of only a space is refused as well.
		host.tap("Send");
		assertTrue(host.texts().contains("Please input your message"));
		host.tap("OK");
		write(host, "Hello Mira", " ");
		assertTrue(host.texts().contains("Please input your name"));
		host.tap("OK");

		write(host, "Hello Mira", "Tester");
		assertTrue(host.texts().contains("Your message has been sent."));
		host.tap("OK");
		// After the sent message is confirmed, the friend list is on top again.
		host.top(ActFriend.class);
	}

	@Test
	public void galleryPictureToAFriend() throws Exception {
		Host host = Host.start().tap("Members");
		send(host, 310);
		// host.external records intents sent to other apps; the first one asks for gallery
		// content.
		assertEquals(Intent.ACTION_GET_CONTENT, host.external.get(0).getAction());
		host.pick(PICTURE);
		// A screen queries its managed cursors again when it comes back: none of them may be closed.
		for (Cursor c : shadowOf(host.screen(TransparencySend.class)).getManagedCursors()) {
			assertFalse(c.isClosed());
		}

		write(host, "A picture", "Tester");
		assertTrue(host.texts().contains("Your message has been sent."));
	}

	@Test
	public void cameraPictureToAChannelReloadsIt() throws Exception {
		Host host = Host.start().tap("News").item(0);
		host.top(ActHome.class);
		// Row count of the channel before the picture is sent.
		int rows = list(host).getCount();
		host.tap(R.id.btn_send);
		// On a channel's slider, x 108 starts the camera.
		host.touch(host.top(TransparencySend.class).findViewById(R.id.Simg_slider_line), 108).tap(R.id.Sbtn_record);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.external.get(0).getAction());
		host.pick(PICTURE);

		write(host, "Harbour view", "Tester");
		host.tap("OK");
		host.top(ActHome.class);
		// The channel reloads with one more row, and selecting that row shows the new message.
		assertEquals(rows + 1, list(host).getCount());
		list(host).setSelection(rows);
		assertTrue(host.settle().texts().contains("Harbour view"));
	}

	@Test
	public void galleryFileAddressGivesNoPath() {
		// Some galleries answer with a file address, which no content provider answers for.
		Activity screen = Robolectric.buildActivity(TransparencySend.class).setup().get();
		Intent picked = new Intent().setData(Uri.fromFile(PICTURE));
		// A file Uri yields null for both request codes.
		assertNull(Util.GetLocalIntent(screen, picked, 501));
		assertNull(Util.GetLocalIntent(screen, picked, 502));
	}

	@Test
	public void cameraPictureAfterTheProcessWasKilled() throws Exception {
		Host host = Host.start().tap("Members");
		send(host, 108);
		Util.FileUri = null;	// the process was killed while the camera was in front, and started again
		host.pick(PICTURE);

		// The attached file holds the picture's bytes, so the camera result is found even with
		// FileUri cleared.
		String attached = host.top(ActMessage.class).getIntent().getStringExtra("FILEPATH");
		assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), Files.readAllBytes(new File(attached).toPath()));
	}
}
