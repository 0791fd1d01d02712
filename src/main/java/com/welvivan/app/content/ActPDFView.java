/*
 * Activity that loads the pdf_url extra into its WebView as given, with default WebView settings
 * and no viewer of its own.
 */
package com.welvivan.app.content;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.welvivan.app.R;

/**
 * Shows the document of the extra pdf_url.
 */
public class ActPDFView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view);

		WebView webView = (WebView) findViewById(R.id.pdf_webview);
		webView.loadUrl(getIntent().getStringExtra("pdf_url"));
	}
}
