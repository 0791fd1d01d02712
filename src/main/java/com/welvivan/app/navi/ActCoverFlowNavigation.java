/*
 * Abstract cover-flow screen that loads a paged JSON channel list from url and params on
 * background threads and shows it through a CoverFlow adapter. init or search_init or update or
 * more each start a worker thread that runs getChannelJson, which fetches one page, edits
 * listItems and mapItems by posting to handlerMessage, then queues LIST_CHANGE, SELECT_ITEM and
 * WAIT messages for the UI thread. The page counters and totalItem are shared between those
 * workers and the handler. Per-tab refresh flags in ActMain decide whether a first INIT load is
 * followed by an UPDATE, and the first refresh of tab 0 starts automatic live audio playback.
 */
package com.welvivan.app.navi;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.ActMain;
import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.channel.ActChannelCoverFlow;
import com.welvivan.app.channel.CoverFlowAdapter;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.app.navi.ActListNavigation.LIST_TYPE;
import com.welvivan.control.CoverFlow;
import com.welvivan.net.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActCoverFlowNavigation extends ActTabNavigation implements IListView {
	/**
	 * Message code that makes the handler call more(); it is public so other code can send it to
	 * handlerMessage.
	 */
	static public final int MORE = 3;
	
	protected CoverFlow coverFlow;
	
	/**
	 * Sent as the cpp parameter, so each request asks for up to 15 items.
	 */
	protected final int HTTP_PAGE_PER_COUNT = 15;                   // 한 행에 데이터 개수
	/**
	 * more() increments httpCurrentPage before fetching, and update() resets it to 1;
	 * httpTotalPage comes from the server's totalPage.
	 */
	protected int httpCurrentPage = 1, httpTotalPage = 1;           // http 상태관리 (현재 페이지, 전체페이지)
	/**
	 * Taken from the server's totalItem and used to choose the featured item: above 1 it is index
	 * 1, at exactly 1 it is index 0.
	 */
	protected int totalItem = 0;                                    // 총 데이터 개수
	/**
	 * more() clears this before its worker starts, and the worker sets it back after
	 * getChannelJson returns, so a second more() returns false while a page is loading.
	 */
	private boolean isMoreFinish = true;							// more 이벤트 연속발생 억제용 플래그
	
	public final int LIST_CHANGE = 2;
	public final int AUTO_LIVE_RUN = 4;
	private final int SELECT_ITEM = 5;
	
	protected TextView txtTitle, txtDesc;
	
	protected String url = null;                                    // http 접근 URL
	protected Map<String, String> params = null;                    // http 접근 매개변수
	
	/**
	 * listItems keeps display order; mapItems is keyed by getItemGuid so that addListItem can skip
	 * duplicates.
	 */
	protected ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();
	protected HashMap<String, JSONObject> mapItems = new HashMap<String, JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the activity is restored with PAUSE true, the handler and views are not created
		// again here.
		if(savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) == false) {
			// 각 페이지별 이벤트 제어
			// handlerMessage는 자식클래스에서 재정의 가능
			handlerMessage = new Handler() {
				public void handleMessage(Message msg) {
					try {
						switch(msg.what) {
						// arg1 of 1 shows the transparent wait dialog; any other value hides it.
						case WAIT:		// 다이얼로그 표시/숨김
							if(1 == msg.arg1)
								Common.showTransparentDialog(m_context, true);
							else
								Common.showTransparentDialog(m_context, false);
							break;
						case INIT_LIST:		// 배너 초기화 완료
							// A banner 160 or more tall leaves no room for the description, so it
							// is hidden before the list load starts.
							if(BannerHeight >= 160f) txtDesc.setVisibility(View.GONE);
							initThread();
							break;
						case AUTO_LIVE_RUN:
							playAutoLiveRun((HashMap<String, String>)msg.obj);
							break;
						case LIST_CHANGE:
							// arg1 of 1 means the list was replaced, so the title and description
							// are refreshed from the same item that SELECT_ITEM selects; for
							// example, totalItem 5 shows index 1.
							if(1 == msg.arg1) {
								((CoverFlowAdapter)coverFlow.getAdapter()).DataSetChanged(true);

								if(totalItem > 1) {
									txtTitle.setText(listItems.get(1).getString("ch_name"));
									if(txtDesc.getVisibility() == View.GONE && BannerHeight < 160f) txtDesc.setVisibility(View.VISIBLE);
									txtDesc.setText(listItems.get(1).getString("ch_desc"));
								} else {
									if(totalItem == 1) {
										txtTitle.setText(listItems.get(0).getString("ch_name"));
										if(txtDesc.getVisibility() == View.GONE && BannerHeight < 160f) txtDesc.setVisibility(View.VISIBLE);
										txtDesc.setText(listItems.get(0).getString("ch_desc"));
									} else {
										// With zero items, the placeholder title is shown and the
										// description is hidden.
										txtTitle.setText("No data");
										txtDesc.setVisibility(View.GONE);
									}
								}
							} else
								((CoverFlowAdapter)coverFlow.getAdapter()).DataSetChanged(false);
							
							break;
						case SELECT_ITEM:
							if(totalItem > 1) coverFlow.setSelection(1);
							else {
								if(totalItem == 1) coverFlow.setSelection(0);
							}
							
							break;
						case MORE:
							more();
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.coverflow, layoutContent);
			coverFlow = (CoverFlow)findViewById(R.id.coverFlow);
			txtTitle = (TextView)findViewById(R.id.txt_title);
			txtDesc = (TextView)findViewById(R.id.txt_desc);
			
			// The cover flow height is fixed at 220dp, converted to pixels for this device.
			coverFlow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Util.dip2px(m_context, 220)));
		}
	}
	
	/**
	 * Subclasses return the key that mapItems uses to detect repeated items.
	 */
	protected abstract String getItemGuid(JSONObject json) throws JSONException;
	
	/**
	 * Runs on a worker thread and writes paging and device values into the shared params map
	 * before each request. Most exits end with WAIT 0 to hide the dialog; the paths that hand off
	 * to update() skip it, because update's own worker hides it later.
	 */
	private void getChannelJson(LIST_TYPE type) {
		try {
			String http = null;
			JSONObject json = null;
			
			params.put("page", Integer.toString(httpCurrentPage));
			params.put("cpp", Integer.toString(HTTP_PAGE_PER_COUNT));
			params.put("device", "android");
			params.put("app_type", Config.getAppTypeName());
			
			switch(type) {
			// INIT passes true, true to HttpRequest; MORE and SEARCH pass false, false; UPDATE
			// passes false, true.
			case INIT:				http = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, true, true);		break;
			case MORE:
			case SEARCH:			http = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false);		break;
			case UPDATE:			http = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, true);		break;
			}
			
			// An unparseable response empties the list, resets the counters and shows the empty
			// state; on INIT with a network, it retries through update().
			try {
				json = new JSONObject(http);
			} catch (Exception e) {
				clearList();
				clearInitializeData();
				handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
				
				if(type.equals(LIST_TYPE.INIT) && Common.NETWORK_NOT_CONNECTED == false) {
					update();
					return;
				}
				
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
				return;
			}
			
			// MORE keeps the totals read from the first page and does not parse them again.
			if(type == LIST_TYPE.INIT || type == LIST_TYPE.UPDATE || type == LIST_TYPE.SEARCH) {
				// http 상태정보 받아오기
				try {
					httpTotalPage = Integer.parseInt(json.getString("totalPage"));
					totalItem = Integer.parseInt(json.getString("totalItem"));
					((CoverFlowAdapter)coverFlow.getAdapter()).setTotalPage(httpTotalPage);
				} catch (Exception e) {
					clearList();
					clearInitializeData();
					handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
					
					if(type.equals(LIST_TYPE.INIT) && Common.NETWORK_NOT_CONNECTED == false) {
						update();
						return;
					}
					
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
					return;
				}
			}
			
			JSONArray jsonItem = (JSONArray)json.get("items");

			// UPDATE and SEARCH replace the whole list, and SELECT_ITEM is queued ahead of the
			// full LIST_CHANGE; the tab is then marked as refreshed, which can start auto-run for
			// tab 0.
			if(type == LIST_TYPE.UPDATE || type == LIST_TYPE.SEARCH) {
				replaceListItem(jsonItem);
				
				boolean change = true;
				
				if(change) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SELECT_ITEM));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
				} else {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE));
				}
				
				setTabRefresh(navigationBackup.tabIndex);
			} else {
				// INIT and MORE append the page without duplicates; LIST_CHANGE with arg1 0
				// notifies the adapter without touching the title text.
				for(int i = 0; i < jsonItem.length(); i++) addListItem((JSONObject)jsonItem.get(i));
				handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE));
				
				if(type == LIST_TYPE.INIT) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SELECT_ITEM));
					
					// A first INIT on a tab that has not been refreshed shows the stored page,
					// then reloads page 1 through update().
					if(getTabRefresh(navigationBackup.tabIndex) == false && Common.NETWORK_NOT_CONNECTED == false) {
						update();
						return;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
	}
	/**
	 * Replaces url and params, clearing the previous map, then loads the results as a SEARCH.
	 */
	public void search_init(final String url, final Map<String, String> params) {
		this.url = url;
		if(this.params != null) {
			this.params.clear();
			this.params = null;
		}
		this.params = params;
		// The caller's map itself is changed here and later by getChannelJson.
		this.params.put("mode", "search");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(handlerMessage != null) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
				}
				
				getChannelJson(LIST_TYPE.SEARCH);
			}
		}).start();
	}
	@Override
	public boolean init(String url, Map<String, String> params) {
		this.url = url;
		if(this.params != null) {
			this.params.clear();
			this.params = null;
		}
		this.params = params;
		
		if(initBanner(this.params) == false) {
			initThread();
		}
		
		return true;
	}
	private void initThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(handlerMessage != null) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
				}
				
				getChannelJson(LIST_TYPE.INIT);
			}
		}).start();
	}
	@Override
	public boolean more() {
		if(isMoreFinish == false) return false;
		
		if(httpCurrentPage < httpTotalPage) {
			httpCurrentPage++;
			((CoverFlowAdapter)coverFlow.getAdapter()).nextPage();
			isMoreFinish = false;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(handlerMessage != null) {
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
					}
					
					getChannelJson(LIST_TYPE.MORE);
					
					isMoreFinish = true;
				}
			}).start();
			return true;
		}
		return false;
	}
	@Override
	public void update() {
		httpCurrentPage = 1;
		((CoverFlowAdapter)coverFlow.getAdapter()).resetPage();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(handlerMessage != null)
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
				
				getChannelJson(LIST_TYPE.UPDATE);
			}
		}).start();
	}
	@Override
	public void setTabRefresh(int whichTab) {
		switch(whichTab) {
		case 0: if(ActMain.tab1_refresh == false) startAutoRun(); ActMain.tab1_refresh = true; break;
		case 1: ActMain.tab2_refresh = true; break;
		case 2: ActMain.tab3_refresh = true; break;
		case 3: ActMain.tab4_refresh = true; break;
		}
	}
	@Override
	public boolean getTabRefresh(int whichTab) {
		switch(whichTab) {
		case 0: if(ActMain.tab1_refresh) return true; break;
		case 1: if(ActMain.tab2_refresh) return true; break;
		case 2: if(ActMain.tab3_refresh) return true; break;
		case 3: if(ActMain.tab4_refresh) return true; break;
		}
		return false;
	}
	@Override
	public void startAutoRun() {
		new Thread(AutoRunLive).start();
	}
	
	/**
	 * Asks for a single auto_run item for the current station; if it is audio, its details go to
	 * the handler so playback starts on the UI thread. Any failure is only logged.
	 */
	private Runnable AutoRunLive = new Runnable() {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("st_guid", Config.station.getString("st_guid"));
				params.put("mode", "auto_run");
				params.put("page", "1");
				params.put("cpp", "1");
				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());
				params.put("ver", "1");
				
				String http = HttpRequest.getString(m_context, "http://www.app-service.example/json/liveContent.php", HttpRequest.Method.GET, params, false, false);
				JSONObject json = new JSONObject(http);
				JSONObject item = (JSONObject)((JSONArray)json.get("items")).get(0);
				
				if(item.getString("ct_type").equals("audio")) {
					HashMap<String, String> liveInfo = new HashMap<String, String>();
					liveInfo.put("url", item.getString("ct_url"));
					liveInfo.put("thumbnail", item.getString("ch_thumbnail"));
					liveInfo.put("ct_name", item.getString("ct_name"));
					liveInfo.put("ch_guid", item.getString("ch_guid"));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, AUTO_LIVE_RUN, liveInfo));
				}
			} catch(Exception e) {
				Log.d(getPackageName(), "AutoRunLive faild");
			}
		}
	};
	
	/**
	 * Clears the shared audio info before filling it, then starts the live player for that stream.
	 */
	private void playAutoLiveRun(HashMap<String, String> info) {
		ServerAudioInfo.getInstance().resetAudioInfo();
		ServerAudioInfo.getInstance().setAudioInfo(info.get("url"), info.get("thumbnail"), info.get("ct_name"), info.get("ch_guid"), true);
		ActLiveAudioPlayer.playLive(m_context, null);
	}
	
	/**
	 * With both page values at 1, more() makes no further request until a successful load sets new
	 * totals.
	 */
	private void clearInitializeData() {
	    httpCurrentPage = 1;
	    httpTotalPage = 1;
	    totalItem = 0;
	}
	
	// getChannelJson calls these on its worker thread. The cover flow's adapter reads the list, so
	// it changes on the UI thread, in the order asked and before the message that follows.
	private void clearList() {
		handlerMessage.post(new Runnable() {
			public void run() {
				mapItems.clear();
				listItems.clear();
			}
		});
	}
	
	/**
	 * The clear and the refill are posted to the same handler queue, so the clear always runs
	 * first.
	 */
	private void replaceListItem(final JSONArray jsonArray) {
		clearList();
		handlerMessage.post(new Runnable() {
			public void run() {
				for(int i = 0; i < jsonArray.length(); i++) {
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
	 * Items whose guid is already in mapItems are dropped, so pages that overlap add nothing
	 * twice.
	 */
	private void addListItem(final JSONObject json) {
		handlerMessage.post(new Runnable() {
			public void run() {
				try {
					if(mapItems.get(getItemGuid(json)) == null) {
						listItems.add(json);
						mapItems.put(getItemGuid(json), json);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		try {
			// The search button goes through onSearchRequested, which opens search only while the
			// button is visible.
			if(super.btnSearchRight == v) {
				onSearchRequested();
			} else {
				super.onClick(v);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		if(super.btnSearchRight.getVisibility() == View.VISIBLE)
			return super.onSearchRequested();
		else return false;
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		// The search query is URL-encoded as UTF-8 for the keyword extra, while the title keeps
		// the raw text. If encoding fails, keyword is null. Results open in a new
		// ActChannelCoverFlow.
		if (newIntent.getAction().equals(Intent.ACTION_SEARCH)) {
			String query = newIntent.getStringExtra(SearchManager.QUERY);
			
			String encodingQuery = null;
			try {
				encodingQuery = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			Intent intent = new Intent(this, ActChannelCoverFlow.class);
			intent.putExtra("channelType", "specific_category");
			intent.putExtra("parent_name", navigationBackup.title);
			intent.putExtra("title", query);
			intent.putExtra("tab_name", navigationBackup.strTabName);
			intent.putExtra("keyword", encodingQuery);
			intent.putExtra("START_MODE", "SEARCH_CONTENT_LIST");
			startActivityForResult(intent, 0);
		}
	}
}
