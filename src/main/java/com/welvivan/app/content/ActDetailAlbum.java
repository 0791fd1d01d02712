/*
 * Detail screen for album content. It adds the description bar and shows the description as plain
 * text or as HTML, depending on descType. It then collects the "picture" entries from jsonItem's
 * "data" array into matching thumbnail and full-size URL lists stored in a Bundle. The play button
 * checks the network flag and then launches ActAlbumThumbnail with that bundle. jsonItem, descType
 * and the description views come from ActDetailContent.
 */
package com.welvivan.app.content;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActDetailAlbum extends ActDetailContent implements View.OnClickListener {
	private ArrayList<String> thumbnailAlbum_List;
	private ArrayList<String> Album_List;
	private Bundle extras;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
		
			try {
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// The description layout is inflated into the inherited detail bar before any of
				// its views are looked up.
				li.inflate(R.layout.content_description, layout_detail_bar);
				
				/** 앨범 리스트 생성 **/
				thumbnailAlbum_List = new ArrayList<String>();
				Album_List = new ArrayList<String>();
				
				/** set play button **/
				left_playButton = (ImageView) findViewById(R.id.left_playButton);
				left_playButton.setVisibility(View.VISIBLE);
				left_playButton.setBackgroundResource(R.drawable.btn_album_selector);
				left_playButton.setOnClickListener(this);

				/** set Description View **/
				textDesc = (TextView) findViewById(R.id.textDesc);
				
				switch(descType) {
				case TEXT:
					ScrollView scroll = (ScrollView) findViewById(R.id.scrollTextDesc);
					scroll.setVisibility(View.VISIBLE);
					textDesc = (TextView) findViewById(R.id.textDesc);
					
					// When ct_no_title is "Y" the name is shown in place of the description; the
					// description is shown in the selected state, which a marquee TextView needs
					// in order to scroll.
					if( jsonItem.getString("ct_no_title").compareTo("Y") == 0 )
						textDesc.setText(jsonItem.getString("ct_name"));
					else {
						textDesc.setSelected(true);
						textDesc.setText(jsonItem.getString("ct_desc"));
					}
					break;
				case HTML:
					webDesc = (WebView) findViewById(R.id.webDesc);
					webDesc.setVisibility(View.VISIBLE);
					webDesc.getSettings().setJavaScriptEnabled(true);
					webDesc.getSettings().setLoadsImagesAutomatically(true);
					webDesc.setVerticalScrollbarOverlay(true);
					// The HTML is prefixed with a body tag with zero margin and padding, and is
					// loaded with an empty base URL.
					webDesc.loadDataWithBaseURL("", "<body style=\"margin:0px;padding:0px;\">" + jsonItem.getString("ct_desc"), "text/html", "utf-8", null);
				break;
				}
				
				/** set album contents url **/
				JSONArray data = jsonItem.getJSONArray("data");
				extras = new Bundle();
				// Only "picture" items are collected, and both lists grow together. For example,
				// data of [picture, video, picture] gives two entries in each list, with matching
				// indexes.
				for(int i=0; i<data.length(); i++) {
					JSONObject data_item = data.getJSONObject(i);
					if( data_item.getString("type").compareTo("picture")== 0 ) {
						/** create thumbnailList **/
						thumbnailAlbum_List.add(data_item.getString("thumbnail"));
						// The puts happen only inside a match, so with no pictures the bundle has
						// neither key.
						extras.putSerializable("thumbnailList", thumbnailAlbum_List);
						
						/** create albumList **/
						Album_List.add(data_item.getString("url"));
						extras.putSerializable("albumList", Album_List);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Null checks are needed because onCreate may have skipped setup or failed before the
			// lists were created.
			if( thumbnailAlbum_List != null ) thumbnailAlbum_List.clear();
			if( Album_List != null ) Album_List.clear();
			if( extras != null ) extras.clear();
		} catch(Exception e) {}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		try {
			if(left_playButton == v) {
				// The network flag is checked before launching the thumbnail grid; when there is
				// no connection, a dialog is shown and the click goes no further.
				if(Common.NETWORK_NOT_CONNECTED) {
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
				Intent intent = new Intent(ActDetailAlbum.this, ActAlbumThumbnail.class);
				intent.putExtras(extras);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onClick(v);
	}
}
