/*
 * Queues (URL, ImageView) pairs for one background thread. The thread fetches each URL through
 * HttpRequest, decodes it to a Bitmap and posts the result to the main looper. DisplayImage adds
 * work and wakes the worker, which takes jobs first in, first out. The tag comparison runs on the
 * main thread just before the bitmap is set, so it sees the view's current tag.
 */
package com.welvivan.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.welvivan.app.Util;
import com.welvivan.net.HttpRequest;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * Loads image URLs into ImageViews, one at a time on a worker thread. A bitmap is set only while
 * the view's tag still equals its URL, so a reused view shows only its latest image.
 */
public class WebImageListScheduler {
	private Context m_context;
	private boolean m_saveDB;
	/**
	 * Shared by callers and the worker; every access holds its monitor, and the notify in
	 * DisplayImage wakes the worker's wait.
	 */
	private final LinkedList<Object[]> m_queue = new LinkedList<Object[]>();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private LoaderThread m_thread;

	/**
	 * saveDB reads and stores the images through the content cache, as WebImage.load does.
	 */
	public WebImageListScheduler(Context context, boolean saveDB) {
		m_context = context;
		m_saveDB = saveDB;
		// The worker starts in the constructor, so each instance owns one running thread until
		// stopThread.
		m_thread = new LoaderThread();
		m_thread.start();
	}

	/**
	 * n is not used.
	 */
	public void DisplayImage(String url, ImageView view, int n) {
		synchronized (m_queue) {
			m_queue.add(new Object[]{url, view});
			m_queue.notify();
		}
	}

	/**
	 * Ends the worker after the image in progress; queued ones are dropped.
	 */
	public void stopThread() {
		m_thread.interrupt();
	}

	private class LoaderThread extends Thread {
		public void run() {
			try {
				// The flag is checked once per job; an interrupt that arrives while waiting ends
				// the loop through InterruptedException instead.
				while (!isInterrupted()) {
					Object[] job;
					synchronized (m_queue) {
						// Re-checks after each wake-up, so the worker waits again if the queue is
						// still empty.
						while (m_queue.isEmpty()) {
							m_queue.wait();
						}
						job = m_queue.removeFirst();
					}
					final String url = (String)job[0];
					final ImageView view = (ImageView)job[1];
					final Bitmap bmp = load(url);
					// A failed or undecodable load posts nothing, and the view keeps whatever
					// image it had.
					if (bmp != null) {
						m_handler.post(new Runnable() {
							public void run() {
								if (url.equals(view.getTag())) {
									view.setImageBitmap(bmp);
								}
							}
						});
					}
				}
			} catch (InterruptedException e) {
			}
		}

		private Bitmap load(String url) {
			Bitmap bmp = null;
			try {
				InputStream inputStream = HttpRequest.getData(m_context, url, HttpRequest.Method.GET, null, m_saveDB, m_saveDB);
				if (inputStream != null) {
					bmp = BitmapFactory.decodeStream(inputStream, null, Util.getBitmapFactoryOption());
					inputStream.close();
				}
			} catch (Exception e) {
				// Any exception is logged and turned into a null result, so one bad URL does not
				// stop the worker.
				e.printStackTrace();
			}
			return bmp;
		}
	}
}
