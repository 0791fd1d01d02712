/*
 * Shows the detail screen for the video or audio item in the inherited jsonItem. onCreate fills
 * the description area, then walks the item's data array to decide which play and download buttons
 * appear and to store the Wi-Fi and 3G stream URLs. For a live movie it also loads a channel
 * schedule, puts the program now airing first, and builds a list under the description. onClick
 * routes each button: live buttons first ask the server whether the broadcast is on air, play
 * buttons open a player with extras chosen by network type, and the schedule arrows move
 * currentTime one day and reload the list.
 */
package com.welvivan.app.content;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.adapter.ListAdapter;
import com.welvivan.app.home.ScheduleListAdapter;
import com.welvivan.app.media.ActAudioPlayer;
import com.welvivan.app.media.ActVideoPlayer;
import com.welvivan.net.HttpRequest;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActDetailVideo extends ActDetailContent implements android.view.View.OnClickListener{

	/**
	 * Only a movie entry with live "true" sets this, and the last movie entry decides it; it
	 * controls the on-air checks in onClick and which extras and thumbnail the players get.
	 */
	private boolean isLive=false;
	
	/**
	 * Copied from each entry's url and url_3g keys; the players pick one by Common's network
	 * flags, and storage content always uses the Wi-Fi URL.
	 */
	private String video_wifi_ct_url;
	private String video_3g_ct_url;
	private String audio_wifi_ct_url;
	private String audio_3g_ct_url;
	/**
	 * Read from the ko key of a non-live movie entry's subtitle object; stays null when either is
	 * missing.
	 */
	private String subtitle_url;	
	/**
	 * Read from the down key and left null for storage content; a non-blank value switches the
	 * play button image and shows the matching download button.
	 */
	private String videoDownloadUrl;
	private String audioDownloadUrl;
	
	protected ListView viewList = null;
	/**
	 * Schedule rows shared with every ScheduleListAdapter built here; insertListItem writes into
	 * it by index and reset_scheduleList empties it.
	 */
	protected ArrayList<JSONObject> shedule_listItems = new ArrayList<JSONObject>();
	protected LinearLayout layout_sheduleList = null;
	protected Handler shedule_handlerMessage = null;

	private ImageButton SbtnRight = null;
	private LinearLayout layoutUpDown = null;
	private ImageButton SbtnLeft = null;
	private ImageView SbtnUpDown = null;

	private LinearLayout layout_description;
	private LinearLayout layout_schedule;
	
	private ScheduleListAdapter adapter = null;
	
	/**
	 * Id of the program now airing, written onto every inserted schedule row; empty when the
	 * current-program request fails and after a reset.
	 */
	private String nowProgramID = "" ;
	/**
	 * Millisecond timestamp of the day the schedule shows; the arrows move it by oneday, which is
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private long currentTime = System.currentTimeMillis();
	private long oneday = 86400000L;
	/**
	 * yyyyMMdd of the first load, set only when SetScheduleList runs with "now"; later days are
	 * compared with it to decide whether to put the current program first.
	 */
	private String today = null;
	private boolean check_block_mobile = false;
	private String cr_img = null;
	
	/**********************************************************************************************************************************************************************
	 * OnCreate
	 **********************************************************************************************************************************************************************
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		
		// PAUSE 상태에서 복원된 경우 다시 초기화하지 않음
		if(null != savedInstanceState && savedInstanceState.getBoolean("PAUSE", false)) {
			return;
		}
		
		// A JSON error anywhere in this block ends the setup at that point, and buttons already
		// set up for earlier entries keep their state.
		try {
			LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// The description layout must be inflated into the parent's bar before the
			// findViewById calls below, or they find nothing.
			li.inflate(R.layout.content_description, layout_detail_bar);
			
			layout_description = (LinearLayout)findViewById(R.id.layout_description);
			layout_schedule = (LinearLayout)findViewById(R.id.layout_schedule);
			
			//View 셋팅
			switch(descType){
			case TEXT:
				ScrollView scrollTextDesc = (ScrollView) findViewById(R.id.scrollTextDesc);
				scrollTextDesc.setVisibility(View.VISIBLE);
				textDesc = (TextView) findViewById(R.id.textDesc);
				// ct_no_title "Y" shows the name in place of the description; in the else branch
				// the view is selected, which a TextView needs for marquee scrolling.
				if (jsonItem.getString("ct_no_title").compareTo("Y") == 0)
					textDesc.setText(jsonItem.getString("ct_name"));
				else{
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
				// ct_desc is wrapped in a body with zero margin and padding so the HTML sits flush
				// with the WebView edges.
				String bodyTag = "<body style=\"margin:0px;padding:0px;\">";
				webDesc.loadDataWithBaseURL("", bodyTag+ jsonItem.getString("ct_desc"), "text/html", "utf-8", null);
				break;
			default:
				break;
			}
			
			left_playButton = (ImageView)findViewById(R.id.left_playButton);
			left_playButton.setOnClickListener(this);
			left_downloadButton = (ImageView)findViewById(R.id.left_downloadButton);
			left_downloadButton.setOnClickListener(this);
			center_playButton = (ImageView)findViewById(R.id.center_playButton);
			center_playButton.setOnClickListener(this);
			right_playButton = (ImageView)findViewById(R.id.right_playButton);
			right_playButton.setOnClickListener(this);
			right_downloadButton = (ImageView)findViewById(R.id.right_downloadButton);
			right_downloadButton.setOnClickListener(this);
			
			// Entries are matched on type "movie" or "audio" and any other type is skipped; a
			// later entry of the same type overwrites the URL fields of an earlier one.
			JSONArray data = jsonItem.getJSONArray("data");
			for(int i=0; i<data.length();i++) {
				JSONObject data_item = data.getJSONObject(i);
				if(data_item.getString("type").compareTo("movie")==0){
					if(data_item.getString("live").compareTo("true")==0){
						center_playButton.setVisibility(View.VISIBLE);
						center_playButton.setBackgroundResource(R.drawable.bgbtn_live_video);
						// center 타입 정의 - ('live_video')
						center_playButton.setTag("live_video");
						((TextView)findViewById(R.id.textDate)).setVisibility(View.GONE);
						isLive = true;
						
						//ScheduleList 셋
						if(SetScheduleList("now", currentTime))
							MakeScheduleList();
					}
					else{
						isLive = false;
						// The value is not used: getString throws when url is missing, and that
						// hides the play button.
						try{
							data_item.getString("url");
							left_playButton.setVisibility(View.VISIBLE);
						}catch(Exception e){
							left_playButton.setVisibility(View.GONE);
						}//Exception
						
						try{
							videoDownloadUrl = null;
							// Storage items never get a download URL, so for them the plain play
							// image is chosen below.
							if(!isStorageContentsList) videoDownloadUrl = data_item.getString("down");
						}catch(Exception e){
						}
						try{
							// Status "S" after Util.S2Linux disables the button and shows
							// imgPrepare; otherwise a null or blank download URL gives the plain
							// play image, and a real one gives the download image and shows the
							// download button.
							if(Util.S2Linux(data_item.getString("status")).compareTo("S")==0){
								left_playButton.setBackgroundResource(R.drawable.bgbtn_video_down);
								left_playButton.setEnabled(false);
								left_playButton.setFocusable(false);
								imgPrepare.setVisibility(View.VISIBLE);
							}else{
								if(videoDownloadUrl == null) left_playButton.setBackgroundResource(R.drawable.btn_video_selector);
								else if(videoDownloadUrl.trim().equals("")) left_playButton.setBackgroundResource(R.drawable.btn_video_selector);
								else {
									left_playButton.setBackgroundResource(R.drawable.btn_vedio_download_selector);
									left_downloadButton.setVisibility(View.VISIBLE);
								}//else
							}//else
						}catch(Exception e){
							e.printStackTrace();
						}//Exception
						try {
							subtitle_url = data_item.getJSONObject("subtitle").getString("ko");
						} catch (Exception e) {
							Log.w(getPackageName(), "subtitle ain't available");
						}
					}//else
					// Read after both branches so live and on-demand entries both store URLs; if
					// url_3g is missing, the Wi-Fi URL is already set and video_3g_ct_url keeps
					// its earlier value.
					try{
						video_wifi_ct_url = data_item.getString("url");
						video_3g_ct_url = data_item.getString("url_3g");
					}catch(Exception e){
					}
				}else if(data_item.getString("type").compareTo("audio")==0){
					// live인 경우 정의
					if(data_item.getString("live").compareTo("true")==0){
						// extra가 있으면서 live인 경우
						if(data_item.getString("extra").compareTo("true")==0){
							center_playButton.setVisibility(View.GONE);
							left_playButton.setBackgroundResource(R.drawable.btn_video_live_selector);
							left_playButton.setVisibility(View.VISIBLE);
							right_playButton.setBackgroundResource(R.drawable.btn_audio_live_selector);
							right_playButton.setVisibility(View.VISIBLE);
						//extra가 없으면서 live인 경우
						}else{
							left_playButton.setVisibility(View.GONE);
							right_playButton.setVisibility(View.GONE);
							center_playButton.setVisibility(View.VISIBLE);
							center_playButton.setBackgroundResource(R.drawable.bgbtn_live_audio);
							// center 타입 정의 - ('live_audio')
							center_playButton.setTag("live_audio");
						}
					//live 가 아닌경우
					}else {
						//버튼 컨트롤
						try{
							data_item.getString("url");
							right_playButton.setVisibility(View.VISIBLE);
						}catch(Exception e){
							right_playButton.setVisibility(View.GONE);
						}//Exception
						
						//버튼이미지 컨트롤
						try{
							audioDownloadUrl = null;
							if(!isStorageContentsList) audioDownloadUrl = data_item.getString("down");
						}catch(Exception e){
						}
						// Same rules as the movie branch, applied to the right button and
						// audioDownloadUrl.
						try{
							if(Util.S2Linux(data_item.getString("status")).compareTo("S")==0){
								right_playButton.setBackgroundResource(R.drawable.bgbtn_audio_down);
								right_playButton.setEnabled(false);
								right_playButton.setFocusable(false);
								imgPrepare.setVisibility(View.VISIBLE);
							}else {
								if(audioDownloadUrl == null) right_playButton.setBackgroundResource(R.drawable.btn_audio_selector);
								else if(audioDownloadUrl.trim().equals("")) right_playButton.setBackgroundResource(R.drawable.btn_audio_selector);
								else {
									right_playButton.setBackgroundResource(R.drawable.btn_audio_download_selector);
									right_downloadButton.setVisibility(View.VISIBLE);
								}//else
							}//else
						}catch(Exception e){
						}//Exception
					}//else if
					try{
						audio_wifi_ct_url =  data_item.getString("url");
						audio_3g_ct_url =  data_item.getString("url_3g");
					}catch(Exception e){
					}
				}//else if
			}//for
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Formats the day in the default time zone as a four-digit year, two-digit month and two-digit
	 * day joined by dots, for the schedule header.
	 */
	private String MakeDateTitle(long presentTime){
		java.text.SimpleDateFormat yearDateFormat = new java.text.SimpleDateFormat("yyyy");
		java.text.SimpleDateFormat MMDateFormat = new java.text.SimpleDateFormat("MM");
		java.text.SimpleDateFormat ddDateFormat = new java.text.SimpleDateFormat("dd");
	 	Date currentDate = new Date(presentTime);
	 	String yearString = yearDateFormat.format(currentDate);
	 	String monthString = MMDateFormat.format(currentDate);
	 	String dayString = ddDateFormat.format(currentDate); 	
		return (new StringBuilder(String.valueOf(yearString))).append(".").append(monthString).append(".").append(dayString).toString();
	}
	/**
	 * The same fields with no separators (yyyyMMdd); this is the date sent in the schedule request
	 * and the value compared with today.
	 */
	private String MakeDate(long presentTime){
		java.text.SimpleDateFormat yearDateFormat = new java.text.SimpleDateFormat("yyyy");
		java.text.SimpleDateFormat MMDateFormat = new java.text.SimpleDateFormat("MM");
		java.text.SimpleDateFormat ddDateFormat = new java.text.SimpleDateFormat("dd");
	 	Date currentDate = new Date(presentTime);
	 	String yearString = yearDateFormat.format(currentDate);
	 	String monthString = MMDateFormat.format(currentDate);
	 	String dayString = ddDateFormat.format(currentDate); 	
		return (new StringBuilder(String.valueOf(yearString))).append(monthString).append(dayString).toString();
	}
	/**
	 * Runs once, after the first successful load. It shows layout_schedule at the dimension height
	 * converted by Util.dip2px, inflates the schedule layout, sets the header from currentTime,
	 * wires the arrows and the toggle bar to onClick, and adds a ListView over shedule_listItems.
	 */
	private void MakeScheduleList(){
		layout_schedule.setVisibility(View.VISIBLE);
		layout_schedule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)Util.dip2px(m_context, getResources().getDimension(R.dimen.shcheduleListView_height))));
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.schedule_list, layout_schedule);
		
//		date title text 셋팅..
		TextView title = (TextView)findViewById(R.id.SDateTitleText);
		title.setText(MakeDateTitle(currentTime));
			
//		right button 이미지 등록
		SbtnRight = (ImageButton)findViewById(R.id.SbtnRight);
		RelativeLayout.LayoutParams rparam = (RelativeLayout.LayoutParams)SbtnRight.getLayoutParams();
		// addRule changes the existing params in place, pinning each arrow to its side of the
		// RelativeLayout parent.
		rparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		SbtnRight.setOnClickListener(this);

//		left button 이미지 등록
		SbtnLeft = (ImageButton)findViewById(R.id.SbtnLeft);
		RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)SbtnLeft.getLayoutParams();
		lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		SbtnLeft.setOnClickListener(this);
		
//		schedual list layout 연결
		layoutUpDown = (LinearLayout)findViewById(R.id.layoutUpDown);
		layoutUpDown.setOnClickListener(this);
		
//		Up/down Button
		SbtnUpDown = (ImageView)findViewById(R.id.SbtnUpDown);
		
		layout_sheduleList = (LinearLayout)findViewById(R.id.layout_sheduleList);
		// The ListView is created in code so that reset_scheduleList can give it a new adapter
		// without inflating again.
		viewList = new ListView(this);
		viewList.setCacheColorHint(Color.TRANSPARENT);
		viewList.setBackgroundColor(Color.WHITE);
		layout_sheduleList.addView(viewList);
		
		adapter = new ScheduleListAdapter(this, R.layout.schedule_item, shedule_listItems, shedule_handlerMessage,false);
		viewList.setAdapter(adapter);		
	}
	
	/**
	 * Requests the program list for date ("now" or yyyyMMdd) and inserts its rows; returns false
	 * if any request or parse throws, and rows inserted before the error stay. Both callers run it
	 * on the thread of onCreate or onClick.
	 */
	private boolean SetScheduleList(String date, long presentTime){
		boolean result = false;
		try{
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("ch_guid", jsonItem.getString("ch_guid"));
			params.put("date",date);
			params.put("app_type", Config.getAppTypeName());
			params.put("ver", "2");
			String http = HttpRequest.getString(m_context, "http://www.app-host.example/json/schedule.php", HttpRequest.Method.GET, params, false, false);
			JSONObject response = new JSONObject(http);
			
			try{
				// A given date updates the header; "now" records today, which the comparison below
				// reads.
				if(date.compareTo("now")!=0){
					 TextView title = (TextView)findViewById(R.id.SDateTitleText);
					 title.setText(this.MakeDateTitle(presentTime));
				}else{
					today = MakeDate(presentTime);
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
			
			JSONArray currentjsonItem = null;
			// The current-program request runs only on the "now" load or for today's date, reusing
			// ch_guid, date and app_type with ver changed from 2 to 1; on other days only the
			// plain list is inserted.
			if(today.compareTo(MakeDate(presentTime)) == 0 || date.compareTo("now") == 0){
				try{
					//현재 시간 프로그램 정보 구하기
					params.remove("ver");
					params.put("ver", "1");
					http = HttpRequest.getString(m_context, "http://www.app-host.example/json/currentSchedule.php", HttpRequest.Method.GET, params, false, false);
					currentjsonItem = (JSONArray)new JSONObject(http).get("program");
					nowProgramID = ((JSONObject)currentjsonItem.get(0)).getString("id");
					
					//블록 모바일일 경우 - copyright 이미지 가져오기 
					if(((JSONObject)currentjsonItem.get(0)).getString("block_mobile").compareTo("true") == 0){
						check_block_mobile = true;
						cr_img = ((JSONObject)currentjsonItem.get(0)).getString("cr_img");
					}
					
				}catch(Exception e){
					nowProgramID = "";
					currentjsonItem = null;
				}
			}//if
			
			JSONArray programList = (JSONArray) response.get("program");
			
			// With a current program the loop runs length + 1 times: index 0 takes the current
			// program and index i takes programList item i - 1, so 3 programs give current, p0,
			// p1, p2.
			if(currentjsonItem == null){
				for (int i = 0; i < programList.length(); i++) {
					insertListItem(i,(JSONObject) programList.get(i));
				}				
			}else{
			
				//현재방송프로그램 아이템 추가
				for (int i = 0; i <= programList.length(); i++) {
					if(i == 0)
						insertListItem(i, (JSONObject) currentjsonItem.get(i));
					else
						insertListItem(i, (JSONObject) programList.get(i-1));
				}
			}
			result = true;
		}catch(Exception e){
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Empties the shared list and the old adapter, clears nowProgramID, then attaches a new
	 * adapter over the same list, so the previous day's rows don't remain when another day loads.
	 */
	private void reset_scheduleList(){
			try{
				shedule_listItems.clear();
				((ListAdapter) viewList.getAdapter()).clear();
				((ListAdapter) viewList.getAdapter()).notifyDataSetChanged();
				adapter.clear();
				adapter = null;
				nowProgramID = "";
				adapter = new ScheduleListAdapter(this, R.layout.schedule_item, shedule_listItems, shedule_handlerMessage,false);
				viewList.setAdapter(adapter);
			}catch(Exception ex){
				ex.printStackTrace();
			}
	}
	
	/**
	 * Writes nowProgramID into the row object itself before inserting it, so the adapter can
	 * compare each row with the program now airing; an index outside 0 to the list size makes add
	 * throw, and the row is only logged.
	 */
	private void insertListItem(int index, JSONObject json){

		try{
				json.put("nowProgramID",nowProgramID);
				shedule_listItems.add(index, json);
		}
		catch(Exception e){
			Log.d(getClass().getName(), e.toString());
		}
	}
	
	private void VideoPlayerStart(){
		//비디오 인텐트 요청
		Intent intent = new Intent(ActDetailVideo.this, ActVideoPlayer.class);
		
		//자막 정보가 존재할 경우 자막 전달
		if(isLive){
			if(check_block_mobile){
				intent.putExtra("block_mobile", "true");
				intent.putExtra("copyright", cr_img);
			}
		}else if (subtitle_url != null && !subtitle_url.trim().equals("")) {
			intent.putExtra("subTitle", subtitle_url);
		}

	try{
		intent.putExtra("title", jsonItem.getString("ct_name"));
		if(!isStorageContentsList){
	    	/**********************
	    	 * 선택한 콘텐츠가 스트리밍용 콘텐츠일 경우
	    	 **********************/
	    	//와이파이 사용할경우
			if(Common.NETWORK_WIFI || Common.NETWORK_WIMAX) {
				intent.putExtra("url", video_wifi_ct_url);
			}
			//3G 사용할경우
			else if(Common.NETWORK_3G) {
				intent.putExtra("url", video_3g_ct_url);
			}
			//네트워크가 없으면 실행하지 않음
			else {
				return;
			}
	    	/**********************
	    	 * 선택한 콘텐츠가 스트리밍용 콘텐츠일 경우 끝
	    	 **********************/		
		}else{
	    	/**********************
	    	 * 선택한 콘텐츠가 스토리지용 콘텐츠일 경우 
	    	 **********************/
			intent.putExtra("url", video_wifi_ct_url);
	    	/**********************
	    	 * 선택한 콘텐츠가 스토리지용 콘텐츠일 경우 끝
	    	 **********************/		
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	
    //VideoPlayer 실행
    startActivity(intent);
    // Zero for both animations turns off the transition between activities.
    overridePendingTransition(0, 0);
	}
	
	/**
	 * Works like VideoPlayerStart but sends no subtitle or block extras. It marks storage items
	 * with STORAGE_CONTENT_LIST and picks ch_thumbnail for live and ct_thumbnail_middle otherwise;
	 * errors are ignored, and only the no-network case returns without starting.
	 */
	private void AudioPlayerStart() {
		Intent intent = new Intent(ActDetailVideo.this, ActAudioPlayer.class);
		
		try{
	    	intent.putExtra("title", jsonItem.getString("ct_name"));
	    	if(!isStorageContentsList){
	    		if(Common.NETWORK_WIFI || Common.NETWORK_WIMAX) {
	    			intent.putExtra("url", audio_wifi_ct_url);
	    		} else if(Common.NETWORK_3G) {
	    			intent.putExtra("url", audio_3g_ct_url);
	    		} else {
	    			return;
	    		}
	    	}else{
	    		intent.putExtra("url", audio_wifi_ct_url);
	    		intent.putExtra("STORAGE_CONTENT_LIST", true);
	    	}
	    	intent.putExtra("thumbnail", jsonItem.getString(isLive ? "ch_thumbnail" : "ct_thumbnail_middle"));
		}
		catch (Exception e) {
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 선택한 콘텐츠가 Live일 경우 
	 * 서버에 요청해서 현재 라이브 OnAir인지 조사한다.
	 * OnAir이면 true OnAir이 아니면 false를 return한다.
	 */
	private boolean checkOnAir() {
    	HashMap<String,String> params = new HashMap<String,String>();
		
    	boolean ret = false;
    	
    	try {
    		String	http = "";
        	// The station user name is URL-encoded before it is put into params.
        	params.put("st_name", URLEncoder.encode(Config.station.getString("user"), "utf-8"));
	    	params.put("ch_guid", jsonItem.getString("ch_guid"));
	    	params.put("idx", jsonItem.getString("ct_guid"));
	    	params.put("ver", "1");
	    	params.put("format", "json");
	    	http = HttpRequest.getString(m_context, "http://www.app-host.example/json/check_live_on.php",HttpRequest.Method.GET, params, false, false);
	    	
			// An empty response counts as on air; a request, encoding or parse failure, or any
			// live_on other than "true", counts as off air.
			if(http.compareTo("")==0)
				ret = true;
			else{
		    	JSONObject response = new JSONObject(http);
				ret = (response.getString("live_on").compareTo("true")==0)?true:false;
			}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		ret = false;
    	}

		return ret;
	}
	
	@Override
	public void onClick(View v) {
		try{
			// Live playback calls checkOnAir first; when off air it shows imgLiveOff and disables
			// both side buttons, which nothing here turns back on. On-demand streaming only needs
			// a connection, and storage items skip the network check.
			if(left_playButton==v){
				if(isLive){
					if(checkOnAir() == false) {
						imgLiveOff.setVisibility(View.VISIBLE);
						left_playButton.setBackgroundResource(R.drawable.bgbtn_video_down);
						left_playButton.setEnabled(false);
						left_playButton.setFocusable(false);
						right_playButton.setBackgroundResource(R.drawable.bgbtn_audio_down);
						right_playButton.setEnabled(false);
						right_playButton.setFocusable(false);
						return;
					}
				} else if (!isStorageContentsList) {
					if (Common.NETWORK_NOT_CONNECTED) {
						Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
						return;
					}
				}
				
				VideoPlayerStart();
				
			}else if(left_downloadButton==v){
				if (Common.NETWORK_NOT_CONNECTED) {
    				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
    				return;
    			}

				// The download button is shown only when videoDownloadUrl is not blank, and
				// downloadAlert is called only after ct_type and downloadUrl are set.
				ct_type = Common.CT_TYPE.CT_VIDEO;
				downloadUrl = videoDownloadUrl;
				downloadAlert();
				
			}else if(center_playButton==v){
				
				// The center button is shown only for live items. Its tag from onCreate picks the
				// player; when off air the button gets the matching off image and is disabled.
				if (Common.NETWORK_NOT_CONNECTED) {
    				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
    				return;
    			}
				//정상적으로 라이브 방송중일경우
				if(checkOnAir()){
					if(center_playButton.getTag().equals("live_video")){
						VideoPlayerStart();
					//오디오 위젯 실행
					}else{
						AudioPlayerStart();
					}
				}
				//라이브 방송중이 아닐경우
				else{
					imgLiveOff.setVisibility(View.VISIBLE);
					if(center_playButton.getTag().equals("live_video")){
						center_playButton.setBackgroundResource(R.drawable.bgbtn_live_video_off);
					}else{
						center_playButton.setBackgroundResource(R.drawable.bgbtn_live_audio_off);
					}
					center_playButton.setEnabled(false);
					center_playButton.setFocusable(false);
				}//else	
				
			}else if(right_playButton==v){
				// Same checks as the left button, ending in the audio player.
				if(isLive){
					if(checkOnAir() == false) {
						imgLiveOff.setVisibility(View.VISIBLE);
						left_playButton.setBackgroundResource(R.drawable.bgbtn_video_down);
						left_playButton.setEnabled(false);
						left_playButton.setFocusable(false);
						right_playButton.setBackgroundResource(R.drawable.bgbtn_audio_down);
						right_playButton.setEnabled(false);
						right_playButton.setFocusable(false);
						return;
					}
				} else if (!isStorageContentsList) {
					if (Common.NETWORK_NOT_CONNECTED) {
						Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
						return;
					}
				}
				
				AudioPlayerStart();
				
			}else if(right_downloadButton==v){
				if (Common.NETWORK_NOT_CONNECTED) {
    				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
    				return;
    			}

				ct_type = Common.CT_TYPE.CT_AUDIO;
				downloadUrl = audioDownloadUrl;
				downloadAlert();
				
			}else if(SbtnRight == v){
					// Clears the old rows, moves currentTime one day on and requests that
					// yyyyMMdd; if the request fails, the list stays empty and the header keeps
					// the old day, though currentTime has already moved.
					reset_scheduleList();
					currentTime += oneday;
					SetScheduleList(MakeDate(currentTime),currentTime);
					((ListAdapter) viewList.getAdapter()).notifyDataSetChanged();
			}else if(SbtnLeft == v){
					reset_scheduleList();
					currentTime -= oneday;
					SetScheduleList(MakeDate(currentTime),currentTime);
					((ListAdapter) viewList.getAdapter()).notifyDataSetChanged();
			}else if(layoutUpDown==v){
				// Collapsing hides the top bar and the description, lets the schedule fill the
				// screen and shows btnliveRight; expanding brings back the fixed schedule height
				// used in MakeScheduleList.
				if (layout_detail_top_bar.getVisibility() == View.VISIBLE){
					layout_detail_top_bar.setVisibility(View.GONE);
					layout_description.setVisibility(View.GONE);
					layout_schedule.setLayoutParams(Common.fillLayoutParams);
					SbtnUpDown.setBackgroundResource(R.drawable.btn_arrow_down);
					btnliveRight.setVisibility(View.VISIBLE); //오른쪽 재생 버튼이미지 설정.
				}
				else if (layout_detail_top_bar.getVisibility() == View.GONE){
					layout_detail_top_bar.setVisibility(View.VISIBLE);
					layout_description.setVisibility(View.VISIBLE);
					layout_schedule.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)Util.dip2px(m_context, getResources().getDimension(R.dimen.shcheduleListView_height))));
					SbtnUpDown.setBackgroundResource(R.drawable.schedule_list);
					btnliveRight.setVisibility(View.INVISIBLE);//오른쪽 재생 버튼이미지 감춤. 레이아웃이 없어져서 일부러 설정
				}
			}else if(btnliveRight==v){
				if (Common.NETWORK_NOT_CONNECTED) {
    				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
    				return;
    			}

				VideoPlayerStart();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	    
	    
		// Clicks that return early above skip this call; clicks that finish or throw inside the
		// try still reach the parent's onClick.
		super.onClick(v);
	}
}
