package com.welvivan.app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.control.WebImage;
import com.welvivan.net.HttpFileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActVideoPlayer extends Activity implements OnErrorListener, OnPreparedListener, OnCompletionListener, OnVideoSizeChangedListener {
	public final static String URL = "url";
	public final static String SUBTITLE = "subTitle";
	public final static String COPYRIGNT = "copyright";
	public final static String BLOCK = "block_mobile";

	private VideoViewCustom vv;
	private TextView subtitle;

	private WebImage copyright_image = null;

	private String url = "";
	private ProgressDialog progressDialog;
	private ProgressDialog dialogProgress = null;
	private HttpFileDownloader fileDownloader;

	private int media_width, media_height, screen_width, screen_height;
	private boolean landscape;

	private String subTitleUrl;
	private ArrayList<smiData> parsedSmi;

	/**
	 * Each tick looks up the entry for the current play position and shows its text as HTML; any
	 * exception is printed and that tick is skipped.
	 */
	private Handler subTitleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				int syncIndex = getSyncIndex(vv.getCurrentPosition());
				subtitle.setText(Html.fromHtml(parsedSmi.get(syncIndex).gettext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Receives HttpFileDownloader's messages; arg1 holds the total size on setup and the
	 * downloaded amount on each change.
	 */
	private final Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				// when file downthread start
				case HttpFileDownloader.PROGRESS_SETUP:

					progressDialog.setMax(msg.arg1);

					break;

				// when get thread's downloaded bytes
				case HttpFileDownloader.PROGRESS_CHANGE:

					progressDialog.setProgress(msg.arg1);

					break;
				// download complete
				case HttpFileDownloader.PROGRESS_DISMISSION:

					// Removing the dialog, not just dismissing it, makes the next showDialog
					// build a new dialog.
					removeDialog(HttpFileDownloader.PROGRESS_DIALOG);

					break;

				case HttpFileDownloader.FILE_DOWNLOAD_COMPLETED:
					// msg.obj carries the saved file's path; the video starts either way, but
					// polling starts only when parsing produced at least one entry.
					String filePath = (String) msg.obj;
					if (parsingSubtitle(filePath)) {
						startVideo();
						startSyncSubtitle();
					}
					else
						startVideo();
			}
		}
	};

	/**
	 * Built once per id until removeDialog drops it. Cancelling stops the download and plays the
	 * video without subtitles.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
			case HttpFileDownloader.PROGRESS_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(true);
				progressDialog.setMessage("Download...");

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						Common.alertDialogOkMessage_Show(R.string.cancel_download, ActVideoPlayer.this);
						fileDownloader.stopDownload();
						startVideo();
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, so each accepted prompt starts a new downloader for subTitleUrl.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
			case HttpFileDownloader.PROGRESS_DIALOG:
				try {
					fileDownloader = new HttpFileDownloader();

					fileDownloader.startDownload(downloadHandler, subTitleUrl);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			Intent intent = getIntent();
			url = intent.getStringExtra(URL);
			if (url == null) {
				Common.alertDialogOkMessage_Show("URL is not available", this, true);
			}
			else {
				copyright_image = (WebImage) findViewById(R.id.copyright_image);
				vv = (VideoViewCustom) findViewById(R.id.videoplayer);
				subtitle = (TextView) findViewById(R.id.subtitle);
				try {
					// A missing block extra makes compareTo throw, and the catch below handles it
					// the same as "false".
					if (intent.getStringExtra(BLOCK).compareTo("true") == 0) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						vv.setVisibility(View.GONE);
						copyright_image.load(intent.getStringExtra(COPYRIGNT), true);
						return;
					}
					else
						copyright_image.setInvisible();
				}
				catch (Exception e) {
					copyright_image.setInvisible();
				}
				try {
					// When the network flag says offline, subTitleUrl keeps its earlier value,
					// which starts null.
					if (!Common.NETWORK_NOT_CONNECTED)
						subTitleUrl = intent.getStringExtra(SUBTITLE);
					if (!Util.TrimOrEmpty(subTitleUrl).equals(""))
						subTitleDownloadOkOrCancel();
					else
						startVideo();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			Log.d(this.getClass().getName(), e.toString());
		}
	}

	/**
	 * Attaches a fresh controller and re-fits the view for the new orientation, using the screen
	 * size captured in startVideo.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MediaController mc = new MediaController(this);
		vv.setMediaController(mc);

		landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);

		resize();
	}

	/**
	 * Captures the display size, sizes the view and shows a wait dialog that matches the network
	 * type. It then sets the URI and the listeners. Before onPrepared, media_width and
	 * media_height are zero, so resize gives the whole screen box.
	 */
	private void startVideo() {
		Display display = getWindowManager().getDefaultDisplay();
		screen_width = display.getWidth();
		screen_height = display.getHeight();

		resize();

		// With no network flag set, no wait dialog appears.
		if (Common.NETWORK_WIFI || Common.NETWORK_WIMAX)
			showWaitSign(true, "wifi");
		else if (Common.NETWORK_3G)
			showWaitSign(true, "3g");

		MediaController mc = new MediaController(this);
		vv.setMediaController(mc);
		vv.setVideoURI(Uri.parse(url));

		vv.setOnErrorListener(this);
		vv.setOnPreparedListener(this);
		vv.setOnCompletionListener(this);
	}

	/**
	 * Scales the video to fit the width, then scales again if it is too tall. With a 480x800
	 * screen and 320x240 media in portrait: factor 1.5 gives 480x360. In landscape the box is
	 * 800x480: factor 2.5 gives 800x600, and a second factor of 0.8 gives 640x480.
	 */
	public void resize() {
		// In landscape the captured screen width and height are swapped.
		int max_w = landscape ? screen_height : screen_width;
		int max_h = landscape ? screen_width : screen_height;

		if ((media_width > 0) && (media_height > 0)) {
			// fit to width first, then shrink to height if still too tall
			float temp_w = (float) media_width;
			float temp_h = (float) media_height;
			float factor = (float) max_w / temp_w;
			temp_w *= factor;
			temp_h *= factor;
			if (temp_h > (float) max_h) {
				factor = (float) max_h / temp_h;
				temp_w *= factor;
				temp_h *= factor;
			}
			max_w = (int) temp_w;
			max_h = (int) temp_h;
		}

		vv.setDimensions(max_w, max_h);
		vv.getHolder().setFixedSize(max_w, max_h);
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	/**
	 * A zero width or height means the size is not known yet, so starting waits for
	 * onVideoSizeChanged.
	 */
	public void onPrepared(MediaPlayer mp) {
		media_width = mp.getVideoWidth();
		media_height = mp.getVideoHeight();
		showWaitSign(false, "");
		if ((media_width > 0) && (media_height > 0)) {
			try {
				// Stops any audio player before the video starts.
				ServerAudioInfo.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			resize();
			vv.start();
			vv.requestFocus();
		}
		else {
			mp.setOnVideoSizeChangedListener(this);
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
	 * the activity closes when the user taps OK.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MediaPlayer Error CallBack = ", "Error what : " + what + ", Extra : " + extra);
		showWaitSign(false, "");
		new AlertDialog.Builder(this).setTitle(getText(R.string.three_title)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
		return true;
	}

	/**
	 * Registered only when onPrepared saw a zero size. It unregisters after the first positive
	 * size so that start runs once; ServerAudioInfo.stop catches its own exceptions.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		media_width = width;
		media_height = height;

		if ((media_width > 0) && (media_height > 0)) {

			ServerAudioInfo.stop();
			resize();
			vv.start();
			mp.setOnVideoSizeChangedListener(null);
		}
	}

	private void showWaitSign(boolean show, String type) {
		try {
			if (show) {
				// The null check keeps a second wait dialog from stacking; type "wifi" picks one
				// message and any other type picks the other.
				if (dialogProgress == null) {
					dialogProgress = new ProgressDialog(this);
					dialogProgress.setTitle(getText(R.string.five_title));
					if (type.equals("wifi"))
						dialogProgress.setMessage(getText(R.string.five_message));
					else
						dialogProgress.setMessage(getText(R.string.ten_message));
					dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							finish();
						}
					});
					dialogProgress.show();
				}
			}
			else {
				if (dialogProgress != null) {
					if (dialogProgress.isShowing())
						dialogProgress.dismiss();
					// Clearing the field lets the next show build a new dialog.
					dialogProgress = null;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binary search for the entry m with time(m) <= playTime < time(m+1), the last entry having
	 * no end, so entries must be in ascending time order. Returns 0 when no such entry is found.
	 */
	private int getSyncIndex(long playTime) {
		int syncIndex = 0;
		// An empty list gives h = -1, skips the loop and returns 0. With times 0, 1000 and 5000
		// and playTime 2000, m = 1 matches at once because 1000 <= 2000 < 5000.
		int l = 0, h = parsedSmi.size() - 1;
		while (l <= h) {
			int m = (l + h) / 2;
			if (parsedSmi.get(m).gettime() <= playTime && (m + 1 == parsedSmi.size() || playTime < parsedSmi.get(m + 1).gettime())) {
				syncIndex = m;
				break;
			}
			else if (parsedSmi.get(m).gettime() <= playTime)
				l = m + 1;
			else
				h = m - 1;
		}

		return syncIndex;
	}

	private void startSyncSubtitle() {
		subtitle.setVisibility(View.VISIBLE);

		// Posts a tick every 300 ms so setText runs on the UI thread. The loop ends when the
		// screen finishes, or when sleep or sendMessage throws.
		new Thread(new Runnable() {
			public void run() {

				// isFinishing turns true after finish(), so the thread ends with the screen.
				while (!isFinishing()) {
					try {
						Thread.sleep(300);
						subTitleHandler.sendMessage(subTitleHandler.obtainMessage());
					}
					catch (Exception e) {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the file as MS949. Every "<SYNC" line starts a new entry, and lines after it are
	 * appended with no separator. An entry is stored when the next "<SYNC" line is read, and the
	 * last one at the end of the file.
	 */
	private boolean parsingSubtitle(String path) {
		File smiFile = new File(path);
		// A missing or unreadable file returns false and leaves parsedSmi as it was.
		if (smiFile.isFile() && smiFile.canRead()) {
			parsedSmi = new ArrayList<smiData>();
			BufferedReader in;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(smiFile.toString())),
						"MS949"));
				// time -1 means no entry is open yet, and lines before the first "<SYNC" are
				// skipped because smistart is still false.
				long time = -1;
				String text = null;
				String s;
				boolean smistart = false;
				while ((s = in.readLine()) != null) {
					if (s.contains("<SYNC")) {
						smistart = true;
						if (time != -1)
							parsedSmi.add(new smiData(time, text));
						// For "<SYNC Start=1000><P Class=KRCC>Hello", time is the text between the
						// first "=" and the first ">" (1000), and the two cuts leave "Hello".
						time = Integer.parseInt(s.substring(s.indexOf("=") + 1, s.indexOf(">")));
						text = s.substring(s.indexOf(">") + 1, s.length());
						// When no second ">" exists, indexOf returns -1, so the substring starts
						// at 0 and keeps the whole text.
						text = text.substring(text.indexOf(">") + 1, text.length());
					}
					else if (smistart) {
						text += s;
					}
				}
				if (time != -1)
					parsedSmi.add(new smiData(time, text));
				in.close();
				// Any read or parse exception, or a file without entries, returns false, and the
				// video then plays without subtitles.
				return !parsedSmi.isEmpty();
			}
			catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * OK opens the download dialog, which starts the download in onPrepareDialog; NO plays the
	 * video without subtitles.
	 */
	private void subTitleDownloadOkOrCancel() {
		new AlertDialog.Builder(this).setTitle(R.string.check_subtitle_download)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDialog(HttpFileDownloader.PROGRESS_DIALOG);
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startVideo();
					}
				}).show();
	}

	/**
	 * Back stops playback and closes the screen. Every key returns false, so no key event is
	 * reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			vv.stopPlayback();
			vv.clearFocus();
			finish();
		}
		return false;
	}
}
