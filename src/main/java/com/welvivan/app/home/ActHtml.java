/*
 * Tab screen that builds a JavaScript-enabled WebView in code, adds it to the tab's content area,
 * and loads the linkUrl extra. First it copies whichever of the banner, bannertype and
 * banneraction extras are present into a map for initBanner, skipping the absent ones.
 */
package com.welvivan.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvivan.app.R;
import com.welvivan.app.navi.ActTabNavigation;

import java.util.HashMap;

/**
 * Tab screen that shows the page of the extra linkUrl (a web tab or a web channel). Links open in
 * the same WebView.
 */
public class ActHtml extends ActTabNavigation {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restore with PAUSE set skips this setup, so a second WebView is never added.
		if (savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
			Intent intent = getIntent();

			HashMap<String, String> params = new HashMap<String, String>();
			for (String key : new String[] {"banner", "bannertype", "banneraction"}) {
				if (intent.getStringExtra(key) != null) {
					params.put(key, intent.getStringExtra(key));
				}
			}
			initBanner(params);

			WebView webView = new WebView(this);
			webView.setId(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps link taps inside this view instead of handing them to a
			// browser.
			webView.setWebViewClient(new WebViewClient());
			layoutContent.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			webView.loadUrl(intent.getStringExtra("linkUrl"));
		}
	}
}
