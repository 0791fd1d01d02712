/*
 * Tests the content cache in ContentDBConnector. add stores a body for a URL and finds the file
 * that was created by comparing the app's file list before and after. A managed session is a start
 * call, reads, then an end call with the context. The test shows that an entry unread in one
 * session survives and that, unread in a second, it is removed along with its file.
 */
package com.welvivan.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDBConnectorTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads to the end in 256-byte chunks and closes the stream, so no getContent stream stays
	 * open.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/** Adds an entry and returns the name of the file it was saved in. */
	private String add(String url, String body) throws Exception {
		// Diffing the file list finds the new file without relying on how ContentDBConnector names
		// it.
		Set<String> before = new HashSet<String>(Arrays.asList(context.fileList()));
		Thread.sleep(5); // file names come from the current milliseconds
		assertTrue(ContentDBConnector.addContent(context, url, new ByteArrayInputStream(body.getBytes("UTF-8"))));
		Set<String> after = new HashSet<String>(Arrays.asList(context.fileList()));
		after.removeAll(before);
		// Takes one new file; if addContent created none, next throws.
		return after.iterator().next();
	}

	/** One managed session in which only url is read. */
	private void sessionReading(String url) throws Exception {
		ContentDBConnector.startCacheContentsManagement();
		// Only url is read, so every other entry goes unread this session.
		read(ContentDBConnector.getContent(context, url));
		ContentDBConnector.endCacheContentsManagement(context);
	}

	@Test
	public void entryUnreadForTwoSessionsIsRemovedWithItsFile() throws Exception {
		String unread = "http://host.example/unread";
		String used = "http://host.example/used";
		String unreadFile = add(unread, "old");
		add(used, "new");

		sessionReading(used);
		InputStream afterOne = ContentDBConnector.getContent(context, unread);
		assertNotNull(afterOne);
		// This read falls between sessions, and the entry is still removed after the next session,
		// so it does not count as a use.
		afterOne.close();

		sessionReading(used);
		assertNull(ContentDBConnector.getContent(context, unread));
		// Removal deletes the stored file, not only the entry.
		assertFalse(context.getFileStreamPath(unreadFile).exists());
		// The entry read in both sessions keeps its body.
		assertArrayEquals("new".getBytes("UTF-8"), read(ContentDBConnector.getContent(context, used)));
	}
}
