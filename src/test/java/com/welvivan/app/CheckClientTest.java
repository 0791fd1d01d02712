package com.welvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.welvivan.db.LocalSharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CheckClient's rules over its preference file. The rules that need a clientUpdateInfo.php reply
 * (checkUpdateClient, then checkClearCache / increaseUpdateVersion with items) are left to a test
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckClientTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final LocalSharePreference prefs = new LocalSharePreference(context, "SharedPreferences_CheckClient");

	private int stored(String key) {
		return (Integer)prefs.getValue(key, 0);
	}

	@Test
	public void firstRunStoresVersionCodeAsUpdateVersion() throws Exception {
		new CheckClient(context).initializeUpdateVersion(context);

		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		assertEquals(versionCode, stored("updateVersion"));
	}

	@Test
	public void storedUpdateVersionIsKept() throws Exception {
		prefs.addValueEditor("updateVersion", 7);
		prefs.commit();

		new CheckClient(context).initializeUpdateVersion(context);

		assertEquals(7, stored("updateVersion"));
	}

	@Test
	public void withoutUpdateReplyNoCacheClearAndNothingStored() throws Exception {
		CheckClient client = new CheckClient(context);
		client.initializeUpdateVersion(context);
		int before = stored("updateVersion");

		assertFalse(client.checkClearCache());
		client.increaseUpdateVersion();
		assertEquals(before, stored("updateVersion"));
	}

	@Test
	public void stationVersionIsKeptWhenNoVersionIsServed() {
		// The station-info version URL is empty, so the latest version reads as 0.
		prefs.addValueEditor("stationVersion", 3);
		prefs.commit();

		assertFalse(new CheckClient(context).updateStationVer());
		assertEquals(3, stored("stationVersion"));
	}
}
