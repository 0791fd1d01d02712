/*
 * Lists the station's channels in a matrix layout for a specific channel type, fetching them once
 * on first creation. onCreate copies the intent's start mode and "channelType", assembles the
 * station id, an optional URL-encoded category, version "5", and search or banner parameters, then
 * calls search_init for keyword searches or init otherwise. Browse mode reveals the search and
 * refresh buttons. Items are identified by "ch_guid", and the left refresh button calls update().
 */
package com.welvivan.app.channel;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welvivan.app.Config;
import com.welvivan.app.Util;
import com.welvivan.app.backup.BackupChannelData;
import com.welvivan.app.navi.ActMatrixNavigation;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActChannelSpecificMatrix extends ActMatrixNavigation {

	public static final String SPECIFIC_TYPE = "specificType";
	private BackupChannelData channelBackup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Building is skipped when restoring saved state whose "PAUSE" flag is true, so
		// channelBackup is only created here.
		if (savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) != true) {
			channelBackup = new BackupChannelData();

			Intent intent = getIntent();
			channelBackup.startMode = intent.getStringExtra("START_MODE");
			navigationBackup.channelType = intent.getStringExtra("channelType");

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("st_guid", Config.station.getString("st_guid"));

				if (!TextUtils.isEmpty(navigationBackup.channelType)) {
					// The category goes out only when the type is "specific_category", the tab
					// name is non-empty, and the start mode is not "SEARCH_CONTENT_LIST".
					if (navigationBackup.channelType.compareTo("specific_category") == 0 && !TextUtils.isEmpty(navigationBackup.strTabName)
							&& !Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
						params.put("category", URLEncoder.encode(navigationBackup.strTabName));
					}
				}
				
				params.put("ver", "5");
				
				if (Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
					params.put("keyword", intent.getStringExtra("keyword"));
					search_init("http://www.channelhub.example/json/channelList.php", params);
				} else {
	
					// With a banner, a missing bannertype is sent as "" and banneraction is then
					// omitted. When bannertype is present, a missing banneraction is sent as "".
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
	
	@Override
	protected String getItemGuid(JSONObject json) throws JSONException {
		return json.getString("ch_guid");
	}

	@Override
    public void onClick(View v) {
		try {
			// Left refresh reloads through update(); every other click is delegated, and thrown
			// exceptions are only logged.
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
