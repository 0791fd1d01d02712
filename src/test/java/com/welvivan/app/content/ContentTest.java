/*
 * Opens content from timeline rows, which TimelineTest.at locates by content id, and checks the
 * detail screens, the album viewer, the download flow and the storage list. Helpers read state
 * that sits behind the UI: the schedule's adapter, the download database and its open connections,
 * and date strings in the default time zone. One test moves the default zone and always restores
 * it. The last test runs HttpFileDownloader directly against a local HttpServer to check how a
 * partial file is completed when the server ignores Range.
 */
package com.welvivan.app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.welvivan.app.R;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.TimelineTest;
import com.welvivan.app.media.ActVideoPlayer;
import com.welvivan.db.DownloadDBConnector;
import com.welvivan.net.HttpFileDownloader;
import com.welvivan.test.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Content screens opened from timeline rows: the video detail (on demand and live with its
 * schedule), the album and a download into the storage list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	private static ListAdapter schedule(Host host) {
		// The schedule container holds its ListView as its first child; the adapter gives both the
		// row count and the row views.
		return ((ListView) ((ViewGroup) host.top().findViewById(R.id.layout_sheduleList)).getChildAt(0)).getAdapter();
	}

	/** Goes back (past any dialog the screen shows) until this screen is on top. */
	private static Host backTo(Host host, Class<?> screen) {
		// Each back closes either a dialog or a screen, so screens that were left with a dialog
		// open are passed as well.
		while (!screen.isInstance(host.top())) {
			host.back();
		}
		return host;
	}

	/** The file the download list keeps this content's info in. */
	private static File downloadInfo(String ctGuid) {
		Context app = RuntimeEnvironment.getApplication();
		// Opens the app's download.db directly, read-write (flags 0); the query expects one row
		// for the content id, and its path is a file name resolved in the app's files directory.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("download.db").getPath(), null, 0);
		Cursor c = db.rawQuery("select path from download_contents where ct_guid=?", new String[] {ctGuid});
		c.moveToFirst();
		File info = app.getFileStreamPath(c.getString(0));
		c.close();
		// Cursor and database are closed here, so this helper leaves no connection open behind it.
		db.close();
		return info;
	}

	/** How many connections to the database of this name are open. */
	private static int openDatabases(String name) {
		int n = 0;
		// SQLiteDebug lists every open connection; matching on "/" plus the name keeps databases
		// whose names merely end the same way from counting.
		for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats) {
			n += stats.dbName.endsWith("/" + name) ? 1 : 0;
		}
		return n;
	}

	private static String day(long offset) {
		// Formats now plus offset in the default time zone; 86400000 ms is one day, so
		// day(86400000L) is tomorrow's date.
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + offset));
	}

	@Test
	public void detailVideoPlaysOnDemandAndLiveWithItsSchedule() throws Exception {
		Host host = Host.start();
		// TimelineTest.at gives the timeline position of the row with this content id.
		host.item(TimelineTest.at(host, "ct_daily_vod"));
		host.top(ActDetailVideo.class);
		// The left button plays on demand; the player gets the media address and the subtitle
		// address as extras.
		host.tap(R.id.left_playButton);
		assertEquals(Host.MEDIA_URL, host.top(ActVideoPlayer.class).getIntent().getStringExtra("url"));
		assertEquals("http://www.mediahub.example/files/sample.smi", host.top().getIntent().getStringExtra("subTitle"));

		// A live programme: today's schedule with the one on air first and marked.
		backTo(host, ActHome.class).item(TimelineTest.at(host, "ct_tv_evening"));
		host.top(ActDetailVideo.class);
		// A live programme opens on today's date with 5 rows, and the first row carries the on-air
		// mark.
		assertTrue(host.texts().contains(day(0)));
		assertEquals(5, schedule(host).getCount());
		assertEquals(View.VISIBLE, schedule(host).getView(0, null, null).findViewById(R.id.imgNow).getVisibility());
		// The right arrow moves to tomorrow, which has 4 programmes; the left arrow brings back
		// today's 5.
		host.tap(R.id.SbtnRight);
		assertTrue(host.texts().contains(day(86400000L)));
		assertEquals(4, schedule(host).getCount());
		host.tap(R.id.SbtnLeft);
		assertTrue(host.texts().contains(day(0)));
		assertEquals(5, schedule(host).getCount());

		// Collapse: the schedule takes the screen, the bar's live button plays.
		host.tap(R.id.layoutUpDown);
		assertEquals(View.GONE, host.top().findViewById(R.id.layout_detail_top_bar).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.btnliveRight).getVisibility());
		// A second tap on the same control brings the top bar back.
		host.tap(R.id.layoutUpDown);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_detail_top_bar).getVisibility());
		// On air (asked of the server): the live stream plays.
		host.tap(R.id.center_playButton);
		assertEquals(Host.MEDIA_URL, host.top(ActVideoPlayer.class).getIntent().getStringExtra("url"));
	}

	/**
	 * A device whose day is not the station's (another time zone): back on the device's day, the
	 * station has nothing on air on that date, and the day's programmes still show.
	 */
	@Test
	public void scheduleOfADayWithNothingOnAir() throws Exception {
		// Kiritimati (UTC+14) and Etc/GMT+12 (UTC-12) are 26 hours apart, so at least one of them
		// always has a date other than the one in the zone that was the default.
		TimeZone zone = TimeZone.getDefault();
		boolean ahead = !LocalDate.now(ZoneId.of("Pacific/Kiritimati")).equals(LocalDate.now());
		// Example: with UTC as the default at 12:00, Kiritimati is already on the next day, so it
		// is chosen; if its date matched, UTC-12 would be a day behind.
		TimeZone.setDefault(TimeZone.getTimeZone(ahead ? "Pacific/Kiritimati" : "Etc/GMT+12"));
		try {
			Host host = Host.start();
			host.item(TimelineTest.at(host, "ct_tv_evening"));
			host.top(ActDetailVideo.class);
			// Next day and back reloads the device's own date rather than the one the screen first
			// opened on.
			host.tap(R.id.SbtnRight).tap(R.id.SbtnLeft);
			assertEquals(4, schedule(host).getCount());
		} finally {
			// Restores the zone, because the default is shared by every later test in the same
			// JVM.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void albumGridThenPicturesBySwipeAndButtons() throws Exception {
		Host host = Host.start();
		host.item(TimelineTest.at(host, "ct_kids_album"));
		host.top(ActDetailAlbum.class);
		host.tap(R.id.left_playButton);
		// The album's play button opens a grid with 3 thumbnails.
		assertEquals(3, ((AdapterView<?>) host.top(ActAlbumThumbnail.class).findViewById(R.id.gridThumbnail)).getCount());
		// Thumbnail 1 opens the viewer on the second picture, shown as 2/3.
		host.item(1);
		host.top(ActAlbumView.class);
		assertTrue(host.texts().contains("2/3"));
		host.swipe(true);
		assertTrue(host.texts().contains("3/3"));
		ViewFlipper flipper = (ViewFlipper) host.top().findViewById(R.id.flipper_page);
		// The image view's tag holds the shown picture's address, which identifies the third
		// picture.
		assertEquals("http://www.mediahub.example/files/banner_tall.png", ((ViewGroup) flipper.getCurrentView()).getChildAt(0).getTag());
		// At the last picture the next button is hidden; at the first, the previous button is
		// hidden.
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.btn_next).getVisibility());
		host.tap(R.id.btn_prev);
		assertTrue(host.texts().contains("2/3"));
		host.swipe(false);
		assertTrue(host.texts().contains("1/3"));
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.btn_prev).getVisibility());
	}

	@Test
	public void downloadWithProgressThenStorageListEditAndDelete() throws Exception {
		Host host = Host.start();
		host.item(TimelineTest.at(host, "ct_daily_vod"));
		host.tap(R.id.left_downloadButton);
		// The download button asks for confirmation first.
		assertTrue(host.texts().contains("Download this file?"));
		host.tap("OK");
		long size = new File("stubs/data/files/tone.wav").length();
		ProgressDialog progress = null;
		// Keeps the last ProgressDialog among all dialogs shown so far.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
		}
		// Both the maximum and the progress equal the file's size in bytes, so progress is counted
		// in bytes and reached the end before the dialog was dismissed.
		assertEquals(size, progress.getMax());
		assertEquals(size, progress.getProgress());
		assertFalse(progress.isShowing());
		// The file is written under download/ in external storage, with its full size.
		File file = new File(Environment.getExternalStorageDirectory(), "download/tone.wav");
		assertEquals(size, file.length());
		assertTrue(DownloadDBConnector.existData(RuntimeEnvironment.getApplication(), "ct_daily_vod"));
		// After the download, DownloadDBConnector has left no connection to download.db open.
		assertEquals(0, openDatabases("download.db"));

		// Downloaded again: the item's info is written to a new file and the old one goes.
		File info = downloadInfo("ct_daily_vod");
		// The info file for this content is replaced by a new one, and the old one is deleted.
		host.tap(R.id.left_downloadButton).tap("OK");
		assertTrue(downloadInfo("ct_daily_vod").exists());
		assertFalse(info.exists());

		// The storage list (More, Downloads) plays the item from the file.
		backTo(host, ActHome.class).tap("More").tap("Downloads");
		host.top(ActHome.class);
		assertTrue(host.texts().contains("Harbour report"));
		host.item(0).tap(R.id.left_playButton);
		// Playing from the storage list hands the player the local file's path instead of the
		// media address.
		assertEquals(file.getPath(), host.top(ActVideoPlayer.class).getIntent().getStringExtra("url"));

		// Edit mode turns the arrows into delete buttons.
		backTo(host, ActHome.class).tap(R.id.btnEdit).tap(host.row(0).findViewById(R.id.btn_arrow));
		assertFalse(host.texts().contains("Harbour report"));
		assertFalse(file.exists());
		assertFalse(DownloadDBConnector.existData(RuntimeEnvironment.getApplication(), "ct_daily_vod"));
	}

	/** A file server that ignores Range, as some do: it always answers 200 with the whole file. */
	public static HttpServer wholeFileServer(byte[] file) throws IOException {
		// Port 0 lets the system pick a free loopback port; callers read it back from
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, whatever its path or headers, gets 200 and the whole body.
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, file.length);
			x.getResponseBody().write(file);
			x.close();
		});
		server.start();
		return server;
	}

	/** A stopped download taken up again on such a server keeps the whole file once, not the part and then the whole. */
	@Test
	public void resumedDownloadFromAServerThatSendsTheWholeFile() throws Exception {
		byte[] wav = Files.readAllBytes(new File("stubs/data/files/tone.wav").toPath());
		HttpServer server = wholeFileServer(wav);
		File dir = Files.createTempDirectory("download").toFile();
		// The first 3000 bytes stand in the target directory, as a stopped download would leave
		// them.
		Files.write(new File(dir, "tone.wav").toPath(), Arrays.copyOf(wav, 3000));
		List<Integer> done = new ArrayList<Integer>();
		// Records only the dismissal and completion messages, in the order the downloader sends
		// them.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpFileDownloader.PROGRESS_DISMISSION || msg.what == HttpFileDownloader.FILE_DOWNLOAD_COMPLETED) {
					done.add(msg.what);
				}
			}
		};
		// The address ends in tone.wav, the same name as the partial file, which the final check
		// on dir/tone.wav relies on.
		new HttpFileDownloader(dir + "/").startDownload(handler, "http://127.0.0.1:" + server.getAddress().getPort() + "/files/tone.wav");
		// Idles the main looper every 20 ms until a message arrives or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; done.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A further 100 ms and one more idle let a completion sent just after the dismissal arrive
		// too.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);

		// Each message arrives once, dismissal first.
		assertEquals(Arrays.asList(HttpFileDownloader.PROGRESS_DISMISSION, HttpFileDownloader.FILE_DOWNLOAD_COMPLETED), done);
		// The file equals the whole sound file: the 3000 old bytes were not kept in front of the
		// full body.
		assertArrayEquals(wav, Files.readAllBytes(new File(dir, "tone.wav").toPath()));
	}
}
