package com.welvivan.app.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.test.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransparentLoginDialogTest {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.ensureRunning();
	}

	@Test
	public void loginReturns602AndKeepsTheLoginCookie() throws Exception {
		TransparentLoginDialog dialog = Robolectric.buildActivity(TransparentLoginDialog.class).setup().get();
		((EditText) dialog.findViewById(R.id.editUser)).setText("tester");
		((EditText) dialog.findViewById(R.id.editPass)).setText("tester123");
		dialog.findViewById(R.id.btnSignup).performClick();

		for (int i = 0; i < 150 && !dialog.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Common.RES_LOGIN_SUCCESS, shadowOf(dialog).getResultCode());
		assertTrue(CookieManager.getInstance().getCookie(URL.LOGIN_DOMAIN).contains("usr_auth=true"));
	}
}
