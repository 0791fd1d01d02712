/*
 * Lists friend entries loaded as JSON, on top of ActListNavigation, which supplies the list view,
 * buttons, listItems and the init, search_init and update loaders. onCreate builds the adapter,
 * wires its send button to open TransparencySend with the item's thumbnail, id and name, then
 * picks a normal load or a keyword search from the launching intent. getItemGuid tells the base
 * class which field identifies an item.
 */
package com.welvivan.app.friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.navi.ActListNavigation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActFriend extends ActListNavigation {

	/**
	 * Set only in onCreate, and skipped when restoring a paused state; never cleared here, so
	 * instanceOf may return null or an older instance.
	 */
	private static ActFriend actFriend = null;
	public static ActFriend instanceOf() {
		return actFriend;
	}

	protected FriendListAdapter adapter = null;

	public ActFriend() {
		super();
		// Set in the constructor, so it is ready before onCreate passes it to init or search_init.
		url = "http://www.sample-app.example/json/friendList.php";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if( savedInstanceState!=null ) {
			Log.d("test", "ActDetailAlbum is not null savedInstanceState");
			// A restore with PAUSE true returns before the adapter, listeners and loading are set
			// up.
			boolean paused = savedInstanceState.getBoolean("PAUSE", false);
			if (paused) return;
		}
		
		actFriend = this;

		try {
			adapter = new FriendListAdapter(this, R.layout.friend_listitem, listItems, handlerMessage); 

			adapter.setSendButtonDelegate(new FriendListAdapter.SendButtonClickDelegate() {

				@Override
				public void sendButtonClick(JSONObject jsonObject) {
					Intent intent = new Intent(m_context, TransparencySend.class);
					try {
						// If a field is missing, the extras after it are skipped, but the activity
						// still starts.
						intent.putExtra("thumb", jsonObject.getString("st_thumbnail"));
						intent.putExtra("id", jsonObject.getString("st_guid"));
						intent.putExtra("name", jsonObject.getString("st_name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}

			});


			viewList.setAdapter(adapter);			

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("st_guid", Config.station.getString("st_guid"));
			params.put("ver", "0");
			
		Intent intent = getIntent();

		// bannertype is sent only with a banner, and banneraction only with a bannertype; a
		// missing inner value is sent as an empty string.
		if (intent.getStringExtra("banner") != null) {
			params.put("banner",intent.getStringExtra("banner"));

			if (intent.getStringExtra("bannertype") != null) {
				params.put("bannertype",intent.getStringExtra("bannertype"));

				if (intent.getStringExtra("banneraction") != null) {
					params.put("banneraction",
							intent.getStringExtra("banneraction"));
				} else {
					params.put("banneraction", "");
				}
			} else {
				params.put("bannertype", "");
			}
		} 
		// Without START_MODE, the normal list loads; with it, only SEARCH_CONTENT_LIST loads
		// anything, adding the keyword and limit "all", and other modes leave the list empty.
		if (intent.getStringExtra("START_MODE") == null) {
			if (intent.getStringExtra("parent_name") == null)
				btnRefreshLeft.setVisibility(View.VISIBLE);
			btnSearchRight.setVisibility(View.VISIBLE);
			init(url, params);

			if (btnBack.getVisibility() == View.VISIBLE)
				img_background.setImageResource(R.drawable.more_bg);
		} else {
			if (intent.getStringExtra("START_MODE").compareTo(
					"SEARCH_CONTENT_LIST") == 0) {
				params.put("keyword", intent.getStringExtra("keyword"));
				params.put("limit", "all");
				search_init(url, params);
			}
		}
		} catch (JSONException e) {
			Log.d(getClass().getName(), e.toString());
		} catch(Exception e) {
			Log.d(getClass().getName(), e.toString());
		}
	}

	@Override
	protected String getItemGuid(JSONObject json) throws JSONException {
		return json.getString("st_guid");
	}


	@Override
	public void onClick(View v) {
		try {
			if (btnRefreshLeft == v) {
				update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onClick(v);
	}

}
