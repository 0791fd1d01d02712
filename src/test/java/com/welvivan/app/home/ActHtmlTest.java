package com.welvivan.app.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welvivan.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActHtmlTest {

	@Test
	public void webTabShowsLinkUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActHtml.class)
				.putExtra("linkUrl", "http://www.appserver.example/page.html").putExtra("title", "Web").putExtra("tab_name", "Web");
		ActHtml screen = Robolectric.buildActivity(ActHtml.class, intent).setup().get();

		WebView webView = (WebView) screen.findViewById(R.id.webView);
		assertEquals("http://www.appserver.example/page.html", shadowOf(webView).getLastLoadedUrl());
	}
}
