/*
 * Activity that loads the picture_url extra into its WebView as given, with default WebView
 * settings and no image handling of its own.
 */
package com.welvivan.app.content;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.welvivan.app.R;

/**
 * Shows the picture of the extra picture_url.
 */
public class ActPictureView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_view);

		WebView webView = (WebView) findViewById(R.id.picture_webview);
		webView.loadUrl(getIntent().getStringExtra("picture_url"));
	}
}
