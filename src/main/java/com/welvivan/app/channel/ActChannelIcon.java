/*
 * Shows the station's channels in a matrix grid, loading the list when the screen is first built.
 * onCreate reads the start mode and channel type from the intent, then builds request parameters:
 * the station id, an optional encoded category, version "5", and either a search keyword or
 * optional banner values. It then calls search_init or init, and in browse mode shows the search
 * and refresh buttons. Items are keyed by "ch_guid", and the left refresh button triggers
 * update().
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

public class ActChannelIcon extends ActMatrixNavigation {

	private BackupChannelData channelBackup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loading happens only without saved state or when its "PAUSE" flag is not true, so
		// channelBackup stays unset otherwise.
		if (savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) != true) {
			channelBackup = new BackupChannelData();
			
			Intent intent = getIntent();
			channelBackup.startMode = intent.getStringExtra("START_MODE");
			navigationBackup.channelType = intent.getStringExtra("channelType");
			
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("st_guid", Config.station.getString("st_guid"));
				if (!TextUtils.isEmpty(navigationBackup.channelType)) {
					// A category is added only for the "specific_category" type with a non-empty
					// tab name and outside search mode.
					if (navigationBackup.channelType.compareTo("specific_category") == 0 && !TextUtils.isEmpty(navigationBackup.strTabName) && !Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
						params.put("category", URLEncoder.encode(navigationBackup.strTabName));
					}
				}
				
				params.put("ver", "5");
				
				// Search mode sends the intent's "keyword" and leaves the extra buttons hidden.
				// Any other mode uses init, where banner, then bannertype, then banneraction are
				// each sent only if the previous one is present, and a missing inner one becomes
				// "".
				if (Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")) {
					params.put("keyword", intent.getStringExtra("keyword"));
					search_init("http://www.channelhub.example/json/channelList.php", params);
				} else {
	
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
			// The refresh button reloads via update(); other views fall through to the base class,
			// and errors are logged.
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
