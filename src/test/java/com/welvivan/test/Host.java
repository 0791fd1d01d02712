package com.welvivan.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvivan.app.ActMain;
import com.welvivan.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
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

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity starter;
		int requestCode;
		Intent intent;
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	public final List<Intent> external = new ArrayList<Intent>();
	private final Map<View, Uri> decoded = new WeakHashMap<View, Uri>();
	private IntentForResult externalRequest;
	private Activity externalStarter;

	public static Host start() {
		return start(ConnectivityManager.TYPE_WIFI, new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the app on a device whose network is of this type (TYPE_WIFI, TYPE_MOBILE), or -1 for none. */
	public static Host start(int network, Intent intent) {
		TestServer.ensureRunning();
		network(network);
		decoder();
		Host host = new Host();
		intent.setClass(RuntimeEnvironment.getApplication(), ActMain.class);
		host.open(intent, null, -1);
		return host.settle();
	}

	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int t : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			boolean on = t == type;
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, t, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : cm.getNetworkInfo(type));
	}

	/**
	 * The device's decoder plays the streams the stand-in lists (60 s each); a stream reports half of
	 * it buffered at once and all of it after 10 s of playing.
	 */
	private static void decoder() {
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
		media.scheduleEventAtOffset(1, (mp, s) -> buffered(mp, 50));
		media.scheduleEventAtOffset(10000, (mp, s) -> buffered(mp, 100));
		try {
			Matcher m = Pattern.compile("http://[^\"]*\\.wav[^\"]*").matcher(new String(Files.readAllBytes(Paths.get("stubs/data/contents.json"))));
			while (m.find()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.group()), media);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void buffered(MediaPlayer mp, int percent) {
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
			Uri uri = ReflectionHelpers.getField(video, "uri");
			if (uri != null && decoded.put(v, uri) != uri) {
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(uri.toString());
					mp.prepare();
				} catch (Exception e) {
					if (video.getOnErrorListener() != null) {
						video.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
					return;
				}
				ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 320);
				ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 240);
				if (video.getOnPreparedListener() != null) {
					video.getOnPreparedListener().onPrepared(mp);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				decodeVideos(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (a == null || !cls.isInstance(a)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, but it is " + (a == null ? "nothing" : a.getClass().getSimpleName()));
		}
		return (T) a;
	}

	/** Runs the looper until the app has been quiet for a second (at most 20 s). */
	public Host settle() {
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
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + top() + ": " + texts());
			}
			step();
		}
		return this;
	}

	/** One tick: due main-looper tasks, then the activities and services the app asked for. */
	private boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		busy |= follow();
		if (top() != null) {
			decodeVideos(top().getWindow().getDecorView());
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return busy;
	}

	private boolean follow() {
		boolean changed = false;
		IntentForResult started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			Activity starter = top();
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
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			Activity current = top();
			if (current != null && current.getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				stack.get(stack.size() - 1).controller.newIntent(intent);
				return;
			}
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
			if (current != null && top() == current && !current.isFinishing()) {
				stack.get(stack.size() - 1).controller.pause();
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
			s.controller.setup();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void close(int index) {
		Screen s = stack.remove(index);
		boolean wasTop = index == stack.size();
		Activity a = s.controller.get();
		System.out.println("   host: close " + a.getClass().getSimpleName());
		s.controller.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
			if (below.get().isFinishing()) {
				return;
			}
			if (below.get() == s.starter && s.requestCode >= 0) {
				shadowOf(s.starter).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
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
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
				ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
				service.onDestroy();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Android's removeDialog dismisses the dialog too; Robolectric's only forgets it (robolectric.properties). */
	@Implements(Activity.class)
	public static class ShadowRemoveDialog extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			if (getDialogById(id) != null) {
				getDialogById(id).dismiss();
			}
			super.removeDialog(id);
		}
	}

	/** Answers the last intent the app sent to another app for a result (camera, gallery...). */
	public Host answer(int resultCode, Intent data) {
		shadowOf(externalStarter).receiveResult(externalRequest.intent, resultCode, data);
		return settle();
	}

	public Dialog dialog() {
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
		return found.get(0);
	}

	private static void collect(View v, List<String> texts, String match, List<View> found) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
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

	public Host tap(int id) {
		View v = root().findViewById(id);
		if (v == null) {
			v = top().findViewById(id);
		}
		// a user waits for a control to show before tapping it
		for (long end = System.currentTimeMillis() + 10000; v != null && !v.isShown() && System.currentTimeMillis() < end; ) {
			step();
		}
		return tap(v);
	}

	public Host tap(View v) {
		View target = v;
		while (target != null) {
			if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				return settle();
			}
			if (target.hasOnClickListeners()) {
				target.performClick();
				return settle();
			}
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		}
		throw new AssertionError("nothing to tap at " + v);
	}

	/** A finger put down and lifted at the middle of the view (for views that read touches). */
	public Host touch(View v) {
		return slide(v, 0.5f);
	}

	/** A finger put down, moved and lifted at this fraction of the view's width (a seek bar's thumb). */
	public Host slide(View v, float fraction) {
		float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		return settle();
	}

	/** The user turns the device: Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT. */
	public Host rotate(int orientation) {
		RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
		stack.get(stack.size() - 1).controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		return settle();
	}

	/** The user scrolls the first list shown to its end. */
	public Host scroll() {
		AdapterView<?> list = findList(top().getWindow().getDecorView());
		list.setSelection(list.getCount() - 1);
		return settle();
	}

	/** Taps row n of the first list shown. */
	public Host item(int position) {
		AdapterView<?> list = findList(top().getWindow().getDecorView());
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return settle();
	}

	private static AdapterView<?> findList(View v) {
		if (v instanceof AdapterView && v.isShown()) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Host back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			top().onBackPressed();
		}
		return settle();
	}

	/** Opens the options menu and picks the item with this title. */
	public Host menu(String title) {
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
		intent.setComponent(top().getComponentName());
		stack.get(stack.size() - 1).controller.newIntent(intent);
		return settle();
	}

	/** Draws the top screen, and the dialog over it, into a PNG. */
	public void screenshot(File file) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
