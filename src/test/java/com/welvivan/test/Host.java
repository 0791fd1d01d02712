/*
 * Fakes a device around Robolectric so tests can drive the whole app. start() sets the network,
 * media store and decoder, then opens ActMain. Every user action (tap, push, back, rotate...) acts
 * and then calls settle, which repeats step until the app is quiet. Each step runs the main
 * looper, and follow turns the starts the app recorded into screens on stack or entries in
 * external, then closes screens that are finishing. The stack list is the only record of open
 * screens, so top(), screen() and result delivery all read it. mediaStore and the FRAMES clock
 * thread are static and shared by every Host in the JVM.
 */
package com.welvivan.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvivan.app.ActMain;
import com.welvivan.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part, in place of a device: it starts the app's launcher activity, runs the main looper
 * while the app's own threads work, starts each activity and service the app asks for, hands
 * results back to the activity that asked, and taps views the way a user does. Intents for other
 * apps (phone, map, market, camera...) are only recorded in {@link #external}.
 */
public class Host {
	/** The stand-in server's media file: the stream of most of its contents. */
	public static final String MEDIA_URL = "http://www.mediahub.example/files/tone.wav";

	/**
	 * One open activity. It keeps who started it, with what request code and intent, so close()
	 * can hand a result back to that starter.
	 */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity starter;
		int requestCode;
		Intent intent;
	}

	/**
	 * Open screens, oldest first; the last entry is the top screen.
	 */
	private final List<Screen> stack = new ArrayList<Screen>();
	public final List<Intent> external = new ArrayList<Intent>();
	/**
	 * The last URI each VideoView was prepared from, so decodeVideos does not prepare it again on
	 * every step. Weak keys let views of destroyed screens drop out.
	 */
	private final Map<View, Uri> decoded = new WeakHashMap<View, Uri>();
	/**
	 * The latest start aimed at another app, kept for answer() and pick(). Each new external start
	 * overwrites it, together with externalStarter.
	 */
	private IntentForResult externalRequest;
	private Activity externalStarter;

	public static Host start() {
		// The default device has Wi-Fi connected and starts the app from a launcher main intent.
		return start(ConnectivityManager.TYPE_WIFI, new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the app on a device whose network is of this type (TYPE_WIFI, TYPE_MOBILE), or -1 for none. */
	public static Host start(int network, Intent intent) {
		TestServer.ensureRunning();
		// The network is set before the app starts, so its first screen already sees it.
		network(network);
		// Each start replaces the static media store, so rows added by an earlier test are gone.
		// It serves MediaStore's authority.
		mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
		decoder();
		Host host = new Host();
		// ActMain is launched whatever component the intent named. A null starter and request code
		// -1 mark a plain start.
		intent.setClass(RuntimeEnvironment.getApplication(), ActMain.class);
		host.open(intent, null, -1);
		return host.settle();
	}

	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types get an entry, so switching leaves the other one disconnected. For example,
		// network(TYPE_MOBILE) marks mobile CONNECTED and Wi-Fi DISCONNECTED.
		for (int t : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			boolean on = t == type;
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, t, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		// A negative type leaves no active network. Otherwise the active network is the entry just
		// set above.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : cm.getNetworkInfo(type));
		// Receivers already registered hear of the change. EXTRA_NO_CONNECTIVITY is true for any
		// negative type.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
	}

	/** Installs the app as this version (its versionCode), as an older or newer build would be. */
	public static void versionCode(int code) {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the package info in place, so the app's later package lookups report this code.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
	}

	/** The newest open screen of this class, also under others (e.g. ActMain under the tabs). */
	public <T extends Activity> T screen(Class<T> cls) {
		// Searches from the top down, so the newest instance wins when the class is open twice.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (cls.isInstance(stack.get(i).controller.get())) {
				return cls.cast(stack.get(i).controller.get());
			}
		}
		return null;
	}

	/**
	 * The device's decoder plays the streams the stand-in lists (60 s each); a stream reports half of
	 * it buffered each second and all of it after 10 s of playing.
	 */
	private static void decoder() {
		// 60000 ms of duration with no preparation delay.
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// Events at offsets 1, 1001, ... 9001 ms each report 50 %. The event at 10000 ms then
		// reports 100 %.
		for (int offset = 1; offset < 10000; offset += 1000) {
			media.scheduleEventAtOffset(offset, (mp, s) -> buffered(mp, 50));
		}
		media.scheduleEventAtOffset(10000, (mp, s) -> buffered(mp, 100));
		try {
			// Registers every .wav URL in contents.json, up to the next quote, with the same media
			// info. The path is relative to the working directory, so tests must run from the
			// module root.
			Matcher m = Pattern.compile("http://[^\"]*\\.wav[^\"]*").matcher(new String(Files.readAllBytes(Paths.get("stubs/data/contents.json"))));
			while (m.find()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.group()), media);
			}
		} catch (IOException e) {
			// A missing file fails the start itself, not a later playback.
			throw new RuntimeException(e);
		}
	}

	private static void buffered(MediaPlayer mp, int percent) {
		// The listener is read by reflection from MediaPlayer's own field. A player with no
		// listener gets no event.
		MediaPlayer.OnBufferingUpdateListener l = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
		if (l != null) {
			l.onBufferingUpdate(mp, percent);
		}
	}

	/**
	 * The decoder behind each VideoView: a stream it plays is prepared as a 320x240 video, any other
	 * URI fails with an error.
	 */
	private void decodeVideos(View v) {
		if (v instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) v);
			// The shadow keeps the URI from setVideoURI or setVideoPath in a field, read here by
			// reflection.
			Uri uri = ReflectionHelpers.getField(video, "uri");
			// put returns the previous URI and the compare is by identity, so a view is prepared
			// once per URI it is given. A null URI means no video has been set yet.
			if (uri != null && decoded.put(v, uri) != uri) {
				MediaPlayer mp = new MediaPlayer();
				try {
					// The shadow player prepares from the media info decoder() registered for this
					// source. A failing prepare is treated as the decoder's error.
					mp.setDataSource(uri.toString());
					mp.prepare();
				} catch (Exception e) {
					// The error listener gets MEDIA_ERROR_UNKNOWN with extra 0, and the prepared
					// listener is not called.
					if (video.getOnErrorListener() != null) {
						video.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
					return;
				}
				// Sets the size the app can read from the player in onPrepared. The shadow's
				// fields are written by reflection.
				ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 320);
				ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 240);
				if (video.getOnPreparedListener() != null) {
					video.getOnPreparedListener().onPrepared(mp);
				}
			}
		} else if (v instanceof ViewGroup) {
			// Walks every child, so a VideoView nested at any depth is found.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				decodeVideos(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	public Activity top() {
		// Null before the first screen opens or after every screen has closed.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (a == null || !cls.isInstance(a)) {
			// Names the class actually on top, so a failed expectation reads plainly.
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, but it is " + (a == null ? "nothing" : a.getClass().getSimpleName()));
		}
		return (T) a;
	}

	/** Runs the looper until the app has been quiet for a second (at most 20 s). */
	public Host settle() {
		// quietSince moves to now whenever a step did work. The loop ends after 1 s of real time
		// with no busy step, or at 20 s regardless. For example, steps busy at 0, 0.1 and 0.2 s
		// end it at about 1.2 s. Each step sleeps 50 ms, so about 20 quiet steps are needed.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
		}
		return this;
	}

	/** Runs the looper until the condition holds; fails after the timeout. */
	public Host until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each step, so one that already holds returns without
			// running the looper. The failure lists the visible texts to show where the app
			// stopped.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + top() + ": " + texts());
			}
			step();
		}
		return this;
	}

	/** Real time at which the main looper's current run of tasks began, 0 between runs. */
	private static volatile long runningSince;

	/**
	 * On a device time passes while the main thread works; here the clock stands still while the
	 * looper runs its due tasks, so a task that posts itself again until its time is up (a Gallery's
	 * fling) never ends. When one run lasts over 200 ms, this thread moves the clock on by a frame
	 * (16 ms) each frame.
	 */
	private static final Thread FRAMES = new Thread(() -> {
		// Wakes every 16 ms of real time and advances only once a run has lasted over 200 ms. For
		// example, a 500 ms run gets about (500-200)/16 ≈ 18 advances, about 300 ms of clock.
		while (true) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
			long since = runningSince;
			if (since != 0 && System.currentTimeMillis() - since > 200) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			}
		}
	});

	static {
		// As a daemon it never keeps the JVM alive. It starts once, when Host is loaded, and
		// serves every host.
		FRAMES.setDaemon(true);
		FRAMES.start();
	}

	/** One tick: due main-looper tasks, then the activities and services the app asked for. */
	private boolean step() {
		// busy is true if tasks were waiting before this run. idleFor then moves the clock 50 ms
		// and runs everything due by then, delayed posts included.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		runningSince = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		runningSince = 0;
		// follow runs after the looper, so starts queued by those tasks are handled in this same
		// step.
		busy |= follow();
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = top() == null ? null : top().getComponentName();
		// ActivityManager reports the top screen as the only running task, for app code that
		// checks what is in front.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		if (top() != null) {
			// Only the top screen's views are checked for a new video URI.
			decodeVideos(top().getWindow().getDecorView());
		}
		try {
			// The real-time pause gives the app's own threads time to work between looper runs.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return busy;
	}

	private boolean follow() {
		boolean changed = false;
		IntentForResult started;
		// Drains every recorded start in order. top() is read for each one, so a screen opened by
		// one start becomes the starter of the next.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			Activity starter = top();
			// An implicit intent or another package's component counts as another app. It is
			// recorded, and the last one is kept for answer() and pick().
			if (started.intent.getComponent() == null || !isOurs(started.intent.getComponent())) {
				external.add(started.intent);
				externalRequest = started;
				externalStarter = starter;
			} else {
				open(started.intent, starter, started.requestCode);
			}
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(service);
			changed = true;
		}
		// Goes top-down, so removing index i does not shift entries still to be checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (s.controller.get().isFinishing()) {
				close(i);
				changed = true;
			}
		}
		return changed;
	}

	private boolean isOurs(ComponentName component) {
		return component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private void open(Intent intent, Activity starter, int requestCode) {
		try {
			// A class that is missing or not in the manifest throws, and the exception is rethrown
			// unchecked.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			Activity current = top();
			// singleTop reuses the top screen only for a plain start: a start for a result makes a new one.
			if (current != null && current.getClass() == cls && requestCode < 0 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				// onNewIntent reaches the running top instance. No Screen is added and the screen
				// is not stopped.
				stack.get(stack.size() - 1).controller.newIntent(intent);
				return;
			}
			// Finds the oldest screen of this class and finishes it and everything above it,
			// newest first. The new instance is then created fresh.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = 0; i < stack.size(); i++) {
					if (stack.get(i).controller.get().getClass() == cls) {
						while (stack.size() > i) {
							Screen s = stack.remove(stack.size() - 1);
							s.controller.get().finish();
							s.controller.pause().stop().destroy();
						}
						break;
					}
				}
			}
			// top() differs from current when CLEAR_TOP destroyed it, and a finishing screen is
			// left for follow to close. In both cases it is not paused again.
			if (current != null && top() == current && !current.isFinishing()) {
				stack.get(stack.size() - 1).controller.pause();
				// A screen themed transparentDialogStyle leaves the one below paused but not
				// stopped.
				if (info.theme != R.style.transparentDialogStyle) {
					stack.get(stack.size() - 1).controller.stop();
				}
			}
			Screen s = new Screen();
			s.intent = intent;
			s.starter = starter;
			s.requestCode = requestCode;
			s.controller = Robolectric.buildActivity(cls, intent);
			System.out.println("   host: start " + cls.getSimpleName());
			stack.add(s);
			// setup runs the usual lifecycle up to a resumed, visible screen.
			s.controller.setup();
			// The device's status bar (25 dp) is above each screen: the app sizes its views to the rest.
			View content = s.controller.get().findViewById(android.R.id.content);
			if (content != null) {
				// For example, density 1.5 gives round(37.5) = 38 px of top padding.
				content.setPadding(0, Math.round(25 * content.getResources().getDisplayMetrics().density), 0, 0);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void close(int index) {
		Screen s = stack.remove(index);
		// After the remove, index equals the new size only if the removed screen was last, that
		// is, on top.
		boolean wasTop = index == stack.size();
		Activity a = s.controller.get();
		System.out.println("   host: close " + a.getClass().getSimpleName());
		s.controller.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
			// A finishing screen below is reached next by follow's top-down scan. It gets no
			// result and no restart here.
			if (below.get().isFinishing()) {
				return;
			}
			// The result goes only to the screen that started this one for a result, and only when
			// it is now on top. A plain start (code -1) sends none.
			if (below.get() == s.starter && s.requestCode >= 0) {
				shadowOf(s.starter).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			// The screen below comes back to the front, as after a back press on a device.
			below.restart().start().resume();
		}
	}

	private void runService(Intent intent) {
		try {
			if (intent.getComponent() == null || !isOurs(intent.getComponent())) {
				external.add(intent);
				return;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// Only IntentServices run here. They are created, onHandleIntent (protected) is called
			// on this thread by reflection, and then they are destroyed. Starts of the app's other
			// services are consumed with no effect.
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
				ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
				service.onDestroy();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Answers the last intent the app sent to another app for a result (camera, gallery...). */
	public Host answer(int resultCode, Intent data) {
		// Needs an earlier external start for a result. The result goes to the screen that was on
		// top when that start was sent, even if it is no longer on top.
		shadowOf(externalStarter).receiveResult(externalRequest.intent, resultCode, data);
		return settle();
	}

	public Dialog dialog() {
		// Dialogs once shown stay in the shadow's list, so those no longer showing are skipped and
		// the newest one showing wins.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		// With a dialog up, texts and lookups stay inside its window.
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** The texts a user sees on the top dialog, or else on the top screen. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(root(), out, null, null);
		return out;
	}

	public View find(String text) {
		List<View> found = new ArrayList<View>();
		collect(root(), null, text, found);
		if (found.isEmpty()) {
			throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName() + ": " + texts());
		}
		// With several views showing the same text, the first in depth-first order from the root
		// wins.
		return found.get(0);
	}

	private static void collect(View v, List<String> texts, String match, List<View> found) {
		// isShown is false if this view or any ancestor is hidden, so the whole subtree is
		// skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			// Texts are trimmed, so a match must equal the text without its outer spaces. Empty
			// texts are not listed.
			String t = ((TextView) v).getText().toString().trim();
			if (texts != null && t.length() > 0) {
				texts.add(t);
			}
			if (match != null && t.equals(match)) {
				found.add(v);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts, match, found);
			}
		}
	}

	/** Taps the view that shows this text (a list row is tapped as a row). */
	public Host tap(String text) {
		return tap(find(text));
	}

	/** The view with this id on the top dialog, or else on the top screen. */
	public View view(int id) {
		View v = root().findViewById(id);
		// Falls back to the screen when the dialog has no view with this id.
		return v != null ? v : top().findViewById(id);
	}

	public Host tap(int id) {
		View v = view(id);
		// a user waits for a control to show before tapping it
		for (long end = System.currentTimeMillis() + 10000; v != null && !v.isShown() && System.currentTimeMillis() < end; ) {
			step();
		}
		return tap(v);
	}

	public Host tap(View v) {
		View target = v;
		// Walks up to the first ancestor that takes the tap. A row of an AdapterView is clicked as
		// an item; otherwise the first view with a click listener or a CompoundButton is clicked.
		while (target != null) {
			if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				// The position counts from the adapter's start, not from the first visible row.
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				return settle();
			}
			if (target.hasOnClickListeners() || target instanceof CompoundButton) {
				target.performClick();
				return settle();
			}
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		}
		// Reached when nothing from the view up to the root takes clicks.
		throw new AssertionError("nothing to tap at " + v);
	}

	/** A finger put down, moved and lifted at x px from the view's left edge (for views that read touches). */
	public Host touch(View v, float x) {
		// All three events share the down time t at the vertical middle of the view.
		float y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	/** A touch at the middle of the view. */
	public Host touch(View v) {
		return touch(v, v.getWidth() / 2f);
	}

	/** A touch at this fraction of the view's width (a seek bar's thumb). */
	public Host slide(View v, float fraction) {
		return touch(v, v.getWidth() * fraction);
	}

	/** The device's media store: rows of (content Uri, file path), as the gallery and the camera leave them. */
	private static class MediaStoreStandIn extends ContentProvider {
		final List<String[]> rows = new ArrayList<String[]>();

		Uri add(Uri table, String path) {
			// Ids count across all tables in insertion order. For example, the third row added
			// anywhere gets id 3 under its own table.
			Uri row = ContentUris.withAppendedId(table, rows.size() + 1);
			rows.add(new String[] {row.toString(), path});
			return row;
		}

		String path(Uri uri) {
			for (String[] row : rows) {
				if (row[0].equals(uri.toString())) return row[1];
			}
			// A Uri never added is read as its own path, so a file Uri maps to its file.
			return uri.getPath();
		}

		/** MediaStore.scanFile: the OS adds a file (a camera's output) to the store. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every call, whatever its method, adds arg as a new row under the files table and
			// returns that Uri as EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Files.getContentUri("external"), arg));
			return out;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			for (String[] row : rows) {
				// Matches the row itself or any row under this table Uri. Each row holds one
				// value, the path, so a query must ask for exactly one column.
				if (row[0].equals(uri.toString()) || row[0].startsWith(uri + "/")) c.addRow(new Object[] {row[1]});
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		/**
		 * Writes do nothing. Rows come only from add, through pick() or call().
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Static because start() creates it before the Host exists, and pick() reads it later.
	 */
	private static MediaStoreStandIn mediaStore;

	/**
	 * The other app the app asked hands back this file: a camera stores it where the app asked
	 * (EXTRA_OUTPUT), else the file gets a row of the media store (a gallery's pick, a camera's video).
	 */
	public Host pick(File file) throws IOException {
		// Needs an earlier external start for a result.
		Intent asked = externalRequest.intent;
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			// The file is copied to the path behind EXTRA_OUTPUT, resolved through a store row or
			// the Uri's own path. RESULT_OK then carries no data.
			Files.copy(file.toPath(), new File(mediaStore.path(out)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return answer(Activity.RESULT_OK, null);
		}
		boolean video = MediaStore.ACTION_VIDEO_CAPTURE.equals(asked.getAction()) || "video/*".equals(asked.getType());
		Uri row = mediaStore.add(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath());
		return answer(Activity.RESULT_OK, new Intent().setData(row));
	}

	/** GCM hands the app a message whose "msg" extra is this JSON (through the stand-in's GCMBroadcastReceiver). */
	public Host push(String json) {
		Context app = RuntimeEnvironment.getApplication();
		// Aimed at the app's package, with the package name as category. settle then lets the
		// receiver post its notification.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("msg", json));
		return settle();
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The user taps the newest notification. */
	public Host notification() throws PendingIntent.CanceledException {
		List<Notification> shown = notifications();
		// Fails on an empty list. The activity the PendingIntent starts is opened by the next
		// step's follow.
		shown.get(shown.size() - 1).contentIntent.send();
		return settle();
	}

	/** The phone rings: the OS's PHONE_STATE broadcast with state RINGING. */
	public Host ring() {
		// Carries no phone number extra, only the state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		return settle();
	}

	/** The WebView shown on the top screen, or null. */
	public WebView web() {
		return top() == null ? null : first(top().getWindow().getDecorView(), WebView.class);
	}

	/** A tap on a link to this address on the shown WebView: its client may take it, else the WebView loads it. */
	public Host link(String url) {
		WebView web = web();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// True from shouldOverrideUrlLoading means the app took the link, so nothing is loaded.
		if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
		}
		return settle();
	}

	/** The user turns the device: Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT. */
	public Host rotate(int orientation) {
		// Any value other than ORIENTATION_LANDSCAPE turns the device to portrait.
		RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
		// Only the top screen gets the change; screens below keep the old configuration.
		stack.get(stack.size() - 1).controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		return settle();
	}

	/** The user scrolls the first list shown to its end. */
	public Host scroll() {
		AdapterView<?> list = first(top().getWindow().getDecorView(), AdapterView.class);
		// On an empty list this selects -1.
		list.setSelection(list.getCount() - 1);
		return settle();
	}

	/** Taps row n of the first list shown. */
	public Host item(int position) {
		AdapterView<?> list = first(top().getWindow().getDecorView(), AdapterView.class);
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
		return settle();
	}

	/** Row n of the first list shown, scrolled into view first as a user would. */
	public View row(int position) {
		AdapterView<?> list = first(top().getWindow().getDecorView(), AdapterView.class);
		// Makes at most three select-and-settle tries. For example, with rows 0 to 7 visible and
		// position 12, it calls setSelection(12), settles and checks again. If the row is still
		// out of view, getChildAt returns null.
		for (int i = 0; i < 3 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
			list.setSelection(Math.min(position, list.getCount() - 1));
			settle();
		}
		// Children are only the visible rows, so the index is relative to the first visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The first shown view of this class in v's tree. */
	private static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Swipes across the middle of the screen: right to left (next page), or left to right. */
	public Host swipe(boolean next) {
		View screen = top().getWindow().getDecorView();
		// For example, with a width of 480 a next swipe goes from 384 to 96 px.
		float y = screen.getHeight() / 2f, from = screen.getWidth() * (next ? 0.8f : 0.2f), to = screen.getWidth() * (next ? 0.2f : 0.8f);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Eleven events 10 ms apart in event time: a down at from, nine moves in tenths of the
			// way, and an up at to. The clock itself is not advanced.
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, from + (to - from) * i / 10, y, 0);
			screen.dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	public Host back() {
		Dialog d = dialog();
		if (d != null) {
			// A showing dialog takes the back press instead of the screen.
			d.onBackPressed();
		} else {
			top().onBackPressed();
		}
		return settle();
	}

	/** Opens the options menu and picks the item with this title. */
	public Host menu(String title) {
		// A fresh menu comes from onCreateOptionsMenu on each call. onPrepareOptionsMenu is not
		// called.
		Menu menu = new RoboMenu(top());
		top().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				top().onOptionsItemSelected(item);
				return settle();
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The system search hands the query to the searchable screen on top. */
	public Host search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// Delivered to the top screen as a new intent, so that screen must handle ACTION_SEARCH in
		// onNewIntent.
		intent.setComponent(top().getComponentName());
		stack.get(stack.size() - 1).controller.newIntent(intent);
		return settle();
	}

	/** Draws the top screen, and the dialog over it, into a PNG. */
	public void screenshot(File file) throws Exception {
		View screen = top().getWindow().getDecorView();
		// max(1, ...) keeps the bitmap at least 1x1 when the screen measures 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// The dialog is drawn centred over the screen.
			canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		// The file's path must include a parent directory.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
