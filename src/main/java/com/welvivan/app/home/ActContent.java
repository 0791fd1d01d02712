/*
 * Serves as the base list screen for content items held in listItems, with two tap paths. A row
 * tap opens a per-type detail screen through onContentsClickAction. A thumbnail tap opens the
 * media itself through startVideo, startAudio, startPicture, startPdf or startAlbum. Both paths
 * first log the view to the server on a background thread. The Common network flags decide which
 * URL is used and whether live, picture, PDF and album content opens at all.
 * isStorageContentsList, set by subclasses, lets stored media play without a connection and is
 * forwarded to detail screens.
 */
package com.welvivan.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.content.ActAlbumThumbnail;
import com.welvivan.app.content.ActDetailAlbum;
import com.welvivan.app.content.ActDetailAudio;
import com.welvivan.app.content.ActDetailPDF;
import com.welvivan.app.content.ActDetailPicture;
import com.welvivan.app.content.ActDetailText;
import com.welvivan.app.content.ActDetailVideo;
import com.welvivan.app.content.ActPDFView;
import com.welvivan.app.content.ActPictureView;
import com.welvivan.app.media.ActAudioPlayer;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.media.ActVideoPlayer;
import com.welvivan.app.navi.ActListNavigation;
import com.welvivan.net.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActContent extends ActListNavigation implements AdapterView.OnItemClickListener {
	/**
	 * Created only on a fresh start; when the saved state carries PAUSE true, neither the adapter
	 * nor the item click listener is set here.
	 */
	private ContentListAdapter adapter = null;
	/**
	 * ActHome sets this in storage mode; it changes URL choice in startVideo and startAudio and is
	 * passed to detail screens.
	 */
	protected boolean isStorageContentsList = false;

	public ActContent() {
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState==null || !savedInstanceState.getBoolean("PAUSE", false)) {
            // The adapter reads the same listItems list the base class fills and reports through
            // handlerMessage.
            adapter = new ContentListAdapter(this, R.layout.content_list, listItems, handlerMessage);
            viewList.setAdapter(adapter);
            viewList.setOnItemClickListener(this);
        }
	}

	// 조회 기록을 서버에 전송
	private void contentCount(final JSONObject item) {
		// The request runs on its own thread so the network call stays off the UI thread. Its
		// result is ignored and JSON errors are only printed.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, String> coutView_params = new HashMap<String, String>();

					coutView_params.put("idx", Util.S2Linux(item.getString("ct_guid")));
					coutView_params.put("st_guid", Config.station.getString("st_guid"));
					coutView_params.put("action_from", "A");
					coutView_params.put("devide", "android");
					coutView_params.put("ver", Config.station.getString("ver"));
					
					HttpRequest.getString(m_context, "http://www.appserver.example/server/addActivityLog.php", HttpRequest.Method.GET,
							coutView_params, false, false);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();


	}

	private void onContentsClickAction(JSONObject item) {
		try {
			boolean live = false;

			Intent intent = null;

			Common.CT_TYPE type = Common.S2CT(item.getString("ct_type"));

			if (Common.CT_TYPE.CT_VIDEO == type || Common.CT_TYPE.CT_AUDIO == type) {
				JSONArray in_data = item.getJSONArray("data");
				// Only the first data entry's live flag decides between the live player and the
				// detail screen.
				JSONObject in_item = in_data.getJSONObject(0);

				if (in_item.getString("live").equals("true")) live = true;
				else live = false;

				if (live == true) {
					if (Common.CT_TYPE.CT_VIDEO == type)
						intent = new Intent(this, ActLiveVideoPlayer.class);
					else
						intent = new Intent(this, ActLiveAudioPlayer.class);
					// Both live players receive the HOME sender value from ActLiveAudioPlayer's
					// enum.
					intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.HOME.value());
					intent.putExtra("ct_guid", item.getString("ct_guid"));
				} else {
					if (Common.CT_TYPE.CT_VIDEO == type) intent = new Intent(this, ActDetailVideo.class);
					else intent = new Intent(this, ActDetailAudio.class);
				}
			} else if (Common.CT_TYPE.CT_PICTURE == type) {
				intent = new Intent(this, ActDetailPicture.class);
			} else if (Common.CT_TYPE.CT_TEXT == type) {
				intent = new Intent(this, ActDetailText.class);
			} else if (Common.CT_TYPE.CT_PDF == type) {
				intent = new Intent(this, ActDetailPDF.class);
			} else if (Common.CT_TYPE.CT_Album == type) {
				intent = new Intent(this, ActDetailAlbum.class);
			}

			// Detail screens get the whole item as a JSON string; live players get only ct_guid,
			// set above.
			if (live == false) {
				intent.putExtra("item", item.toString());
				intent.putExtra("STORAGE_CONTENT_LIST", isStorageContentsList);
			} else {
				// 네트워크 미연결 시 라이브 실행 불가
				if (Common.NETWORK_NOT_CONNECTED) {
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
			}

			intent.putExtra("parent_name", navigationBackup.title);
			intent.putExtra("tab_name", navigationBackup.strTabName);
			startActivityForResult(intent, 0);
			// Zero animation resources turn off the transition for the opened screen.
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			JSONObject item = listItems.get(position);
			// Logging runs on its own thread and does not wait for or affect the navigation that
			// follows.
			contentCount(item);
			onContentsClickAction(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startVideo(JSONObject item) {
		Intent intent = null;

		try {
			intent = new Intent(this, ActVideoPlayer.class);
			JSONArray array = item.getJSONArray("data");

			// Uses the first entry of type movie and stops there.
			for (int i = 0; i < array.length(); i++) {
				JSONObject item1 = array.getJSONObject(i);
				if (item1.getString("type").compareTo("movie") == 0) {
					// A non-live movie whose status maps to "S" through S2Linux returns silently,
					// with nothing started.
					if (item1.getString("live").compareTo("true") != 0 &&
							Util.S2Linux(item1.getString("status")).compareTo("S")==0) {
						return;
					}

					// Chooses the URL: Wi-Fi or WiMAX uses url, otherwise 3G uses url_3g,
					// otherwise only a storage list uses url, and any other case returns. For
					// example, offline in the storage list gives url.
					if (Common.NETWORK_WIFI==false &&
							Common.NETWORK_WIMAX==false) {
						if(Common.NETWORK_3G==true) {
							intent.putExtra("url", item1.getString("url_3g"));
						}
						else if (isStorageContentsList==true){
							intent.putExtra("url", item1.getString("url"));
						}
						else
							return;
					} else {
						intent.putExtra("url", item1.getString("url"));
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			// Any JSON error discards the intent, so nothing starts.
			intent = null;
		}

		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(0,0);
		}
	}

	private void startAudio(JSONObject item) {
		Intent intent = null;

		try {
			JSONArray array = item.getJSONArray("data");

			for (int i = 0; i < array.length(); i++) {
				JSONObject item1 = array.getJSONObject(i);
				if (item1.getString("type").compareTo("audio") == 0) {
					// Live audio uses the channel thumbnail and passes ct_guid; recorded audio
					// uses ct_thumbnail_middle and is skipped when its status maps to "S".
					if (item1.getString("live").compareTo("true") == 0) {
						intent = new Intent(this, ActLiveAudioPlayer.class);
						intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.HOME.value());
						intent.putExtra("ct_guid", item.getString("ct_guid"));
						intent.putExtra("thumbnail", item.getString("ch_thumbnail"));
					}
					else {
						if (Util.S2Linux(item1.getString("status")).compareTo("S")==0) {
							return;
						}
						intent = new Intent(this, ActAudioPlayer.class);
						intent.putExtra("thumbnail", item.getString("ct_thumbnail_middle"));
					}

					if (Common.NETWORK_WIFI==false &&
							Common.NETWORK_WIMAX==false) {
						if(Common.NETWORK_3G==true)
							intent.putExtra("url", item1.getString("url_3g"));
						else if (isStorageContentsList==true)
							intent.putExtra("url", item1.getString("url"));
						else return;
					} else {
						intent.putExtra("url", item1.getString("url"));
					}
					break;
				}
			}

			if (intent != null) {
				// The title is added only if an audio entry produced an intent.
				intent.putExtra("title", item.getString("ct_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			intent = null;
		}

		if (intent != null) {
			// Unlike video, audio is started for a result with request code 0.
			startActivityForResult(intent, 0);
			overridePendingTransition(0, 0);
		}
	}
	private void startPicture(JSONObject item) {
		// Picture, PDF and album do nothing at all when there is no network, with no message
		// shown.
		if (!Common.NETWORK_NOT_CONNECTED) {
			Intent intent = null;

			try {
				intent = new Intent(this, ActPictureView.class);
				JSONArray array = item.getJSONArray("data");

				for (int i = 0; i < array.length(); i++) {
					JSONObject item1 = array.getJSONObject(i);
					if (item1.getString("type").compareTo("picture") == 0) {
						intent.putExtra("picture_url", item1.getString("url"));
						break;
					}
				}
			} catch (Exception e) {
				intent = null;
			}

			if (intent != null) {
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	private void startPdf(JSONObject item) {
		if (!Common.NETWORK_NOT_CONNECTED) {
			Intent intent = null;

			try {
				intent = new Intent(this, ActPDFView.class);
				JSONArray array = item.getJSONArray("data");

				for (int i = 0; i < array.length(); i++) {
					JSONObject item1 = array.getJSONObject(i);
					if (item1.getString("type").compareTo("pdf") == 0) {
						intent.putExtra("pdf_url", item1.getString("url"));
						break;
					}
				}
			} catch (Exception e) {
				intent = null;
			}

			if (intent != null) {
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	private void startAlbum(JSONObject item) {	
		if (!Common.NETWORK_NOT_CONNECTED) {
			Intent intent = null;
			Bundle bundle = new Bundle();

			ArrayList <String> thumbnailAlbum_List = new ArrayList <String>();
			ArrayList <String> Album_List = new ArrayList <String>();			

			try {
				intent = new Intent(this, ActAlbumThumbnail.class);
				JSONArray array = item.getJSONArray("data");

				// Collects every picture entry, so thumbnailList[i] and albumList[i] come from the
				// same entry. With no picture entries the bundle stays empty.
				for (int i = 0; i < array.length(); i++) {
					JSONObject item1 = array.getJSONObject(i);
					if (item1.getString("type").compareTo("picture") == 0) {
						thumbnailAlbum_List.add(item1.getString("thumbnail"));
						bundle.putSerializable("thumbnailList", thumbnailAlbum_List);						
						Album_List.add(item1.getString("url"));
						bundle.putSerializable("albumList", Album_List);						
					}	
				}
				intent.putExtras(bundle);
			} catch (Exception e) {
				e.printStackTrace();
				intent = null;
			}

			if (intent != null) {
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onThumbnailClick(int position) {
		try {
			JSONObject item = listItems.get(position);
			contentCount(item);

			// Text has no direct viewer, so a thumbnail tap on text takes the same detail path as
			// a row tap.
			Common.CT_TYPE type = Common.S2CT(item.getString("ct_type"));

			if (Common.CT_TYPE.CT_VIDEO == type) {
				startVideo(item);
			} else if (Common.CT_TYPE.CT_AUDIO == type) {
				startAudio(item);
			} else if (Common.CT_TYPE.CT_PICTURE == type) {
				startPicture(item);
			} else if (Common.CT_TYPE.CT_TEXT == type) {
				onContentsClickAction(item);
			} else if (Common.CT_TYPE.CT_PDF == type) {
				startPdf(item);
			} else if (Common.CT_TYPE.CT_Album == type) {
				startAlbum(item);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getItemGuid(JSONObject json) throws JSONException {
		return json.getString("ct_guid");
	}

	@Override
	public void onClick(View v) {
		try {
			// action bar들의 click 이벤트 콜백 처리
			if (btnRefreshLeft == v) {
				update();
			}

			else if (btnEdit == v) {
				// The button tag alternates between edit and done, and the adapter's link view is
				// shown only while the tag is done.
				if (v.getTag().equals("edit")) {
					btnEdit.setBackgroundResource(R.drawable.btn_done_selector);
					btnEdit.setTag("done");
					adapter.changeLinkView(true);
				}

				else {
					btnEdit.setBackgroundResource(R.drawable.btn_edit_selector);
					btnEdit.setTag("edit");
					adapter.changeLinkView(false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the local handling for every click, so the base class still handles its own
		// bar buttons.
		super.onClick(v);
	}


}
