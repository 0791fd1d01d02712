/*
 * Detail screen for audio content. It sets up the text or HTML description, then scans jsonItem's
 * "data" array for "audio" items to style the play button and record the stream URLs and a
 * download URL. The play button starts ActAudioPlayer with a URL chosen by network type; for
 * stored content it uses the stored URL and adds a flag instead. The download button sets the
 * inherited ct_type and downloadUrl, then calls downloadAlert. isStorageContentsList from the base
 * class decides which path applies.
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
import com.welvivan.app.Util;
import com.welvivan.app.media.ActAudioPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActDetailAudio extends ActDetailContent implements View.OnClickListener {
	/**
	 * Used for Wi‑Fi or WiMAX streaming, and as the URL for stored content.
	 */
	private String audio_wifi_ct_url = null;
	private String audio_3g_ct_url = null;
	/**
	 * The download URL; it stays null for stored content, or when the item has no "down" value.
	 */
	private String audioContentsUrl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if( savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
        	try {
            	/** 화면 구성 **/
        		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    			li.inflate(R.layout.content_description, layout_detail_bar);
    			
    			/** 콘텐츠 설명 부분 화면 설정 **/
    			switch(descType) {
    			case TEXT:
    				ScrollView scrollTextDesc = (ScrollView) findViewById(R.id.scrollTextDesc);
    				scrollTextDesc.setVisibility(View.VISIBLE);
    				textDesc = (TextView) findViewById(R.id.textDesc);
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
    				webDesc.loadDataWithBaseURL("", "<body style=\"margin:0px;padding:0px;\">" + jsonItem.getString("ct_desc"), "text/html", "utf-8", null);
    			break;
    			}
    			/** Play, Download 처리 시작 **/
    			left_playButton = (ImageView) findViewById(R.id.left_playButton);
    			left_playButton.setOnClickListener(this);    			
    			left_downloadButton = (ImageView) findViewById(R.id.left_downloadButton);
    			left_downloadButton.setOnClickListener(this);    			
    			
    			/** Find Contents URL **/
    			JSONArray data = jsonItem.getJSONArray("data");
    			for(int i=0; i<data.length(); i++) {
    				JSONObject data_item = data.getJSONObject(i);
    				// Each audio item overwrites the URLs and the button state, so the last audio
    				// item decides them.
    				if( data_item.getString("type").equals("audio") ) {
    					left_playButton.setVisibility(View.VISIBLE);
    					audioContentsUrl = null;
    					
    					if( isStorageContentsList == false ) {
    						try {
        						// A missing "down" key throws; the exception is swallowed, which
        						// leaves the URL null.
        						audioContentsUrl = data_item.getString("down");
        					} catch (Exception e) {}
    					}

    					/** status 가 S 일 경우에는 Playing 버튼을 disable 처리한다. **/
    					if( Util.S2Linux(data_item.getString("status")).compareTo("S") == 0 ) {
    						left_playButton.setBackgroundResource(R.drawable.bgbtn_audio_down);
    						left_playButton.setEnabled(false);
    						left_playButton.setFocusable(false);
    						imgPrepare.setVisibility(View.VISIBLE);
    					} else {
    						// With a non-empty download URL the button gets the combined
    						// background and the download button is shown; otherwise the plain
    						// audio background is used.
    						if( !Util.TrimOrEmpty(audioContentsUrl).equals("") ) {
    							left_playButton.setBackgroundResource(R.drawable.btn_audio_download_selector);
    							left_downloadButton.setVisibility(View.VISIBLE);
    						} else
    							left_playButton.setBackgroundResource(R.drawable.btn_audio_selector);
    					}
    					audio_wifi_ct_url = data_item.getString("url");
    					audio_3g_ct_url = data_item.getString("url_3g");
    				}
    			}
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    }
	
	private void AudioPlayerStart() {
		Intent intent = new Intent(ActDetailAudio.this, ActAudioPlayer.class);
		try {
			intent.putExtra("title", jsonItem.getString("ct_name"));
			intent.putExtra("thumbnail", jsonItem.getString("ch_thumbnail"));
			if( isStorageContentsList == false ) {
				// Wi‑Fi or WiMAX uses "url", 3G uses "url_3g", and with neither the method returns
				// without starting the player.
				if( Common.NETWORK_WIFI || Common.NETWORK_WIMAX) intent.putExtra("url", audio_wifi_ct_url);
				else if(Common.NETWORK_3G) intent.putExtra("url", audio_3g_ct_url);
				else return;
			} else {
				// Stored content skips the network choice and tells the player it comes from the
				// storage list.
				intent.putExtra("url", audio_wifi_ct_url);
				intent.putExtra("STORAGE_CONTENT_LIST", true);
			}
		} catch(Exception e) {}
		// An exception while adding extras is swallowed, and the player still starts with whatever
		// extras were added.
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		try {
			if(left_playButton == v) {
				// Play needs a network only for non-stored content; download always needs one.
				if( isStorageContentsList == false && Common.NETWORK_NOT_CONNECTED ) {
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
				AudioPlayerStart();
			} else if(left_downloadButton == v) {
				if( Common.NETWORK_NOT_CONNECTED ) {
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
				// The content type and URL are set first, so they are in place when downloadAlert
				// runs.
				ct_type = Common.CT_TYPE.CT_AUDIO;
				downloadUrl = audioContentsUrl;
				downloadAlert();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onClick(v);
	}
}
