/*
 * Shows the station's channels as a horizontally scrolling cover flow and opens the matching
 * screen when a channel is tapped. On a fresh start onCreate reads the start mode and channel type
 * from the launching intent, wires the adapter and listeners, and asks the inherited loader for
 * the channel list, either as a keyword search or as a normal browse with optional category and
 * banner parameters. The click handler classifies each item by its "ch_type" and hands it to one
 * of three launchers, all of which pass the shared navigation title and tab name on. The refresh
 * button reloads the list; other clicks go to the base class.
 */
package com.welvivan.app.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.Util;
import com.welvivan.app.backup.BackupChannelData;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.navi.ActCoverFlowNavigation;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActChannelCoverFlow extends ActCoverFlowNavigation {

	/**
	 * Holds the start mode taken from the intent; it is only created in the onCreate branch that
	 * builds the screen.
	 */
	private BackupChannelData channelBackup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup runs when there is no saved state, or when the saved state's "PAUSE" flag is
		// absent or false; otherwise this whole block is skipped.
		if (savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) != true) {
			channelBackup = new BackupChannelData();
			
			Intent intent = getIntent();
			channelBackup.startMode = intent.getStringExtra("START_MODE");
			
			navigationBackup.channelType = intent.getStringExtra("channelType");
			
			CoverFlowAdapter adapter = new CoverFlowAdapter(m_context, listItems, handlerMessage);
			coverFlow.setAdapter(adapter);
	
			// Negative spacing makes neighbouring covers overlap by 30 pixels.
			coverFlow.setSpacing(-30);
			// Moving the selection copies the centred item's "ch_name" and "ch_desc" into the
			// title and description labels; a missing key is only logged.
			coverFlow.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						txtTitle.setText(listItems.get(position).getString("ch_name"));
						txtDesc.setText(listItems.get(position).getString("ch_desc"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	
			coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						JSONObject item = listItems.get(position);
						ActChannel.ChannelType chType = getChannelType(item);
						// getChannelType returns null when "ch_type" is missing, so the switch
						// then throws and the outer catch logs it without opening anything.
						switch (chType) {
						case GENERAL:
							try {
								// A general channel with a non-blank "url" opens as a web page;
								// with a blank or missing "url" (getString throws) it opens the
								// native channel home instead.
								if (Util.TrimOrEmpty(item.getString("url")).equals("") == false) {
									startHtmlChannelsHome(item);
								} else {
									startChannelsHome(item);
								}
							} catch (Exception e) {
								startChannelsHome(item);
							}
							break;
						case LIVE_VIDEO:
							startLivePlayer(item, "video");
							break;
						case LIVE_AUDIO:
							startLivePlayer(item, "audio");
							break;
						// Facebook, Twitter and RSS channels always open in the web page screen
						// using the item's "url".
						case FACEBOOK:
						case TWITTER:
						case RSS:
							startHtmlChannelsHome(item);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("st_guid", Config.station.getString("st_guid"));
				if (!TextUtils.isEmpty(navigationBackup.channelType)) {
					// The category filter is sent only when the type is exactly
					// "specific_category", a tab name is set, and the screen is not in search
					// mode; search results are never narrowed by category.
					if (navigationBackup.channelType.compareTo("specific_category") == 0 && !TextUtils.isEmpty(navigationBackup.strTabName) && !Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
						params.put("category", URLEncoder.encode(navigationBackup.strTabName));
					}
				}
				
				params.put("ver", "5");
				
				// Search mode sends the intent's "keyword" through search_init; every other start
				// mode goes through init and shows the search and refresh buttons.
				if (Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
					params.put("keyword", intent.getStringExtra("keyword"));
					search_init("http://www.channelhub.example/json/channelList.php", params);
				} else {
	
					// Banner keys nest: with banner "b" and no "bannertype", the request gets
					// bannertype "" and no banneraction; banneraction is only sent, possibly as
					// "", once bannertype is present.
					if (intent.getStringExtra("banner") != null) {
						params.put("banner", intent.getStringExtra("banner"));
						if (intent.getStringExtra("bannertype") != null) {
							params.put("bannertype", intent.getStringExtra("bannertype"));
							if (intent.getStringExtra("banneraction") != null) {
								params.put("banneraction", intent.getStringExtra("banneraction"));
							} else {
								params.put("banneraction", "");
							}
						} else {
							params.put("bannertype", "");
						}
					}
					init("http://www.channelhub.example/json/channelList.php", params);
					btnSearchRight.setVisibility(View.VISIBLE);
					btnRefreshLeft.setVisibility(View.VISIBLE);
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the item's "ch_type" code to a channel type, and any unknown code falls back to
	 * GENERAL; for example "RS" gives RSS and "XX" gives GENERAL.
	 */
	private ActChannel.ChannelType getChannelType(JSONObject json) {
		ActChannel.ChannelType type = null;
		try {
			String chType = json.getString("ch_type"); 
			type = 
			chType.equals("G")?ActChannel.ChannelType.GENERAL:
			chType.equals("live_video")?ActChannel.ChannelType.LIVE_VIDEO:
			chType.equals("live_audio")?ActChannel.ChannelType.LIVE_AUDIO:
			chType.equals("FB")?ActChannel.ChannelType.FACEBOOK:
			chType.equals("TT")?ActChannel.ChannelType.TWITTER:
			chType.equals("RS")?ActChannel.ChannelType.RSS:
			ActChannel.ChannelType.GENERAL;
		} catch (Exception e) {
		}
		return type;
	}
	
	/**
	 * Opens the channel home screen, forcing "ch_type" to "G". If any required key is missing,
	 * getString throws and no screen opens, with nothing logged.
	 */
	private void startChannelsHome(JSONObject item) {
		
		try {
			
            Intent intent = new Intent(this, ActHome.class);
			intent.putExtra("title", navigationBackup.title);
			intent.putExtra("parent_name", navigationBackup.title);
			intent.putExtra("tab_name", navigationBackup.strTabName);
			intent.putExtra("st_guid", Config.station.getString("st_guid"));
			intent.putExtra("ch_type", "G");
			intent.putExtra("ch_guid", item.getString("ch_guid"));
			intent.putExtra("home_type", "homeOfChannel");
			intent.putExtra("ch_thumbnail", item.getString("ch_thumbnail"));
			intent.putExtra("ch_name", item.getString("ch_name"));
			intent.putExtra("st_name", item.getString("st_name"));
			
			// "post" is optional, so it is read separately and passed as "possible_upload" only
			// when present.
			String possibleUpload = null;

			try {
				possibleUpload = item.getString("post");
			} catch (Exception e) {
			}
			
			if (possibleUpload != null) {
				intent.putExtra("possible_upload", possibleUpload);
			}

			startActivityForResult(intent, 0);
            // Zero animation resources turn off the transition into the new screen.
            overridePendingTransition(0, 0);
			
		} catch (Exception e) {
		}
	}
	
	private void startHtmlChannelsHome(JSONObject item) {
		try {
	
            Intent intent = new Intent(this, ActHtml.class);
			intent.putExtra("linkUrl", item.getString("url"));
			intent.putExtra("title", item.getString("ch_name"));
			intent.putExtra("parent_name", navigationBackup.title);
			intent.putExtra("tab_name", navigationBackup.strTabName);
			startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The player instances are built only to obtain their class for the intent; "video" selects
	 * the video player and "audio" the audio player.
	 */
	private void startLivePlayer(JSONObject item, String ct_type) {
		try {
			
			Activity activity = null;
			
			switch (Common.S2CT(ct_type)) {
			case CT_VIDEO:
				activity = new ActLiveVideoPlayer();
				break;

			case CT_AUDIO:
				activity = new ActLiveAudioPlayer();
				break;

			default:
			}
			
			Intent intent = new Intent(this, activity.getClass());
			intent.putExtra("tab_name", navigationBackup.strTabName);
			intent.putExtra("parent_name", navigationBackup.title);
			
			intent.putExtra("ch_guid", item.getString("ch_guid"));
			// Tells the player it was opened from a channel list, using the audio player's sender
			// enum for both players.
			intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.CHANNEL.value());
			
			startActivityForResult(intent, 0);
	        overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Items are identified by their "ch_guid" key.
	 */
	@Override
	protected String getItemGuid(JSONObject json) throws JSONException {
		return json.getString("ch_guid");
	}
	
	/**
	 * Only the left refresh button is handled here and triggers update(); every other view goes to
	 * the base handler, and any exception is logged.
	 */
	@Override
    public void onClick(View v) {
		try {
			if(btnRefreshLeft == v) {
				update();
			} else {
				super.onClick(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
