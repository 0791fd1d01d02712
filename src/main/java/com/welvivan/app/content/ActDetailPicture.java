/*
 * Detail screen for picture content. It follows the same steps as the other detail screens: it
 * inflates the description panel into layout_detail_bar, styles the left button as a picture
 * button, and shows the description as plain text or HTML according to descType. It then scans the
 * "data" entries for type "picture" and keeps that url. A tap on the left button opens
 * ActPictureView with the url, unless the network is flagged as disconnected, in which case an
 * alert is shown instead.
 */
package com.welvivan.app.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActDetailPicture extends ActDetailContent{
	private String ct_url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false))
			return;
		try{
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.content_description, layout_detail_bar);
			left_playButton = (ImageView)findViewById(R.id.left_playButton);
			left_playButton.setVisibility(View.VISIBLE);
			left_playButton.setOnClickListener(this);
			left_playButton.setBackgroundResource(R.drawable.btn_picture_selector);
			
			textDesc = (TextView)findViewById(R.id.textDesc);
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
				webDesc = (WebView)findViewById(R.id.webDesc);
				webDesc.setVisibility(View.VISIBLE);
				webDesc.getSettings().setJavaScriptEnabled(true); 
				webDesc.getSettings().setLoadsImagesAutomatically(true);
				webDesc.setVerticalScrollbarOverlay(true);
				// A zero-margin body tag is prepended so the HTML fills the WebView to its edges.
				webDesc.loadDataWithBaseURL("", "<body style=\"margin:0px;padding:0px;\">"+jsonItem.getString(CT_DESC), "text/html", "utf-8", null);
			}
			
			JSONArray data = jsonItem.getJSONArray("data");
			// The loop has no break, so the last "picture" entry wins; ct_url stays null if there
			// is none.
			for(int i=0; i<data.length(); i++)
			{
				JSONObject item = data.getJSONObject(i);
				if(item.getString("type").compareTo("picture") == 0){
					ct_url = item.getString("url");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			if(left_playButton == v){
				// Returning here also skips super.onClick; any other click reaches the base
				// handler after this block.
				if(Common.NETWORK_NOT_CONNECTED){
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
					
				Intent intent = new Intent(this, ActPictureView.class);
				intent.putExtra("picture_url", ct_url);
				startActivity(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onClick(v);
	}
	
}
