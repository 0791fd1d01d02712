/*
 * Builds a multipart/form-data body from the staged fields and one file, and streams it to a URL
 * with the length computed in advance. Callers stage data with AddParameter and AddFile, then call
 * Submit. The worker thread reads that shared staged state while it runs, so calling Reset or Add
 * during an upload changes what it sends. The caller learns of progress, completion and failure
 * only through Handler messages.
 */
package com.welvivan.net;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends form fields and one file as a multipart/form-data POST on a background thread. Progress
 * and results are reported as Handler messages using the codes below.
 */
public class HttpFileUploader {
	public static final int PROGRESS_SETUP = 1;
	public static final int PROGRESS_CHANGE = 2;
	public static final int PROGRESS_DISMISSION = 3;
	public static final int UPLOAD_COMPLETED = 4;
	public static final int UPLOAD_FAILED = 5;
	/**
	 * Parts are not scanned for this string, so it must not occur in any field value or in the
	 * file.
	 */
	private static final String BOUNDARY = "----HttpFileUploaderBoundary";
	/**
	 * Each entry is {name, value}. Parts are sent in call order, and duplicate names are all sent.
	 */
	private ArrayList<String[]> m_params = new ArrayList<String[]>();
	private String m_fieldName;
	private String m_fileName;
	private String m_filePath;
	private UploadThread uploadThread;

	public HttpFileUploader() {
	}

	public void AddParameter(String name, String value) {
		m_params.add(new String[]{name, value});
	}

	/**
	 * Only one file per upload: a later call replaces the earlier one. Without any call,
	 * m_filePath stays null, new File throws in the worker, and the caller gets
	 * PROGRESS_DISMISSION then UPLOAD_FAILED.
	 */
	public void AddFile(String fieldName, String fileName, String filePath) {
		m_fieldName = fieldName;
		m_fileName = fileName;
		m_filePath = filePath;
	}

	/**
	 * Each call replaces uploadThread, so stopUpload can only interrupt the latest upload.
	 */
	public void Submit(Handler handler, String url) {
		uploadThread = new UploadThread(handler, url);
		uploadThread.start();
	}

	public void stopUpload() {
		if (uploadThread != null && uploadThread.isAlive()) {
			uploadThread.interrupt();
		}
	}

	public void Reset() {
		m_params.clear();
		m_fieldName = null;
		m_fileName = null;
		m_filePath = null;
	}

	/**
	 * Sends PROGRESS_SETUP with the body size, PROGRESS_CHANGE as it goes, then PROGRESS_DISMISSION
	 * and either UPLOAD_COMPLETED with the response body or UPLOAD_FAILED. A stopped upload sends
	 * only PROGRESS_DISMISSION.
	 */
	private class UploadThread extends Thread {
		Handler mHandler;
		String mUrl;

		public UploadThread(Handler handler, String url) {
			mHandler = handler;
			mUrl = url;
		}

		public void run() {
			try {
				// The field parts and the file part's header are built in memory first, so their
				// byte count is known before connecting.
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				for (String[] param : m_params) {
					head.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
							BOUNDARY, param[0], param[1]).getBytes("UTF-8"));
				}
				head.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n", BOUNDARY, m_fieldName, m_fileName).getBytes("UTF-8"));
				byte[] tail = String.format("\r\n--%s--\r\n", BOUNDARY).getBytes("UTF-8");
				File file = new File(m_filePath);
				// In fixed-length mode the bytes written must total exactly this figure. The
				// 28-character boundary makes the tail 36 bytes, so a 150-byte head and a
				// 1000-byte file give 1186.
				long totalSize = head.size() + file.length() + tail.length;

				HttpURLConnection httpConnection = (HttpURLConnection) new URL(mUrl).openConnection();
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);
				httpConnection.setFixedLengthStreamingMode(totalSize);
				httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

				// arg1 carries the total in bytes, narrowed to int; later PROGRESS_CHANGE values
				// are running byte counts on the same scale.
				mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_SETUP, (int)totalSize, 0));

				OutputStream output = httpConnection.getOutputStream();
				InputStream input = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				// Counting starts at the head's size because the head is written in one go, so the
				// first PROGRESS_CHANGE already includes it.
				long current = head.size();
				head.writeTo(output);
				while ((len = input.read(buffer)) != -1) {
					// The interrupt is checked only between 1024-byte chunks, so a stop takes
					// effect after the current chunk; one that arrives after the last read is
					// never seen, and the upload finishes.
					if (isInterrupted()) {
						input.close();
						httpConnection.disconnect();
						mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_DISMISSION));
						return;
					}
					output.write(buffer, 0, len);
					current += len;
					mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_CHANGE, (int)current, 0));
				}
				input.close();
				output.write(tail);
				output.close();
				// The final report equals totalSize because it counts the tail as well, so a
				// progress bar reaches its maximum.
				mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_CHANGE, (int)totalSize, 0));

				int responseCode = httpConnection.getResponseCode();
				// Only status 200 counts as success: any other code, other 2xx codes included,
				// leaves response null and leads to UPLOAD_FAILED.
				String response = responseCode == HttpURLConnection.HTTP_OK ? HttpRequest.s2s(httpConnection.getInputStream()) : null;
				httpConnection.disconnect();
				mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_DISMISSION));
				if (response != null) {
					mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_COMPLETED, response));
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_FAILED));
				}
			} catch (Exception e) {
				// Any failure, from reading the file to reading the reply, sends the same pair of
				// messages as a non-200 reply.
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_DISMISSION));
				mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_FAILED));
			}
		}
	}
}
