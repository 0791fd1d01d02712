/*
 * Fills a ListView with JSON items that come from a server or, in storage mode, from the local
 * download database, and pages through them. init stores the url and params and starts a
 * ListAsyncTask in cache mode, whose onPostExecute may chain an update-mode task; more() appends
 * later pages on a plain thread, and update() reloads page one. Background work never edits
 * listItems or mapItems directly: it posts runnables and messages to handlerMessage, so list
 * edits, adapter refreshes and the wait dialog all happen on the UI thread in posting order. Each
 * loader writes page and device keys into the one shared params map, and subclasses supply
 * getItemGuid, which keys items so that repeats are dropped.
 */
package com.welvivan.app.navi;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivan.app.ActMain;
import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.adapter.ListAdapter;
import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.friend.TransparencySend;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActLive;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.control.WebImage;
import com.welvivan.db.DownloadDBConnector;
import com.welvivan.net.HttpRequest;
import com.welvivan.tab.TabItemInfo;
import com.welvivan.tab.TabItemView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActListNavigation extends ActTabNavigation implements IListView, View.OnClickListener {

	// Message define
	public static final int LIST_CHANGE = 2;
	/**
	 * MORE runs more() on the UI thread, and CLICK hands the row position in arg1 to
	 * onThumbnailClick.
	 */
	public static final int MORE = 3;
	public static final int CLICK = 4;
	/**
	 * Unlike its neighbours this code is an instance constant; messages with it carry the info map
	 * built by AutoRunLive in obj.
	 */
	public final int AUTO_LIVE_RUN = 5;
	/**
	 * Carries the row position in arg1 to onDeleteStorageList.
	 */
	public static final int DELETE_LOCAL_CONTENTS = 6;
	
	// paging
	private static final int PAGE_PER_COUNT = 10;
	/**
	 * more() compares currentPage with totalPage; update() resets currentPage to 1, and totalPage
	 * is reread from the "totalPage" field of every successful response.
	 */
	protected int currentPage = 1;
	protected int totalPage = 1;
	/**
	 * Set false before more() starts its thread and set back to true once the request finishes,
	 * whether it succeeded or not.
	 */
	private boolean isMoreFinish = true;		// one more() load at a time

	/**
	 * Intent extra key; onNewIntent stores SEARCH_CONTENT_LIST under it.
	 */
	public static final String START_MAIN_ACTIVITY_MODE = "START_MODE";

	/**
	 * The mode strings passed to ListAsyncTask.execute; each picks a different
	 * HttpRequest.getString flag pair, or a read of the download database for storage mode.
	 */
	public final String CACHE_CONTENT_LIST = "CACHE_CONTENT_LIST";
	public final String UPDATE_CONTENT_LIST = "UPDATE_CONTENT_LIST";
	public static final String SEARCH_CONTENT_LIST = "SEARCH_CONTENT_LIST";
	public static final String STORAGE_CONTENT_LIST = "STORAGE_CONTENT_LIST";
	

	// list
	protected ListView viewList = null;
	/**
	 * Set by init and search_init, and compared with the content endpoint to decide whether os_ver
	 * is sent and whether the channel header logic runs.
	 */
	protected String url = null;
	protected Map<String, String> params = null;
	/**
	 * listItems holds rows in display order for the adapter; mapItems maps each item's guid to it
	 * so that addListItem can skip guids it already holds.
	 */
	protected ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();
	protected HashMap<String, JSONObject> mapItems = new HashMap<String, JSONObject>();

	
	/**
	 * Supplies the key used by mapItems; if it throws for an item, the add, replace or remove of
	 * that item is abandoned.
	 */
	protected abstract String getItemGuid(JSONObject json) throws JSONException; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// A state saved with PAUSE set makes onCreate return before the handler is built and the
		// list is inflated.
		if (savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false))
			return;
		
		// Every case runs on the UI thread; an exception in any case is printed and dropped, so
		// the handler keeps serving later messages.
		handlerMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case WAIT: {
							// arg1 of 1 shows the transparent wait dialog, and any other value
							// hides it.
							if (1 == msg.arg1)
								Common.showTransparentDialog(m_context, true);
							else
								Common.showTransparentDialog(m_context, false);
							break;
						}
						case ActListNavigation.LIST_CHANGE: {
							// arg1 of 1 passes true to DataSetChanged. Replacements and failures
							// send that form; appends from more(), and cache or search loads, send
							// the bare form, where arg1 is 0.
							if (1 == msg.arg1)
								((ListAdapter) viewList.getAdapter()).DataSetChanged(true);
							else
								((ListAdapter) viewList.getAdapter()).DataSetChanged(false);
							break;
						}
						case ActListNavigation.MORE:
							more();
							break;
						case ActListNavigation.CLICK: {
							onThumbnailClick(msg.arg1);
							break;
						}
					    case AUTO_LIVE_RUN: {
					    	playAutoLiveRun((HashMap<String, String>) msg.obj);
					    	break;
					    }
						case ActListNavigation.DELETE_LOCAL_CONTENTS:
							onDeleteStorageList(msg.arg1);
							break;
						// INIT_LIST starts the cache-mode load, the same step init takes when
						// initBanner returns false.
						case INIT_LIST:
							initThread();
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		try {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The list is inflated into layoutContent; setBackgroundResource replaces the white
			// colour set just before it with the rounded_corner drawable.
			inflater.inflate(R.layout.channel_layout, layoutContent);
			viewList = (ListView) layoutContent.findViewById(R.id.layout_contentList);
			viewList.setCacheColorHint(0);
			viewList.setBackgroundColor(Color.WHITE);
			viewList.setBackgroundResource(R.drawable.rounded_corner);
			
			// Only an exact ActHome instance, not a subclass, fills the channel header from the
			// launching intent's extras; if the home_type extra is absent, equals throws and the
			// catch below ends the setup.
			if(this.getClass().equals(ActHome.class)){
				final Intent getIntent = getIntent();
				String home_type = getIntent.getStringExtra("home_type");
				if(home_type.equals("homeOfChannel")){
				    layoutContent.findViewById(R.id.layout_channelItem).setVisibility(View.VISIBLE);
				    WebImage thumbnail = (WebImage) layoutContent.findViewById(R.id.imgChThumb);
					thumbnail.load(getIntent.getStringExtra("ch_thumbnail"), true);
					TextView title = (TextView) layoutContent.findViewById(R.id.textTitle);
					title.setText(getIntent.getStringExtra("ch_name"));
					TextView station = (TextView) layoutContent.findViewById(R.id.textStation);
					station.setText(getIntent.getStringExtra("st_name"));
					ImageView btnSend = (ImageView) layoutContent.findViewById(R.id.btn_send);
					// The send button gets a listener only when possible_upload is exactly "true";
					// a null or any other value hides it. The listener opens TransparencySend with
					// the channel's thumbnail, guid and name and the ChannelPost flag.
					String s = getIntent.getStringExtra("possible_upload");
					if(s!=null){
					   if(s.equals("true")){
						btnSend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(m_context, TransparencySend.class);
								intent.putExtra("thumb", getIntent.getStringExtra("ch_thumbnail"));
								intent.putExtra("id", getIntent.getStringExtra("ch_guid"));
								intent.putExtra("name", getIntent.getStringExtra("ch_name"));
								intent.putExtra("ChannelPost", true);
								startActivityForResult(intent, 0);
							}
					    });
					   }
					   else
						btnSend.setVisibility(View.GONE);
					}else
						btnSend.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			// views missing from this layout are ignored
		}
	}

	/**
	 * Hooks for subclasses; the default versions ignore the CLICK and DELETE_LOCAL_CONTENTS
	 * messages.
	 */
	protected void onThumbnailClick(int position) {
	}
	
	protected void onDeleteStorageList(int position) {
	}
	
	// The loaders call these on their own threads. The lists back the ListView's adapter, so they
	// change on the UI thread, in the order asked and before the LIST_CHANGE that follows.
	private void clearList() {
		handlerMessage.post(new Runnable() {
			public void run() {
				mapItems.clear();
				listItems.clear();
			}
		});
	}

	/**
	 * Both steps post to the same handler, so the clear runs before the refill and the adapter
	 * never sees old and new items mixed. An element that fails is printed and skipped while the
	 * rest still load; with repeated guids, listItems keeps every copy and mapItems keeps the last
	 * one.
	 */
	private void replaceListItem(final JSONArray jsonArray) {

		clearList();

		handlerMessage.post(new Runnable() {
			public void run() {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						listItems.add(jsonArray.getJSONObject(i));
						mapItems.put(getItemGuid(jsonArray.getJSONObject(i)), jsonArray.getJSONObject(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the caller's thread rather than through the handler. The map entry goes first,
	 * because its key is computed from the item still in the list; if getItemGuid throws, neither
	 * collection changes.
	 */
	protected void removeListItem(int position) {
		try {
			mapItems.remove(getItemGuid(listItems.get(position)));
			listItems.remove(position);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The guid check runs inside the posted runnable, so it sees every add posted before it. For
	 * example, an item from page 2 whose guid already arrived on page 1 is dropped.
	 */
	private void addListItem(final JSONObject json) {
		handlerMessage.post(new Runnable() {
			public void run() {
				try {
					if (mapItems.get(getItemGuid(json)) == null) {
						listItems.add(json);
						mapItems.put(getItemGuid(json), json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void startAutoRun() {
		
			new Thread(AutoRunLive).start();
	}
	
	/**
	 * Asks the live endpoint for a single item (page 1, one per page) in auto_run mode for the
	 * current station, using a local params map rather than the field. Only when that item's
	 * ct_type is audio does it pack its url, thumbnail, name and channel guid into a map and send
	 * AUTO_LIVE_RUN. An empty items array makes get(0) throw, which is caught, so nothing plays.
	 */
	private Runnable AutoRunLive = new Runnable() {
		public void run() {	
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				String response = null;
				String url = "http://www.appserver.example/json/liveContent.php";
				params.put("st_guid", Config.station.getString("st_guid"));
				params.put("mode", "auto_run");
				params.put("page", "1");
				params.put("cpp", "1");
				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());
				params.put("ver", "1");
				response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false);
				JSONObject json = new JSONObject(response);
				JSONArray arrayItems = (JSONArray) json.get("items");
				JSONObject jsonItem = (JSONObject) arrayItems.get(0);
				if (jsonItem.getString("ct_type").equals("audio")) {
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("url", jsonItem.getString("ct_url"));
					info.put("thumbnail", jsonItem.getString("ch_thumbnail"));
					info.put("ct_name", jsonItem.getString("ct_name"));
					info.put("ch_guid", jsonItem.getString("ch_guid"));

					handlerMessage.sendMessage(Message.obtain(handlerMessage, AUTO_LIVE_RUN, info));
				}
			}  catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	private void playAutoLiveRun(HashMap<String, String> info) {
		// The shared audio info is reset before the new values are set, and both steps come before
		// the player is started.
		ServerAudioInfo.getInstance().resetAudioInfo();
		ServerAudioInfo.getInstance().setAudioInfo(info.get("url"), info.get("thumbnail"), info.get("ct_name"), info.get("ch_guid"), true);
		ActLiveAudioPlayer.playLive(m_context, null);	
	}
	
	@Override
	public boolean getTabRefresh(int whichTab) {
		// Maps tab indexes 0 to 3 to ActMain's static flags; any other index reads as false.
		switch (whichTab) {
			case 0:
				return ActMain.tab1_refresh;
			case 1:
				return ActMain.tab2_refresh;
			case 2:
				return ActMain.tab3_refresh;
			case 3:
				return ActMain.tab4_refresh;
		}
		return false;
	}

	@Override
	public void setTabRefresh(int whichTab) {
		switch (whichTab) {
			case 0:
				// Auto-run starts only when tab 0's flag goes from false to true, so repeated
				// update loads on that tab start it once until the flag is cleared elsewhere.
				if(!ActMain.tab1_refresh)
					startAutoRun();
				ActMain.tab1_refresh = true;
				break;
			case 1:
				ActMain.tab2_refresh = true;
				break;
			case 2:
				ActMain.tab3_refresh = true;
				break;
			case 3:
				ActMain.tab4_refresh = true;
				break;
		}
	}

	public enum LIST_TYPE {
		INIT, MORE, UPDATE, SEARCH
	}

	/**
	 * The old params map is cleared and dropped, then network_type is written into the caller's
	 * map: "wifi" for WiFi or WiMAX, "3g" for 3G, and no key otherwise. After that, mode=search is
	 * added and a search-mode load starts.
	 */
	public void search_init(String url, Map<String, String> params) {
		
		this.url = url;
		if (this.params != null) {
			this.params.clear();
			this.params = null;
		}
		
		if (Common.NETWORK_WIFI || Common.NETWORK_WIMAX) {
			params.put("network_type", "wifi");
    	} else if (Common.NETWORK_3G) {
    		params.put("network_type", "3g");
    	}
		
		this.params = params;
		this.params.put("mode", "search");

		new ListAsyncTask().execute(SEARCH_CONTENT_LIST);
		
	}
	
	/**
	 * Leaves url unchanged; storage mode reads only the download database, so url and params are
	 * not used for a request.
	 */
	public void storage_init(Map<String,String> params) {
		if(this.params !=null){
			this.params.clear();
			this.params = null;
		}
		
		this.params = params;
		new ListAsyncTask().execute(STORAGE_CONTENT_LIST);
	}
	
	/**
	 * When initBanner returns true the load is not started here, and the INIT_LIST message is the
	 * other path to initThread. The method returns true in both cases.
	 */
	@Override
	public boolean init(String url, Map<String, String> params) {

		this.url = url;
		if (this.params != null) {
			this.params.clear();
			this.params = null;
		}
		
		this.params = params;
		
		if (!initBanner(this.params)) {
			initThread();
		}
		
		return true;
	}

	private void initThread() {
		new ListAsyncTask().execute(CACHE_CONTENT_LIST);
	}

	@Override
	public void update() {
		
		// The dialog is shown and the list scrolled to the top on the calling thread before the
		// request thread starts.
		if(handlerMessage != null)
			handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
		
		viewList.setSelection(0);
		
		new Thread(new Runnable() {
			public void run() {
				String response = null;

				params.put("page", "1");
				params.put("cpp", Integer.toString(PAGE_PER_COUNT));
				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());
				
				// os_ver is sent only to the content endpoint; the listed model strings send "11",
				// and every other device sends Build.VERSION.SDK.
				if (url.equals("http://www.appserver.example/json/content.php")) {
					if ((Build.MODEL.toUpperCase().equals("SHW-M250L")) 
							|| (Build.MODEL.toUpperCase().equals("SHW-M250K"))
							|| (Build.MODEL.toUpperCase().equals("SHV-E110S"))
							|| (Build.MODEL.toUpperCase().equals("SHV-E120K"))
							|| (Build.MODEL.toUpperCase().equals("SHV-E120L"))
							|| (Build.MODEL.toUpperCase().equals("SHV-E120S"))
						    || (Build.MODEL.toUpperCase().equals("SHW-M250S"))) {
						params.put("os_ver", "11");
					} else {
						params.put("os_ver", Build.VERSION.SDK);
					}		
				}
				
				response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, true);
				
				try {
					// On success currentPage returns to 1, totalPage comes from the response, and
					// the list is replaced. A missing or unparsable response instead clears the
					// list and shows the empty text.
					JSONObject json = new JSONObject(response);
					totalPage = Integer.parseInt(json.getString("totalPage"));
					currentPage = 1;
					JSONArray jsonItem = (JSONArray) json.get("items");
					replaceListItem(jsonItem);
				} catch (Exception e) {
					clearList();
					
					// This post and the LIST_CHANGE that follows share one handler queue, so the
					// empty text changes before the adapter refreshes. LIST_CHANGE goes before
					// WAIT 0, which keeps the dialog up until the list is redrawn.
					handlerMessage.post(new Runnable() {
						public void run() {
							((TextView) layoutContent.findViewById(R.id.empty_textView)).setVisibility(View.VISIBLE);
						}
					});
										
					if (handlerMessage != null) {
						handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
					}
					return;
				}
				
				handlerMessage.post(new Runnable() {
					public void run() {
						((TextView) layoutContent.findViewById(R.id.empty_textView)).setVisibility(View.GONE);
					}
				});
		
				if (handlerMessage != null) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
				}
			}
		}).start();
	}

	@Override
	public boolean more()
	{		
		// Example: with totalPage 3 and currentPage 1, this requests page 2. At currentPage 3 it
		// does nothing, nor while an earlier call's load still runs.
		if (currentPage < totalPage && isMoreFinish) {
			
			if(handlerMessage != null)
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
			
			// The page counter rises on the calling thread before the worker starts, and the
			// worker reads it when it builds the request.
			currentPage++;
			isMoreFinish = false;
			
			new Thread(new Runnable() {
				public void run() {
					try {
						String response = null;
						params.put("page", Integer.toString(currentPage));
						params.put("cpp", Integer.toString(PAGE_PER_COUNT));
						params.put("device", "android");
						params.put("app_type", Config.getAppTypeName());
						
						response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false);

						JSONObject json = new JSONObject(response);
						totalPage = Integer.parseInt(json.getString("totalPage"));
						// Items are appended through addListItem, so any guid already shown is
						// skipped; totalPage is reread because the server's count may change
						// between pages.
						JSONArray jsonItem = (JSONArray) json.get("items");

						for (int i = 0; i < jsonItem.length(); i++) {
							addListItem((JSONObject) jsonItem.get(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the catch, so a failed request still lets the next more() call go
					// ahead.
					isMoreFinish = true;
					
					if (handlerMessage != null) {
						handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE));
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
					}
				}
			}).start();
		}
		return true;
	}

	/**
	 * The single execute argument selects the mode; methodOfContentList keeps it for
	 * onPostExecute, and isEmpty decides whether onPostExecute shows the empty text.
	 */
	public class ListAsyncTask extends AsyncTask<String, Void, Void> {
		
		private String methodOfContentList = null;
		private boolean isEmpty = false;
		
		@Override
		protected Void doInBackground(String... param) {
			try {
				
				methodOfContentList = param[0];

				if(handlerMessage != null)
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
				
				String response = null;
				boolean changeDataSet = false;
				
				// Every mode except storage writes the paging and device keys into the shared
				// params and requests page 1, ten items per page.
				if (!methodOfContentList.equals(STORAGE_CONTENT_LIST)) {
					params.put("page", "1");
					params.put("cpp", Integer.toString(PAGE_PER_COUNT));
					params.put("device", "android");
					params.put("app_type", Config.getAppTypeName());
					
					if (url.equals("http://www.appserver.example/json/content.php")) {
						if ((Build.MODEL.toUpperCase().equals("SHW-M250L")) 
								|| (Build.MODEL.toUpperCase().equals("SHW-M250K"))
								|| (Build.MODEL.toUpperCase().equals("SHV-E110S"))
								|| (Build.MODEL.toUpperCase().equals("SHV-E120K"))
								|| (Build.MODEL.toUpperCase().equals("SHV-E120L"))
								|| (Build.MODEL.toUpperCase().equals("SHV-E120S"))
								|| (Build.MODEL.toUpperCase().equals("SHW-M250S"))) {
							params.put("os_ver", "11");
						} else {
							params.put("os_ver", Build.VERSION.SDK);
						}
						
					}
					
					try {
						// Cache, update and search modes each call getString with a different pair
						// of boolean flags; for any other mode string, response stays null and the
						// parse below fails.
						if (methodOfContentList.compareTo(CACHE_CONTENT_LIST) == 0) {
							response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, true, true);	
						} else if (methodOfContentList.compareTo(UPDATE_CONTENT_LIST) == 0) {
							response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, true);	
						} else if (methodOfContentList.compareTo(SEARCH_CONTENT_LIST) == 0) {
							response = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false);	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
					JSONObject json = null;
					
					try {
						json = new JSONObject(response);
						totalPage = Integer.parseInt(json.getString("totalPage"));
					} catch (Exception e) {
						// A null or unparsable response clears the list, marks it empty and ends
						// the dialog; onPostExecute still runs afterwards.
						clearList();
						isEmpty = true;
						handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.LIST_CHANGE, 1, 0));
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
						return null;
					}
					 
					JSONArray jsonItem = (JSONArray) json.get("items");
					
					// Cache and search loads append items with guid checks and end with a bare
					// LIST_CHANGE; an update load replaces the whole list and sends arg1 1.
					if (!methodOfContentList.equals(UPDATE_CONTENT_LIST)) {
						for (int i = 0; i < jsonItem.length(); i++) {
							addListItem((JSONObject) jsonItem.get(i));
						}
					} else {
						replaceListItem(jsonItem);
						changeDataSet = true;
					}

				} else {
					// Storage mode reads every primary key stored in the download database, loads
					// each stored JSON record and appends it; a null key list marks the view
					// empty.
					ArrayList<String> list_ctGuid =  DownloadDBConnector.getAllContentsPrimaryKey(m_context);
		        	JSONArray jsonItem = null;
		        	if(list_ctGuid!=null){
		        		if(list_ctGuid.size()>0) {
		        			changeDataSet = true;
		        			jsonItem = new JSONArray();	
		        		}	
		        		for(int i=0;i<list_ctGuid.size();i++){
		        			InputStream in = DownloadDBConnector.getContentsInfo(m_context, list_ctGuid.get(i));
		        			String itemObject = HttpRequest.s2s(in);
		        			JSONObject itemJson = new JSONObject(itemObject);
		        			jsonItem.put(itemJson);
		        		}
		        		
		        		for (int i = 0; i < jsonItem.length(); i++) 
		        			addListItem((JSONObject) jsonItem.get(i));
		        	}else{
		        		isEmpty = true;
		        	}
				}
				
				if (handlerMessage != null) {
					if(changeDataSet)
						handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.LIST_CHANGE, 1, 0));
					else
						handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.LIST_CHANGE));
				}
			} catch (Exception e) {
				// Any other failure still refreshes the adapter and hides the dialog, so the UI is
				// not left waiting.
				if (handlerMessage != null) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.LIST_CHANGE, 1, 0));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
				}
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread. Whenever it starts a chained update task it returns without
		 * hiding the dialog, and that task's own onPostExecute hides it later. For example, the
		 * first cache load on tab 0 sees the tab flag false, chains an update, and that update
		 * sets the flag and starts auto-run.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			
			if(isEmpty)
				((TextView) layoutContent.findViewById(R.id.empty_textView)).setVisibility(View.VISIBLE);
			else
				((TextView) layoutContent.findViewById(R.id.empty_textView)).setVisibility(View.GONE);
			
			if (url.equals("http://www.appserver.example/json/content.php")) {
				String home_type = null;
				home_type = params.get("home_type");
		        
				// For a channel home's cache load, header fields that are still blank are filled
				// from the first item; an empty list throws, and the catch hides the header.
				if(home_type != null && home_type.equals("homeOfChannel") && methodOfContentList.equals(CACHE_CONTENT_LIST)){
					layoutContent.findViewById(R.id.layout_channelItem).setVisibility(View.VISIBLE);
					try{
						TextView stationView = ((TextView) layoutContent.findViewById(R.id.textStation));
						String stationString = stationView.getText().toString();
						if(Util.TrimOrEmpty(stationString).equals("")){
							((TextView) layoutContent.findViewById(R.id.textTitle)).setText(listItems.get(0).getString("ch_name"));
							stationView.setText(listItems.get(0).getString("st_name"));
							WebImage thumbnail = (WebImage) layoutContent.findViewById(R.id.imgChThumb);
							thumbnail.load(listItems.get(0).getString("ch_thumbnail"), true);
						}
					}catch(Exception e){
						layoutContent.findViewById(R.id.layout_channelItem).setVisibility(View.GONE);
					}
					// cachedChGuid records each channel guid the first time it is seen here, so
					// only that first cache load chains an update; later ones just hide the
					// dialog.
					if(ActHome.cachedChGuid.get(params.get("ch_guid"))!=null){
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
						return;
					}
					ActHome.cachedChGuid.put(params.get("ch_guid"),"cached");
					if (!Common.NETWORK_NOT_CONNECTED) {
						new ListAsyncTask().execute(UPDATE_CONTENT_LIST);
						return;
					}
				}
			}
			
			if (methodOfContentList.compareTo(CACHE_CONTENT_LIST) == 0) {
				// A cache load is followed by an update load only while the tab's refresh flag is
				// false and a network is connected; a completed update load sets that flag.
				if (!getTabRefresh(navigationBackup.tabIndex)
						&& !Common.NETWORK_NOT_CONNECTED) {
					new ListAsyncTask().execute(UPDATE_CONTENT_LIST);
					return;
				}
			} else if (methodOfContentList.compareTo(UPDATE_CONTENT_LIST) == 0) {
				setTabRefresh(navigationBackup.tabIndex);
			}
			
			handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	@Override
	public void onTabClick(Context context, TabItemView v, TabItemInfo info) {
		
		// Tapping the tab that is already current is ignored.
		if (info.name.compareTo(navigationBackup.strTabName) != 0) {
			super.onTabClick(context, v, info);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (btnSearchRight == v) {
				onSearchRequested();
			} else {
				super.onClick(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Search opens only while the search button is visible, so the hardware search key follows
		// the same rule as the button.
		if (btnSearchRight.getVisibility() == View.VISIBLE)
			return super.onSearchRequested();
		return false;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		
		// Opens a new instance of the same screen in search mode. The raw query becomes the title,
		// and its UTF-8 URL-encoded form is sent as keyword; extras specific to each screen keep
		// the station, channel or friend scope.
		if (newIntent.getAction().equals(Intent.ACTION_SEARCH)) {
			try {
				String query = newIntent.getStringExtra(SearchManager.QUERY);
				String encodingQuery = null;
				
				try {
					encodingQuery = URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				Intent intent = null;
				
				if (this.getClass() == ActHome.class) {
					intent = new Intent(this, ActHome.class);
					intent.putExtra("st_guid", Config.station.getString("st_guid"));
					intent.putExtra("ch_type", "G");
					intent.putExtra("ch_guid", params.get("ch_guid"));
				} else if (this.getClass() == ActLive.class) {
					intent = new Intent(this, ActLive.class);
					intent.putExtra("st_guid", Config.station.getString("st_guid"));
				} else if (this.getClass() == ActChannel.class) {
					intent = new Intent(this, ActChannel.class);
					intent.putExtra("channelType", navigationBackup.channelType);
				} else if (this.getClass() == ActFriend.class) {
					intent = new Intent(this, ActFriend.class);
					intent.putExtra("limit", "all");
				}
				
				intent.putExtra("parent_name", navigationBackup.title);
				intent.putExtra("title", query);
				intent.putExtra("tab_name", navigationBackup.strTabName);
				intent.putExtra("keyword", encodingQuery);
				intent.putExtra(START_MAIN_ACTIVITY_MODE, SEARCH_CONTENT_LIST);

				startActivityForResult(intent, 0);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (resultCode) {
			// RES_ADD_CONTENTS starts an update-mode load, which replaces the list; every other
			// result code goes to the superclass.
			case Common.RES_ADD_CONTENTS: {
				new ListAsyncTask().execute(UPDATE_CONTENT_LIST);
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
