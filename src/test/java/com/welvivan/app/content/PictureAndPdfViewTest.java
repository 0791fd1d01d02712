package com.welvivan.app.content;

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

/**
 * ActPictureView and ActPDFView show the URL they are started with.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureAndPdfViewTest {

	@Test
	public void pictureView() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActPictureView.class).putExtra("picture_url", "http://www.appserver.example/p1.jpg");
		ActPictureView screen = Robolectric.buildActivity(ActPictureView.class, intent).setup().get();
		assertEquals("http://www.appserver.example/p1.jpg", shadowOf((WebView) screen.findViewById(R.id.picture_webview)).getLastLoadedUrl());
	}

	@Test
	public void pdfView() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActPDFView.class).putExtra("pdf_url", "http://www.appserver.example/d1.pdf");
		ActPDFView screen = Robolectric.buildActivity(ActPDFView.class, intent).setup().get();
		assertEquals("http://www.appserver.example/d1.pdf", shadowOf((WebView) screen.findViewById(R.id.pdf_webview)).getLastLoadedUrl());
	}
}
