/*
 * Builds the live content list on ActContent's row and thumbnail handling, loading from its own
 * endpoint set in the constructor. onCreate turns st_guid and the nested banner extras into
 * request parameters and then chooses the load. No START_MODE means a normal init, while a search
 * mode also sends the keyword. It has no storage mode and no version parameter.
 */
package com.welvivan.app.home;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ActLive extends ActContent {
	public static final String ST_GUID = "st_guid";

	public ActLive() {
		url = "http://www.appserver.example/json/liveContent.php";
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState==null || !savedInstanceState.getBoolean("PAUSE", false)) {
            try {
                Intent intent = this.getIntent();

                HashMap <String, String> params = new HashMap <String, String>();

                if (intent.getStringExtra(ST_GUID) != null)
                    params.put("st_guid", intent.getStringExtra(ST_GUID));

                // Same nesting as in ActHome: a missing bannertype or banneraction is sent as an
                // empty string only when its parent value is present.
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

                // Any START_MODE other than SEARCH_CONTENT_LIST loads nothing.
                if (intent.getStringExtra("START_MODE") == null) {
                    init(url, params);
                } else {
                    // START_MODE was checked for null above, so compareTo is called on a value.
                    if (intent.getStringExtra("START_MODE").compareTo("SEARCH_CONTENT_LIST") == 0) {
                        params.put("keyword", intent.getStringExtra("keyword"));
                        search_init(url, params);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
}
