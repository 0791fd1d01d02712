package com.welvivan;

import com.welvivan.app.R;
import com.welvivan.test.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host against the stand-in server (README: "Start the app"),
 * then does the taps given in -Dtaps, separated by ';': a visible text taps that view, "item:N"
 * row N of the list, "scroll" scrolls the list to its end, "id:NAME" the view with that id,
 * "menu:TITLE" an options-menu item, "search:TEXT" a system search, "back" the back key. After each
 * step it prints the screen shown with its visible texts and writes its PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		Host host = Host.start();
		show(host, 0, "start");
		int n = 1;
		for (String step : System.getProperty("taps", "").split(";")) {
			step = step.trim();
			if (step.length() == 0) {
				continue;
			}
			if (step.equals("back")) {
				host.back();
			} else if (step.equals("scroll")) {
				host.scroll();
			} else if (step.startsWith("item:")) {
				host.item(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("id:")) {
				host.tap(R.id.class.getField(step.substring(3)).getInt(null));
			} else if (step.startsWith("menu:")) {
				host.menu(step.substring(5));
			} else if (step.startsWith("search:")) {
				host.search(step.substring(7));
			} else {
				host.tap(step);
			}
			show(host, n++, step);
		}
	}

	private static void show(Host host, int n, String step) throws Exception {
		File png = new File(String.format("target/screens/%02d.png", n));
		host.screenshot(png);
		System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName() + (host.dialog() != null ? " (dialog)" : ""));
		System.out.println("   " + String.join(" | ", host.texts()));
		for (android.content.Intent i : host.external) {
			System.out.println("   other app asked: " + i);
		}
		host.external.clear();
		System.out.println("   " + png.getPath());
	}
}
