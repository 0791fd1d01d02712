/*
 * Detail screen for text content, with no play or download button. It inflates the description
 * panel into layout_detail_bar. A text description goes into the scrollable TextView. An HTML
 * description is loaded into the WebView, and the top bar and description title are hidden first,
 * which leaves more room for the page.
 */
package com.welvivan.app.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivan.app.R;

public class ActDetailText extends ActDetailContent{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false))
			return;
		try{
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.content_description, layout_detail_bar);
			
			switch(descType){
			case TEXT:
				ScrollView scrollTextDesc = (ScrollView)findViewById(R.id.scrollTextDesc);
				scrollTextDesc.setVisibility(View.VISIBLE);
				
				textDesc = (TextView)findViewById(R.id.textDesc);
				// When ct_no_title is "Y", the content name is shown in place of the description.
				if(jsonItem.getString(CT_NO_TITLE).compareTo("Y") == 0)
					textDesc.setText(jsonItem.getString(CT_NAME));
				else{
					textDesc.setSelected(true);
					textDesc.setText(jsonItem.getString(CT_DESC));
				}
				break;
			case HTML:
				layout_detail_top_bar.setVisibility(View.GONE);
				
				TextView descriptionTitle = (TextView)findViewById(R.id.descriptionTitle);
				descriptionTitle.setVisibility(View.GONE);
				
				webDesc = (WebView)findViewById(R.id.webDesc);
				webDesc.setVisibility(View.VISIBLE);
				webDesc.getSettings().setJavaScriptEnabled(true); 
				webDesc.getSettings().setLoadsImagesAutomatically(true);
				webDesc.setVerticalScrollbarOverlay(true);
				// A zero-margin body tag is prepended so the HTML fills the WebView to its edges.
				webDesc.loadDataWithBaseURL("", "<body style=\"margin:0px;padding:0px;\">"+jsonItem.getString(CT_DESC), "text/html", "utf-8", null);
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
