/*
 * Logs in through the login dialog from More, then checks what follows: the logged-in flag, a chat
 * URL carrying the user name, and after logout a guest chat plus the server's answer to the old
 * session. login fills both fields of TransparentLoginDialog and taps its button, returning the
 * host so checks can chain on. comment posts straight to the server with cookies saved while the
 * user was logged in.
 */
package com.welvivan.app.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.test.Host;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login and logout from the More screen, and what the other screens see of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * host.top(TransparentLoginDialog.class) comes first, so the plain host.top() on the next line
	 * reads the same dialog.
	 */
	public static Host login(Host host, String user, String password) {
		((EditText) host.top(TransparentLoginDialog.class).findViewById(R.id.editUser)).setText(user);
		((EditText) host.top().findViewById(R.id.editPass)).setText(password);
		return host.tap(R.id.btnSignup);
	}

	/** What the stand-in answers a comment sent with these cookies. */
	private static String comment(String cookies) throws Exception {
		// Uses its own connection outside the app, so only the cookies given decide the answer.
		HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://api.vendor.example/cmt_add.php").openConnection();
		c.setRequestProperty("Cookie", cookies);
		// setDoOutput makes HttpURLConnection send the form body below as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("ver=1&ct_idx=ct_news_text&comment=hello".getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void moreLogsInAndOutAndTheChatFollows() throws Exception {
		Host host = Host.start().tap("More").tap("Login");
		login(host, "tester", "wrong");
		// A wrong password shows the message first, and OK dismisses it before the next try.
		assertEquals("wrong user id or password", host.texts().get(0));
		host.tap("OK");
		login(host, "tester", "tester123").top(ActTabNavigation.class);
		assertTrue(host.texts().contains("Logout"));
		assertTrue(Util.isLogin(RuntimeEnvironment.getApplication()));
		// The session cookies are kept so they can be sent again after logout.
		String cookies = CookieManager.getInstance().getCookie(URL.LOGIN_DOMAIN);

		host.tap("Live").tap("Harbour FM").tap(R.id.btnRightSearch);
		// Logged in, the chat URL ends with the user name.
		assertEquals("http://chat2.vendor.example/chat/ch_fm/tester", shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());

		host.tap("More").tap("Logout");
		assertTrue(host.texts().contains("Login"));
		assertFalse(Util.isLogin(RuntimeEnvironment.getApplication()));
		// The pre-logout cookies are sent again, and the reply must contain "305".
		assertTrue(comment(cookies).contains("\"305\""));
		host.tap("Live").tap("Harbour FM").tap(R.id.btnRightSearch);
		// After logout the chat URL ends with guest instead.
		assertEquals("http://chat2.vendor.example/chat/ch_fm/guest", shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
