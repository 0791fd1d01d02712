/*
 * Builds the home content list by turning intent extras into request parameters and then picking
 * one of three loads. A search mode uses search_init. A storage mode uses storage_init and
 * switches on the edit UI. Every other case uses init, with banner parameters and refresh and
 * search buttons. Deleting a stored item runs on a background thread and reports progress back
 * through handlerMessage messages.
 */
package com.welvivan.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.db.DownloadDBConnector;

import java.util.HashMap;

import org.json.JSONException;

/**
 * class name : ActHome initialize : home tab에서의 activity 최초 생성과 관련된
 * 작업 process : json parsing 후의 list 생성 작업 담당
 **/
public class ActHome extends ActContent {
	public static HashMap<String, String> cachedChGuid = new HashMap<String, String>();
	
	/**
	 * These keys name the intent extras read in onCreate; several are also sent as request
	 * parameter names.
	 */
	public static final String CH_GUID = "ch_guid";
	public static final String CH_NAME = "ch_name";
	public static final String CH_TYPE = "ch_type";
	public static final String CH_THUMBNAIL = "ch_thumbnail";
	public static final String ST_GUID = "st_guid";
	public static final String ST_NAME = "st_name";
	public static final String POSSIBLE_UPLOAD = "possible_upload";
	public static final String HOME_TYPE = "home_type";

	public ActHome() {
		// Set in the constructor so url is ready before onCreate passes it to init or search_init.
		url = "http://www.appserver.example/json/content.php";
	}

	@Override
	protected void onDeleteStorageList(final int position) {
		// Sends WAIT 1 to show progress, deletes the DB record, removes the row, then sends
		// LIST_CHANGE and WAIT 0. The guid is read before removeListItem, while position still
		// points at the right item.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
				String ct_guid = null;
				
				try {
                    ct_guid = getItemGuid(listItems.get(position));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				DownloadDBConnector.deleteContentsInfo(m_context, ct_guid);
				removeListItem(position);

				handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
			}
		});

		thread.start();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState==null || !savedInstanceState.getBoolean("PAUSE", false)) {
            try {
                Intent intent = this.getIntent();
                String startMode = intent.getStringExtra("START_MODE");
                String homeType = intent.getStringExtra(HOME_TYPE);

                HashMap <String, String> params = new HashMap <String, String>();

                // Always sent as 4, whatever the extras contain.
                params.put("ver", "4");

                // Each filter is added only when its extra is present, so absent extras send no
                // key rather than an empty value.
                if (intent.getStringExtra(ST_GUID) != null)
                    params.put("st_guid", intent.getStringExtra(ST_GUID));
                if (intent.getStringExtra(CH_TYPE) != null)
                    params.put("ch_type", intent.getStringExtra(CH_TYPE));
                if (intent.getStringExtra(CH_GUID) != null)
                    params.put("ch_guid", intent.getStringExtra(CH_GUID));
                if (homeType != null) {
                    params.put("home_type", intent.getStringExtra(HOME_TYPE));

                    // The more_bg background is used only for the timeLine home type when the back
                    // button is already visible.
                    if (Util.TrimOrEmpty(homeType).equals("timeLine")) {
                        if (btnBack.getVisibility() == View.VISIBLE)
                            img_background.setImageResource(R.drawable.more_bg);
                    }
                }

                // The mode is compared through TrimOrEmpty rather than by calling equals on
                // startMode, which is null when START_MODE is absent.
                if (Util.TrimOrEmpty(startMode).equals("SEARCH_CONTENT_LIST")) {
                    params.put("keyword", intent.getStringExtra("keyword"));
                    search_init(url, params);
                } else if (Util.TrimOrEmpty(startMode).equals("STORAGE_CONTENT_LIST")) {
                    // Storage mode lets thumbnail playback fall back to url without a connection,
                    // and it shows the back and edit buttons.
                    isStorageContentsList = true;
                    storage_init(params);
                    btnBack.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                } else {
                    // Banner values nest: bannertype is read only with banner, and banneraction
                    // only with bannertype. A missing inner value is sent as empty, so banner
                    // alone sends bannertype="" and no banneraction.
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

                    // The refresh button shows only when the screen was not opened from another
                    // list, that is, when there is no parent_name.
                    if (intent.getStringExtra("parent_name") == null)
                        btnRefreshLeft.setVisibility(View.VISIBLE);

                    btnSearchRight.setVisibility(View.VISIBLE);
                    init(url, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
}
