package com.welvivan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvivan.net.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDBConnectorTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Stores the info of a content whose one downloaded item is the returned file. */
	private File addDownloaded(String ctGuid) throws Exception {
		File item = new File(context.getFilesDir(), ctGuid + ".mp4");
		new FileOutputStream(item).close();
		String info = new JSONObject().put("ct_guid", ctGuid)
				.put("data", new JSONArray().put(new JSONObject().put("url", item.getPath()))).toString();
		Thread.sleep(5); // info file names come from the current milliseconds
		assertTrue(DownloadDBConnector.addContentsInfo(context, ctGuid, new ByteArrayInputStream(info.getBytes("UTF-8"))));
		return item;
	}

	@Test
	public void addedContentsAreListedAndRead() throws Exception {
		addDownloaded("g1");
		addDownloaded("g2");

		assertEquals(new HashSet<String>(Arrays.asList("g1", "g2")),
				new HashSet<String>(DownloadDBConnector.getAllContentsPrimaryKey(context)));
		assertTrue(DownloadDBConnector.existData(context, "g1"));
		String info = HttpRequest.s2s(DownloadDBConnector.getContentsInfo(context, "g2"));
		assertEquals("g2", new JSONObject(info).getString("ct_guid"));
	}

	@Test
	public void deleteRemovesItemFilesInfoFileAndRow() throws Exception {
		HashSet<String> before = new HashSet<String>(Arrays.asList(context.fileList()));
		File item = addDownloaded("g1");

		DownloadDBConnector.deleteContentsInfo(context, "g1");

		assertFalse(item.exists());
		assertEquals(before, new HashSet<String>(Arrays.asList(context.fileList())));
		assertFalse(DownloadDBConnector.existData(context, "g1"));
		assertNull(DownloadDBConnector.getAllContentsPrimaryKey(context));
	}
}
