/*
 * Runs the app under Robolectric as a single test whose steps come from system properties, so a
 * session can be driven from the command line. Each step is matched by exact word or prefix and
 * turned into a Host action; show then reports the resulting state. show keeps static state across
 * steps so that each notification, and each change of audio playback, is printed only once.
 */
package com.welvivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.test.Host;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host against the stand-in server (README: "Start the app"),
 * then does the taps given in -Dtaps, separated by ';': a visible text taps that view, "item:N"
 * row N of the list, "scroll" scrolls the list to its end, "id:NAME" the view with that id,
 * "touch:NAME@X" a touch on that view at X px from its left, "text:NAME=TEXT" types TEXT into that
 * field (on a dialog too), "pick:FILE" answers the other app's last request with that file,
 * "push:JSON" a GCM message, "notification" a tap on the newest notification, "ring" an incoming
 * call, "link:URL" a tap on a link of the shown WebView, "menu:TITLE" an options-menu item,
 * "search:TEXT" a system search, "swipe" / "swipe:back" a swipe to the next / previous page, "back"
 * the back key, "start:wifi|mobile|none" starts the app again on that network. -DversionCode=N
 * installs the app as that version. After each step it prints the screen shown with its visible
 * texts, the address its WebView loaded and each new notification, and writes its PNG to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		// Set before Host.start, so the app launches already as that version.
		if (System.getProperty("versionCode") != null) {
			Host.versionCode(Integer.parseInt(System.getProperty("versionCode")));
		}
		Host host = Host.start();
		// The start screen is step 0 and writes 00.png; later steps are numbered from 1.
		show(host, 0, "start");
		int n = 1;
		// If taps is absent, split gives one empty step, which the blank check skips; empty pieces
		// from ";;" are skipped the same way.
		for (String step : System.getProperty("taps", "").split(";")) {
			step = step.trim();
			if (step.length() == 0) {
				continue;
			}
			// Exact words and prefixes are tried first, and anything left over is tapped as
			// visible text, so a screen text that equals a keyword such as back cannot be tapped
			// by its text.
			if (step.equals("back")) {
				host.back();
			} else if (step.equals("scroll")) {
				host.scroll();
			} else if (step.startsWith("item:")) {
				host.item(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("id:")) {
				// The name is looked up by reflection on R.id, so an unknown name throws
				// NoSuchFieldException and ends the run.
				host.tap(R.id.class.getField(step.substring(3)).getInt(null));
			} else if (step.startsWith("touch:")) {
				// Splitting on '@' gives the id name in t[0] and the x offset in pixels in t[1].
				String[] t = step.substring(6).split("@");
				host.touch(host.view(R.id.class.getField(t[0]).getInt(null)), Float.parseFloat(t[1]));
			} else if (step.startsWith("text:")) {
				// The limit of 2 keeps any later '=' in the text, so text:query=a=b types a=b.
				String[] t = step.substring(5).split("=", 2);
				((TextView) host.view(R.id.class.getField(t[0]).getInt(null))).setText(t[1]);
			} else if (step.startsWith("pick:")) {
				host.pick(new File(step.substring(5)));
			} else if (step.startsWith("push:")) {
				host.push(step.substring(5));
			} else if (step.equals("notification")) {
				host.notification();
			} else if (step.equals("ring")) {
				host.ring();
			} else if (step.startsWith("link:")) {
				host.link(step.substring(5));
			} else if (step.startsWith("menu:")) {
				host.menu(step.substring(5));
			} else if (step.startsWith("start:")) {
				// start:none and any misspelt network word both give -1, so both start with no
				// network.
				int network = Arrays.asList("mobile", "wifi").indexOf(step.substring(6));	// TYPE_MOBILE 0, TYPE_WIFI 1, none -1
				// The new Host replaces the old one for every later step.
				host = Host.start(network, new Intent(Intent.ACTION_MAIN));
			} else if (step.equals("swipe") || step.equals("swipe:back")) {
				host.swipe(step.equals("swipe"));
			} else if (step.startsWith("search:")) {
				host.search(step.substring(7));
			} else {
				host.tap(step);
			}
			show(host, n++, step);
		}
	}

	/**
	 * An identity set, so each Notification object is reported once even when it equals another.
	 */
	private static final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	/**
	 * Stays null until the first show, so the first comparison always differs and the first
	 * playback state is printed.
	 */
	private static Boolean playing;

	private static void show(Host host, int n, String step) throws Exception {
		// Two-digit names keep the files sorted up to step 99, and each run overwrites the files
		// with the same numbers.
		File png = new File(String.format("target/screens/%02d.png", n));
		if (host.top() == null) {
			System.out.println("== " + step + " -> the app closed");
		} else {
			host.screenshot(png);
			System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName() + (host.dialog() != null ? " (dialog)" : ""));
			System.out.println("   " + String.join(" | ", host.texts()));
			WebView web = host.web();
			if (web != null) {
				System.out.println("   web page: " + shadowOf(web).getLastLoadedUrl());
			}
		}
		// Boolean.valueOf(...).equals(null) is false, which is why the first call prints.
		if (!Boolean.valueOf(ServerAudioInfo.isPlaying()).equals(playing)) {
			playing = ServerAudioInfo.isPlaying();
			System.out.println("   audio: " + (playing ? "playing" : "stopped"));
		}
		for (Notification shown : Host.notifications()) {
			if (notified.add(shown)) {
				System.out.println("   notification: " + shadowOf(shown).getContentTitle() + " | " + shadowOf(shown).getContentText());
			}
		}
		// Intents sent to other apps are printed, then cleared, so each is reported after only one
		// step.
		for (Intent i : host.external) {
			System.out.println("   other app asked: " + i);
		}
		host.external.clear();
		// The PNG path is printed only when a screenshot was taken.
		if (host.top() != null) {
			System.out.println("   " + png.getPath());
		}
	}
}
