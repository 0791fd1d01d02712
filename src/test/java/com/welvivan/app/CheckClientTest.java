/*
 * Checks that, on a fresh install, CheckClient records the installed versionCode as updateVersion.
 * The value is read back through LocalSharePreference with default 0, so if the key was never
 * written the test fails unless the version is 0.
 */
package com.welvivan.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvivan.db.LocalSharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CheckClient's rule over its preference file. The rules over clientUpdateInfo.php's items are
 * tested through start-up in StartupTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckClientTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void firstRunStoresVersionCodeAsUpdateVersion() throws Exception {
		// Robolectric gives each test fresh preferences, so this call runs as on a first start.
		new CheckClient(context).initializeUpdateVersion(context);

		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// The casts unbox the Object that getValue returns; the Integer default makes it call
		// getInt.
		assertEquals(versionCode, (int) (Integer) new LocalSharePreference(context, "SharedPreferences_CheckClient").getValue("updateVersion", 0));
	}
}
