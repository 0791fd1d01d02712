/*
 * Starts the app through Host under different conditions, then checks the files, cache rows,
 * preferences, dialogs and outgoing intents left behind. Several tests start twice, to see what
 * the second start does with the state the first one left within the same test. The helpers read
 * the app's SQLite cache and private files directly, which fixes the on-disk names and tables the
 * app must use.
 */
package com.welvivan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivan.app.content.ContentTest;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.media.ActAudioPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.control.CustomDownloadDialog;
import com.welvivan.db.ContentDBConnector;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.net.HttpMultiFileDownloader;
import com.welvivan.test.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** Start-up from the launcher: update check, station and group login, design, tabs, network. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Expected tab names in bar order; NavigationTest also uses each position here as that tab's
	 * view id.
	 */
	static final List<String> TABS = Arrays.asList("Timeline", "News", "Music", "Sports", "Live", "Shows", "Kids",
			"Daily", "Radio", "Channels", "Members", "Chat", "Web", "More");

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the last TABS.size() texts, which relies on host.texts() listing the tab bar last.
	 */
	private static List<String> tabBar(Host host) {
		List<String> texts = host.texts();
		return texts.subList(texts.size() - TABS.size(), texts.size());
	}

	private static String title(Host host) {
		return ((TextView) host.top().findViewById(R.id.textBarTitle)).getText().toString();
	}

	/** The design file the app keeps under this name holds the server's file. */
	private void assertDesign(String serverFile, String name) throws Exception {
		// Compares the full byte content, so a truncated or stale file fails; the assertion
		// message names the kept file.
		assertArrayEquals(name, Files.readAllBytes(new File("stubs/data/files", serverFile).toPath()),
				Files.readAllBytes(app.getFileStreamPath(name).toPath()));
	}

	/** The file the cache keeps the station login reply in. */
	private File keptStation() {
		// Flags 0 open the database for reading and writing. The query takes the first t_content
		// row whose url begins with the station login URL.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("content.db").getPath(), null, 0);
		Cursor c = db.rawQuery("select path from t_content where url like ?", new String[] {URL.LOGIN_STATION + "%"});
		// A matching row is required; with none, getString fails the test.
		c.moveToFirst();
		File kept = app.getFileStreamPath(c.getString(0));
		c.close();
		db.close();
		return kept;
	}

	private static int downloadDialogs() {
		int n = 0;
		// Counts every download dialog shown so far in the test, across restarts, not only the
		// ones still open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof CustomDownloadDialog) {
				n++;
			}
		}
		return n;
	}

	private int updateVersion() {
		// Reads the same preference file and key that CheckClient writes, with 0 when the key is
		// absent.
		return (Integer) new LocalSharePreference(app, "SharedPreferences_CheckClient").getValue("updateVersion", 0);
	}

	@Test
	public void startDownloadsTheDesignAndOpensTheFirstTab() throws Exception {
		Host host = Host.start();

		host.top(ActHome.class);
		assertEquals("Timeline", title(host));
		assertEquals(TABS, tabBar(host));
		// Exactly one download dialog, for the first start's design download.
		assertEquals(1, downloadDialogs());
		assertDesign("intro.png", "intro_img");
		assertDesign("default_80x60.png", "default_img_80x60");
		assertDesign("bg_main.png", "bg_main");
		assertDesign("tab_bg.png", "background_img1");
		assertDesign("icon_green.png", "icon2");
		assertTrue(CookieManager.getInstance().getCookie("https://api.mediahub.example/gr_login.php").contains("gr_session="));

		// Started again, it shows the kept intro image and downloads nothing. The station reply is
		// cached anew, and the file of the one before is gone.
		File station = keptStation();
		host = Host.start();
		ImageView intro = (ImageView) host.screen(ActMain.class).findViewById(R.id.introImage);
		// The intro shown on the second start is the kept file, recognised by its 160-pixel
		// height.
		assertEquals(160, ((BitmapDrawable) intro.getDrawable()).getBitmap().getHeight());
		host.top(ActHome.class);
		// Still 1, so the second start showed no new download dialog.
		assertEquals(1, downloadDialogs());
		assertTrue(keptStation().exists());
		assertFalse(station.exists());
	}

	@Test
	public void newerInstallItemStopsAtTheMarket() {
		// Version 0 makes the install older than the server's install item; OK must then open the
		// store listing and close the app.
		Host.versionCode(0);
		Host host = Host.start();

		host.top(ActMain.class);
		assertTrue(host.texts().contains(app.getString(R.string.twelve_message)));
		host.tap("OK");
		// The market link is the first intent sent to another app.
		assertEquals("market://details?id=com.alveto.app", host.external.get(0).getData().toString());
		assertNull(host.top());
	}

	@Test
	public void newerClearCacheItemClearsCacheAndDesign() throws Exception {
		Host.start();
		// A normal start records 2 as the update version.
		assertEquals(2, updateVersion());
		// As on an install that has not seen clear_cache 2 yet, with a cached reply and a spoilt design file.
		LocalSharePreference prefs = new LocalSharePreference(app, "SharedPreferences_CheckClient");
		// Lowering it to 1 makes the next start treat the version-2 clear_cache item as new.
		prefs.addValueEditor("updateVersion", 1);
		prefs.commit();
		// The cache entry's file name is found by comparing fileList before and after addContent;
		// it must be the only new file.
		List<String> before = Arrays.asList(app.fileList());
		ContentDBConnector.addContent(app, "http://www.mediahub.example/old", new ByteArrayInputStream("{}".getBytes()));
		List<String> cached = new ArrayList<String>(Arrays.asList(app.fileList()));
		cached.removeAll(before);
		// intro_img is overwritten with other bytes, so the later assertDesign proves the design
		// was downloaded again.
		Files.write(app.getFileStreamPath("intro_img").toPath(), "old".getBytes());

		Host.start().top(ActHome.class);

		// After the restart, the cache row and its file are gone, intro_img matches the server's
		// file again, and updateVersion is back at 2.
		assertNull(ContentDBConnector.getContent(app, "http://www.mediahub.example/old"));
		assertFalse(app.getFileStreamPath(cached.get(0)).exists());
		assertDesign("intro.png", "intro_img");
		assertEquals(2, updateVersion());
	}

	@Test
	public void mobileDataAsksFirstUnlessTheMoreSwitchIsOff() {
		Intent main = new Intent(Intent.ACTION_MAIN);
		// On mobile data every start shows the alert first; Cancel closes the app.
		Host host = Host.start(ConnectivityManager.TYPE_MOBILE, main);
		assertTrue(host.texts().contains(app.getString(R.string.three_g_alert_title)));
		host.tap("Cancel");
		assertNull(host.top());

		host = Host.start(ConnectivityManager.TYPE_MOBILE, main);
		host.tap("OK");
		host.top(ActHome.class);
		host.tap("More");
		// Tapping the network option in More sets NETWORK_CHECKED to false, and the third start
		// honours it by skipping the alert.
		host.tap(app.getString(R.string.network_option_title));
		assertFalse(app.getSharedPreferences("SHARE_MORE_INFO", 0).getBoolean("NETWORK_CHECKED", true));

		host = Host.start(ConnectivityManager.TYPE_MOBILE, main);
		assertNull(host.dialog());
		host.top(ActHome.class);
	}

	@Test
	public void offlineStartReadsTheStationFromTheCache() throws Exception {
		Host.start();
		// The kept station, marked so that it is told from the server's.
		File kept = keptStation();
		// The kept reply is JSON; renaming its first tab to Kept shows whether the screen used
		// this copy.
		JSONObject station = new JSONObject(new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
		station.getJSONArray("tab").getJSONObject(0).put("name", "Kept");
		Files.write(kept.toPath(), station.toString().getBytes("UTF-8"));

		// -1 means no network, so the station data can only come from the cache.
		Host host = Host.start(-1, new Intent(Intent.ACTION_MAIN));

		host.top(ActHome.class);
		assertEquals("Kept", title(host));
		assertEquals("Kept", tabBar(host).get(0));
	}

	@Test
	public void autoRunPlaysTheLiveAudioItemOnTheFirstTab() {
		Host.start();

		// A plain start must already be playing live audio from the first tab, with the player's
		// data source set to Host.MEDIA_URL.
		assertTrue(ServerAudioInfo.isPlaying());
		assertTrue(ServerAudioInfo.getInstance().getLive());
		assertEquals(DataSource.toDataSource(Host.MEDIA_URL),
				shadowOf(ActAudioPlayer.urlMediaPlayer).getDataSource());
	}

	/** A design file left part-way, taken up again from a server that sends the whole file, holds that file once. */
	@Test
	public void designDownloadResumedFromAServerThatSendsTheWholeFile() throws Exception {
		byte[] intro = Files.readAllBytes(new File("stubs/data/files/intro.png").toPath());
		// The server answers a resume request with the whole file, so the downloader must not
		// append those bytes after the 100 already kept.
		HttpServer server = ContentTest.wholeFileServer(intro);
		// Writes the first 100 bytes of the real image, as an earlier download would leave them
		// after stopping part-way.
		Files.write(app.getFileStreamPath("intro_img").toPath(), Arrays.copyOf(intro, 100));
		List<String> done = new ArrayList<String>();
		// NOT_USE_THREAD runs startDownload on this thread, so every listener call has happened
		// before the server is stopped and the results are checked.
		HttpMultiFileDownloader downloader = new HttpMultiFileDownloader(app, HttpMultiFileDownloader.ThreadType.NOT_USE_THREAD);
		downloader.setFileDownloadListener(new HttpMultiFileDownloader.FilesDownloadListener() {
			public void downloadTotalCountSetUp(int count) { }
			public void downloadFileSetUp(int fileSize) { }
			public void downloadedSize(int downloadedSize) { }
			public void completeFileDownload(int statusCode, String url, String fileName) { done.add(fileName); }
			public void completeAllFilesDownload() { done.add("all"); }
			public void exceptionDownload() { done.add("failed"); }
		});
		downloader.setDownloadFileInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/files/intro.png", "intro_img");
		downloader.startDownload();
		server.stop(0);

		// Exactly one file completion, then the all-done call, with no failure between them.
		assertEquals(Arrays.asList("intro_img", "all"), done);
		assertDesign("intro.png", "intro_img");
	}
}
