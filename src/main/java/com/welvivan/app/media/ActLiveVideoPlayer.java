/*
 * Plays a live video stream for one content item and keeps a detail panel below it in step with
 * the channel's program schedule. onCreate wires the views and volume controls, then starts a
 * worker Runnable that fetches the content JSON and posts START_VIDEO and SET_CONTENTS_DESIGN to
 * handlerMessage, which is created on the UI thread and runs the view work. startVideo checks the
 * live flag, picks a stream address by network type and hands it to the video view; onPrepared or
 * onVideoSizeChanged then sizes the view and starts playback. While live, a schedule thread
 * fetches the program list and posts SET_SCHEDULE_DESIGN. A Timer then posts CHANGE_SCHEDULE at
 * the end of each program, which moves ChangeScheduleInfo on by one entry and re-arms the timer.
 */
package com.welvivan.app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.app.fragment.DetailContentsInfo;
import com.welvivan.app.fragment.FragmentChat;
import com.welvivan.app.fragment.FragmentComment;
import com.welvivan.app.fragment.FragmentDetailContents;
import com.welvivan.app.fragment.FragmentView;
import com.welvivan.app.media.ActLiveAudioPlayer.SENDER_TYPE;
import com.welvivan.app.navi.ActTabNavigation;
import com.welvivan.control.WebImage;
import com.welvivan.net.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActLiveVideoPlayer extends ActTabNavigation implements OnClickListener, OnErrorListener, OnPreparedListener, OnVideoSizeChangedListener{
	/**
	 * Message what codes handled by handlerMessage in onCreate; each is posted from a worker
	 * thread or the schedule timer so that the work it triggers runs on the UI thread.
	 */
	private final int START_VIDEO = 3;
	private final int SET_SCHEDULE_DESIGN = 4;
	private final int SET_CONTENTS_DESIGN = 5;
	private final int CHANGE_SCHEDULE = 6;
	
	/**
	 * Parsed content response, null until initContents fills it; items[0] carries ct_guid,
	 * ch_guid, ct_name and the other detail fields, and items[0].data[0] carries live_on and the
	 * stream addresses.
	 */
	private JSONObject mJsonContentsData;
	/**
	 * Parsed schedule response; channels[0].program is the program list that setScheduleDesign and
	 * CHANGE_SCHEDULE index into.
	 */
	private JSONObject mJsonScheduleData;
	/**
	 * Id of the program on air, first taken from the schedule's "onair" field and then replaced on
	 * each CHANGE_SCHEDULE; it is handed to the schedule dialog.
	 */
	private String mOnAir;
	
	private LinearLayout mLayoutControl;
	
	private FrameLayout mLayoutVideo;
	private WebImage mImgThumbnail;
	private VideoViewCustom mVideoplayer;
	private ProgressBar mVideoProgress;
	
	private AudioManager am;
	private SeekBar mSeekBarVolume;
	private ImageButton mBtnPlayStop;
	private ImageButton mBtnVolume;	
	private ImageButton mBtnSchedule;
	/**
	 * Mirrors the stream volume as last set through this screen; muting sets the stream to 0
	 * without touching this field, so unmuting can restore it.
	 */
	private int mCurrentVolume;
	private int mMaxVolume;
	private int mStreamType;
	
	/**
	 * Stream address chosen in startVideo and reused when the play button reopens the stream.
	 */
	private String mVideoUrl;
	
	/**
	 * Created in onCreate only when the network is connected, before any message that reads it can
	 * be posted.
	 */
	private ChangeScheduleInfo mScheduleInfo;
	
	private Thread mScheduleThread;
	/**
	 * Armed for the end of the current program; cancelled in onDestroy so no CHANGE_SCHEDULE
	 * arrives after the screen is gone.
	 */
	private Timer mNextScheduleTimer;
	
	private FrameLayout mFragment_detail_contents;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private FragmentView fragmentClass;
	/**
	 * Which fragment the panel shows; a fragment's close listener resets it to DETAIL_CONTENTS.
	 */
	private FRAGMENT_TYPE mFragType;
	
	/**
	 * Channel guid or content guid, depending on which sender opened the screen.
	 */
	private String mGuid;
	private SENDER_TYPE mSenderType;
	
	//디스플레이 관련
	private Display mDisplay;		//현재 디스플레이
	private boolean landscape;		//가로이면 true
	/**
	 * Size of the decoded video, 0 until the player reports it; resize falls back to a default box
	 * while either value is 0.
	 */
	private int media_width, media_height;
	/**
	 * Kept as portrait dimensions whatever the rotation: screen_width is the short side and
	 * screen_height the long side.
	 */
	private int screen_width, screen_height;
		
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user change the volume; the setProgress call inside changeVolume
			// arrives with fromUser false, so it does not loop back here.
			if(fromUser)changeVolume(progress);
		}
	};
	

	/**
     * Called when the activity is first created.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The whole setup, handler included, runs only on a fresh start or when the saved state
		// lacks the PAUSE flag.
		if(savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
			handlerMessage = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						switch(msg.what) {
						case WAIT :
							// arg1 of 1 shows the transparent spinner dialog and any other value
							// hides it.
							if(1 == msg.arg1) {
								Common.showTransparentDialog(m_context,true);
							} else {
								Common.showTransparentDialog(m_context,false);
							}
							break;
							
						case START_VIDEO :
							startVideo();
							break;
							
						case SET_SCHEDULE_DESIGN :
							// setScheduleDesign fills mScheduleInfo first, so the SCHEDULE design
							// has a current program to show.
							setScheduleDesign();
							
							setDetailData(DESIGN_TYPE.SCHEDULE);
							
							break;				
						
						case SET_CONTENTS_DESIGN:
							// Fills the panel from the already-parsed content at once;
							// setContentsProperty then loads the counts on a worker thread, and
							// contentCount logs the view.
							setDetailData(DESIGN_TYPE.CONTENTS);							
							setContentsProperty();
							
							contentCount();
							
							break;
						
						case CHANGE_SCHEDULE :
							
							// The queued next program becomes current; when nothing is queued the
							// current program is cleared and the panel falls back to the content
							// info below.
							if(mScheduleInfo.getNextJson()!=null) {
								mScheduleInfo.setCurrentJSON(mScheduleInfo.getNextJson());
								mOnAir = mScheduleInfo.getCurrnetJSON().getString("id");
							}
							else {
								mScheduleInfo.setCurrentJSON(null);
							}
							
							// Example: at index 2 of 5 programs the index becomes 3, and since 3 +
							// 1 < 5, program[4] is queued as next; once index 4 is current,
							// nothing is queued.
							mScheduleInfo.setCurrentIndex(mScheduleInfo.getCurrentIndex() + 1);
							if(mScheduleInfo.getCurrnetJSON()!=null) {
								//schedule design
								setDetailData(DESIGN_TYPE.SCHEDULE);
								
								//next schedule
								if(mScheduleInfo.getCurrentIndex() + 1 < mScheduleInfo.getScheduleTotalCount()) //다음이 있을경우
								{
									mScheduleInfo.setNextJson(
											mJsonScheduleData.getJSONArray("channels").getJSONObject(0).getJSONArray("program").getJSONObject(mScheduleInfo.getCurrentIndex() + 1));
								}
								else {
									mScheduleInfo.setNextJson(null);
								}
								
								// Re-arms the timer for the new current program; passing null
								// makes setBroadcastThumbSchedule take the program's start time as
								// now.
								setBroadcastThumbSchedule(mJsonScheduleData.getJSONArray("channels").getJSONObject(0), null);								
							}
							else //다음 스케줄이 없을경우
							{
								setDetailData(DESIGN_TYPE.CONTENTS);
							}
							break;	
						}					
					}
					catch(Exception e) {						
					}
				}
			};
			
			//화면 안꺼지게
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
			//배경안나오게
			img_background.setVisibility(View.GONE);		
			
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated into the inherited content container instead of replacing the
			// whole screen.
			li.inflate(R.layout.video_live_player, layoutContent, true);	
			
			mLayoutVideo = (FrameLayout)findViewById(R.id.layoutVideo);
			mLayoutVideo.setOnClickListener(this);
			mImgThumbnail = (WebImage)findViewById(R.id.imgThumbnail);
			mVideoplayer = (VideoViewCustom)findViewById(R.id.videoplayer);
			mVideoProgress = (ProgressBar)findViewById(R.id.videoProgress);
			mLayoutControl = (LinearLayout)findViewById(R.id.layoutControl);
			
			mFragment_detail_contents = (FrameLayout)findViewById(R.id.fragment_detail_contents);
			
			mBtnPlayStop = (ImageButton)findViewById(R.id.btnPlayStop);
			mBtnPlayStop.setOnClickListener(this);
			
			//Volume
			mSeekBarVolume = (SeekBar)findViewById(R.id.seekBarVolume);
			
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			//음악 스트림을 받는다
			mStreamType = AudioManager.STREAM_MUSIC;
			//현재 볼륨을 픽
			mCurrentVolume = am.getStreamVolume(mStreamType);
			//최대 볼륨
			mMaxVolume = am.getStreamMaxVolume(mStreamType);
			mSeekBarVolume.setMax(mMaxVolume);			
			mSeekBarVolume.setProgress(mCurrentVolume);
			
			mSeekBarVolume.setOnSeekBarChangeListener(seekBarChangeListener);
			
			mBtnVolume = (ImageButton)findViewById(R.id.btnVolume);
			// The button's tag holds a Boolean for the icon state (true means the volume-on icon);
			// setVolumImage reads and flips it.
			mBtnVolume.setTag(true);
			mBtnVolume.setOnClickListener(this);
			
			// A stream that is already silent starts with the muted icon.
			if(mCurrentVolume == 0) {
				setVolumImage(false);
			}
			
			//Schedule
			mBtnSchedule = (ImageButton)findViewById(R.id.btnSchedule);
			mBtnSchedule.setOnClickListener(this);
			
			Intent intent = getIntent();
			
			// The sender code chooses which intent extra supplies mGuid: ch_guid for a channel,
			// ct_guid for a category or home.
			switch(SENDER_TYPE.fromInteger(intent.getIntExtra("SENDER", 0))) {
			case CHANNEL :
				mSenderType = SENDER_TYPE.CHANNEL;
				mGuid = intent.getStringExtra("ch_guid");
				break;
				
			case CATEGORY :
				mSenderType = SENDER_TYPE.CATEGORY;
				mGuid = intent.getStringExtra("ct_guid");
				break;

			case HOME :
				mSenderType = SENDER_TYPE.HOME;
				mGuid = intent.getStringExtra("ct_guid");
				break;
			}
			
			/** has Network Connection? */
			if (!Common.NETWORK_NOT_CONNECTED) {
				btnSearchRight.setBackgroundResource(R.drawable.btn_chat_selector); //["채팅"] 버튼 설정
				btnSearchRight.setVisibility(View.VISIBLE);
				
				// Global Set
				mDisplay = getWindowManager().getDefaultDisplay();					
				switch(mDisplay.getRotation())
		         {
		             case Surface.ROTATION_0:
		             case Surface.ROTATION_180:
		            	 landscape = false;
		                 //portrait mode, width is minor
		                 break;
		             case Surface.ROTATION_90:
		             case Surface.ROTATION_270:
		            	 landscape = true;
		                 //landscape mode, width is major
		                 break;
		         } 
				// Example: a 1920x1080 display in landscape gives screen_width 1080 and
				// screen_height 1920, the same values portrait would give.
				screen_width = (landscape)?mDisplay.getHeight():mDisplay.getWidth();
				screen_height = (landscape)?mDisplay.getWidth():mDisplay.getHeight();
				
				setOrientationDesign();
				
				// Must exist before the content fetch starts, since the message handlers and
				// setOrientationDesign read it.
				mScheduleInfo = new ChangeScheduleInfo();
				
				// The detail fragment is added before any data arrives so setDetailData can later
				// find it by its class-name tag.
				setDetailContentsDesign(FRAGMENT_TYPE.DETAIL_CONTENTS);
				
				// The content request blocks, so it runs off the UI thread.
				new Thread(initContents).start();
			} else {
				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
			}
		}

	}
	
	@Override
	protected void onRestart() {
		// The spinner stays up until onPrepared or onError hides it again.
		mVideoProgress.setVisibility(View.VISIBLE);
		
		super.onRestart();
	}	
	
	@Override
	protected void onDestroy() {
		try {
			if(mNextScheduleTimer!=null) {
				mNextScheduleTimer.cancel();
				mNextScheduleTimer = null;
			}
			
		}catch(Exception e) {
			
		}		
		
		// Hides the spinner dialog in case the content fetch was still showing it.
		handlerMessage.sendMessage(Message.obtain(handlerMessage,WAIT,0,0));
		mVideoProgress.setVisibility(View.GONE);
		
		mVideoplayer.stopPlayback();
		mVideoplayer.clearFocus();
		
		super.onDestroy();
	}

 
	/**
	 * Landscape hides the navigation bar, tabs, schedule button and panel, goes fullscreen, and
	 * sets the video container height to screen_width, which in landscape is the display's height.
	 * Portrait restores the bars and panel and shows the schedule button only when a current
	 * program exists.
	 */
	private void setOrientationDesign() {
		if(landscape) {
			layoutNaviBar.setVisibility(View.GONE);	//navibar
			tab.setVisibility(View.GONE);	//tab버튼바 없애												
			mLayoutVideo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, screen_width));
			mBtnSchedule.setVisibility(View.GONE);
						
			mFragment_detail_contents.setVisibility(View.INVISIBLE);
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);				
		}
		else {
			layoutNaviBar.setVisibility(View.VISIBLE);	//navibar
			tab.setVisibility(View.VISIBLE);
			mLayoutVideo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			if( mScheduleInfo != null && mScheduleInfo.getCurrnetJSON()!= null && mBtnSchedule!=null) {
				mBtnSchedule.setVisibility(View.VISIBLE);
			}
			mFragment_detail_contents.setVisibility(View.VISIBLE);
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);				
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every orientation other than landscape is handled as portrait.
		landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		setOrientationDesign();
		// Recomputes the aspect fit for the new orientation, because resize reads landscape to
		// choose the available width and height.
		resize();
		
	}

	
	//-----------
	//Design
	//-----------
	//동영상 시작
	private void startVideo() {
		// True only when live_on is "true"; otherwise setDegisn shows the off-air image and no
		// stream is opened.
		boolean on_air = setDegisn();
		if(on_air) {
			resize();	//크기 reset
			handlerMessage.sendMessage(Message.obtain(handlerMessage,WAIT,0,0));//스피너끄기
			mVideoProgress.setVisibility(View.VISIBLE);
			try{
				JSONObject item = mJsonContentsData.getJSONArray("items").getJSONObject(0).getJSONArray("data").getJSONObject(0);
			
				// The flags are tested in order, so 3G takes precedence over Wi-Fi or WiMAX when
				// more than one is set.
				if(Common.NETWORK_3G ) {
					mVideoUrl = item.getString("url_3g");
				}
				else if(Common.NETWORK_WIFI || Common.NETWORK_WIMAX) {
					mVideoUrl = item.getString("url");					
				}
				else if(Common.NETWORK_NOT_CONNECTED) {
					mVideoProgress.setVisibility(View.GONE);
					
					Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, R.string.failure_of_network_message, this, false);
					return;
				}
				
				// Setting the URI starts asynchronous preparation; playback is started by
				// onPrepared, not here.
				mVideoplayer.setVideoURI(Uri.parse(mVideoUrl));
				mVideoplayer.setOnErrorListener(this);
				mVideoplayer.setOnPreparedListener(this);	
			}
			catch(Exception e) {
				onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);	// no stream address: hide the spinner and say so
			}			
		}
	}
	
	/**
	 * Sets the title from ct_name whether or not the channel is live, and starts the schedule
	 * fetch only when it is.
	 */
	private boolean setDegisn() {	//video play on_air체크 and video thumbnail set / live_on true, false
		boolean on_air=false;
		if( mJsonContentsData == null) return on_air;	//error
				
		try{
			JSONObject head = mJsonContentsData.getJSONArray("items").getJSONObject(0);
			JSONObject item = head.getJSONArray("data").getJSONObject(0);
			setTitle(head.getString("ct_name"));
			
			if(item.getString("live_on").equals("true")) {	//live_on
				mImgThumbnail.setVisibility(View.GONE);
				on_air = true;
				getScheduleThread();		//일정잡기
			}
			else {
				mImgThumbnail.setImageResource(R.drawable.img_live_off);
				mImgThumbnail.setVisibility(View.VISIBLE);
			}			
		}catch(Exception e) {
			
		}		
		return on_air;
	}
	

	/**
	 * Sends a fire-and-forget view-log request on its own thread; the response is ignored.
	 */
	private void contentCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					HashMap<String, String> coutView_params = new HashMap<String, String>();
					
					coutView_params.put("idx", mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					coutView_params.put("st_guid", Config.station.getString("st_guid"));
					coutView_params.put("action_from", "A");
					coutView_params.put("devide", "android");
					coutView_params.put("ver", Config.station.getString("ver"));
					String url = "http://www.app-host.example/server/addActivityLog.php";
					
					//전송
					HttpRequest.getString(m_context, url, HttpRequest.Method.GET, coutView_params, false, false);
				}catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * On a worker thread, fetches the like and comment counts with the login cookies, then the
	 * chat user count, then hands the result to the detail fragment on the UI thread. When the
	 * property result code is not "000" the counts stay unset, but the chat count is still fetched
	 * and the fragment is still updated.
	 */
	private void setContentsProperty() {
		new Thread(new Runnable() {
			@Override
			public void run() {	
				try{
					HashMap<String, String> params = new HashMap<String, String>();					
					params.put("ver", "1");		//version format - ex)1, 1.1.2
					params.put("ct_idx", mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					params.put("in_cmt_count", "true");	//comment_count 갖고오기 - "true" or "false"
					params.put("in_like_count", "true");	//like_count 갖고오기 - "true" or "false"
					params.put("in_like_it", "true");		//현재로그인된 사용자 좋아요 여부 갖고오기 - "true" or "false"

					String cookieString = Util.getCookie(m_context, URL.LOGIN_DOMAIN);
					Cookie[] cookies = Util.parseCookieString(cookieString, ".app-host.example");
					String url = "https://api.app-host.example/ct_property.php";	                
					String content = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false, cookies);
					JSONObject response = new JSONObject(content);
					
					DetailContentsInfo contentDetailData = new DetailContentsInfo();
					if (HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {	//response
						//mLikeCount, mIsLike, mCommentCount
						contentDetailData.mLikeCount = response.getString("like_count");
						contentDetailData.mCommentCount = response.getString("cmt_count");
						// A missing like_it only logs a warning, so the counts read above are
						// kept.
						try {
						contentDetailData.mIsLike = response.getString("like_it");
						}catch(Exception e) {
							Log.w(getClass().getName(), "like_it is null");
						}
						
					}
					
					//채팅 수 갖고오기
					content = HttpRequest.getString(m_context, "http://chat2.app-host.example/chat_channel/" 
							+ mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ch_guid"), HttpRequest.Method.GET, null, false, false);
					try {
						JSONObject response1 = new JSONObject(content);
						contentDetailData.mChatCount = response1.getString("user_count");
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					// The fragment is updated through the handler so the view change happens on
					// the UI thread; the lookup uses the same class-name tag as
					// setDetailContentsDesign.
					handlerMessage.post(new Runnable() {			
						@Override
						public void run() {
							Fragment fragmentDetailClass = fragmentManager.findFragmentByTag(FragmentDetailContents.class.getName());
							if(fragmentDetailClass!=null) {
								((FragmentDetailContents.DetailContents)fragmentDetailClass).setContentsDesign(contentDetailData);
							}							
						}
					});									
				}
				catch(Exception e) {
					e.printStackTrace();
				}	
			}
		}).start();
	}

	/**
	 * Builds a DetailContentsInfo from the content item or from the current program and passes it
	 * to the detail fragment. SCHEDULE with no current program returns without touching the
	 * fragment.
	 */
	private void setDetailData(DESIGN_TYPE type) { //콘텐츠에 따라서 fragment 다시잡아주기
		DetailContentsInfo contentDetailData = new DetailContentsInfo();
		
		try{
			switch(type) {
			case CONTENTS :
				if(mJsonContentsData!=null) {
					contentDetailData.mCtGuid = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					contentDetailData.mChThumb = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_thumbnail"));
					contentDetailData.mCtName = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_name"));
					contentDetailData.mDate= Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_pubDate"));
					contentDetailData.mDesc= Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_desc"));
					contentDetailData.mViewCount= Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_views"));
				}
				
				break;
			case SCHEDULE :
				if(mScheduleInfo.getCurrnetJSON()!= null) {					
					// A blank program thumbnail falls back to the content thumbnail.
					contentDetailData.mChThumb = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("thumb")).equals("") ? 
							mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_thumbnail") : mScheduleInfo.getCurrnetJSON().getString("thumb");
					contentDetailData.mCtName = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("name"));
					
					// Example: start "21:00" and end "22:00" give "21:00 ~ 22:00"; an empty start
					// gives "" even when end is set.
					String sDate = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("start"));
					sDate = sDate + (sDate.equals("") ? "" : " ~ ");					//date 있을때만
					sDate = sDate + (sDate.equals("") ? "" : Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("end")));
					
					contentDetailData.mDate = sDate;
					contentDetailData.mDesc= Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("desc"));					
				}
				else {					
					return;
				}				
				break;
			}
			
			Fragment fragmentDetailClass = fragmentManager.findFragmentByTag(FragmentDetailContents.class.getName());
			
			if(fragmentDetailClass!=null) {
				((FragmentDetailContents.DetailContents)fragmentDetailClass).setContentsDesign(contentDetailData);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private enum FRAGMENT_TYPE {
		DETAIL_CONTENTS,
		TALK,
		COMMENTS;
	}


	/**
	 * Runs on a worker thread: shows the spinner, requests one item (page 1, cpp 1) for the
	 * sender's guid, parses it, and posts START_VIDEO before SET_CONTENTS_DESIGN. The spinner is
	 * hidden at the end even when the request or parse fails.
	 */
	private Runnable initContents = new Runnable() {
		public void run() {			
			handlerMessage.sendMessage(Message.obtain(handlerMessage,WAIT,1,0));//스피너키기
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("ver", "4");
				params.put("st_guid", Config.station.getString("st_guid"));
				params.put("ch_type", "G");
				// Category and home senders ask by content guid across all channels; a channel
				// sender asks by channel guid alone.
				if(mSenderType == SENDER_TYPE.CATEGORY || mSenderType == SENDER_TYPE.HOME) {
					params.put("ct_guid",mGuid);
					params.put("ch_guid", "all");
				}
				else {					
					params.put("ch_guid", mGuid);
				}
				params.put("page", "1");
				params.put("cpp", "1");
				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());

				String url = "http://www.app-host.example/json/content.php";

				String content = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false);
				
				try {
					// The field is assigned before the messages are posted, so both handlers see
					// the parsed data.
					mJsonContentsData = new JSONObject(content);
					
					handlerMessage.sendMessage(Message.obtain(handlerMessage,
							START_VIDEO, -1, -1));
					
					handlerMessage.sendMessage(Message.obtain(handlerMessage,SET_CONTENTS_DESIGN, -1, -1));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			handlerMessage.sendMessage(Message.obtain(handlerMessage,WAIT,0,0));//스피너끄기
		}
	};

	/**
	 * Switches the panel fragment. A fragment other than the detail one is removed first, while
	 * the detail fragment is created once and kept under its class-name tag. TALK and COMMENTS
	 * build a new fragment each time from ch_guid or ct_guid. Any exception is swallowed, and then
	 * no transaction is committed.
	 */
	private void setDetailContentsDesign(FRAGMENT_TYPE type) {
		try{
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			
			if(fragmentClass!=null && !fragmentClass.getClass().equals(FragmentDetailContents.class)) {	//상세페이지 프레그먼트가 아닐 경우
				fragmentTransaction.remove(fragmentClass.getFragment());
			}
			
			switch(type) {
			case DETAIL_CONTENTS :		//상세페이지 컨텐츠
				if(fragmentClass==null) {
					// Button callbacks from the detail fragment: setProperty reloads the counts,
					// the comment button opens the comments fragment, and the like button does
					// nothing here.
					fragmentClass = new FragmentDetailContents(new FragmentDetailContents.DetailBtnClickListener() {
						@Override
						public void setProperty() {
							setContentsProperty();
						}
						@Override
						public void btnLikeClick() {
						}
						@Override
						public void btnCommentClick() {
							setDetailContentsDesign(FRAGMENT_TYPE.COMMENTS);
						}
					},null,FragmentDetailContents.DETAIL_CONTENT_TYPE.VIDEO);
					
					fragmentTransaction.add(R.id.fragment_detail_contents, fragmentClass.getFragment(), FragmentDetailContents.class.getName());
				}
				break;		
			case TALK :	//채팅
				fragmentClass = new FragmentChat(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ch_guid"));
				fragmentTransaction.add(R.id.fragment_detail_contents, fragmentClass.getFragment());
				break;
			case COMMENTS :		//댓글
				fragmentClass = new FragmentComment(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
				fragmentTransaction.add(R.id.fragment_detail_contents, fragmentClass.getFragment());
				break;
			}
			
			fragmentClass.setCloseFragmentListner(new FragmentView.CloseFragmentListener() {				
				@Override
				public void onCloseFragment() {
					mFragType = FRAGMENT_TYPE.DETAIL_CONTENTS;
				}
			});
			
			mFragType = type;
			if(fragmentClass!=null) {
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();		
			}
		}
		catch(Exception e) {			
		}		
	}
	
	/**
	 * Returns the milliseconds from current until the program's end, or -1 when the end is not
	 * later or either string fails to parse. Example: an end of 22:00 and a current time of
	 * 21:30:00 on the same schedule date give 1,800,000.
	 */
	private long getNextProgramTerm(String date, String end, String current) {		
		long term = -1;
		
		try {
			SimpleDateFormat newFormat = new SimpleDateFormat("yyyy.MM.ddHH:mm");
			// date arrives as yyyy.MM.dd and end as HH:mm, so concatenating them fits the pattern
			// with no separator between them.
			Date endDate = newFormat.parse(date + end);
			
			newFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date currentDate = newFormat.parse(current);
			
			if(endDate.getTime() > currentDate.getTime()) {
				term = endDate.getTime() - currentDate.getTime();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return term;
	}
	
	/**
	 * Arms a one-shot timer that posts CHANGE_SCHEDULE when the current program ends. current must
	 * be yyyyMMddHHmmss; when it is blank, it is built from the schedule date without dots plus
	 * the program's start time without colons plus "00" seconds.
	 */
	private void setBroadcastThumbSchedule(JSONObject jsonobject, String current) {//현재 방송중인 스케줄이 끝날 때의 타이머 셋팅
		try {
			//Current Time							
			if(Util.TrimOrEmpty(current).equals("")) {	//현재시간
				String current_date = jsonobject.getString("date").replace(".", "");
				String current_hhmmss = mScheduleInfo.getCurrnetJSON().getString("start").replace(":", "") + "00";
				
				current = current_date + current_hhmmss;	
			}
			
			long term = getNextProgramTerm(jsonobject.getString("date"), mScheduleInfo.getCurrnetJSON().getString("end"), current);
			if(term != -1) {
				// A new Timer is made for each program; its task clears the field before posting,
				// so CHANGE_SCHEDULE sees no stale timer.
				mNextScheduleTimer = new Timer();
			    
			    //컨텐츠 스케줄 타이머 생성
		       TimerTask changeThumbnailTask = new TimerTask() {
					@Override
					public void run() {
						// Cleared before the change is handed on, so it never clears the timer
						// that the change arms for the next program.
						mNextScheduleTimer = null;
						
						handlerMessage.sendMessage(Message.obtain(handlerMessage, CHANGE_SCHEDULE, -1, -1));
					}
				};
								
				// Fires one second early when more than a second remains; for example, 1,800,000
				// becomes 1,799,000.
				if(term>1000) term = term - 1000;	
				mNextScheduleTimer.schedule(changeThumbnailTask, term);		            
			}

		}
		catch(Exception e) {
			
		}
	}

	/**
	 * Acts only when the response holds exactly one channel with a non-blank onair id. It finds
	 * that id in the program list, records the current entry, index, total and next entry, shows
	 * the schedule button in portrait, and arms the timer with the server's timezone_current_date
	 * as now.
	 */
	private void setScheduleDesign() {
		try {
			if(mJsonScheduleData!=null) {	//program schedule
				JSONArray channels = mJsonScheduleData.getJSONArray("channels");
				JSONObject channel_schedule = null;

				if(channels.length()==1) {	//채널이 존재시
					channel_schedule = channels.getJSONObject(0);
					mOnAir = channel_schedule.getString("onair");			
					if(!Util.TrimOrEmpty(mOnAir).equals("")) {
						JSONArray jsonProgram = channel_schedule.getJSONArray("program");
						// When no program id matches, the index keeps its earlier value (-1 at
						// first), so no current, next or timer is set.
						for(int i=0; i<jsonProgram.length(); i++) {
							JSONObject item = jsonProgram.getJSONObject(i);
							String id = item.getString("id");
							
							if(mOnAir.equals(id)) {								
								mScheduleInfo.setCurrentJSON(jsonProgram.getJSONObject(i));								
								mScheduleInfo.setCurrentIndex(i);
								break;
							}
						}		
						
						//목록수
						mScheduleInfo.setScheduleTotalCount(jsonProgram.length());
										
						//다음 스케줄 넣을 수 있을 경우
						if((mScheduleInfo.getCurrentIndex() != -1) && (mScheduleInfo.getScheduleTotalCount() -1 > mScheduleInfo.getCurrentIndex())) 
							mScheduleInfo.setNextJson(jsonProgram.getJSONObject(mScheduleInfo.getCurrentIndex() + 1));
										
										
						if(mScheduleInfo.getCurrnetJSON()!=null) {
							if(mBtnSchedule!=null && !landscape) mBtnSchedule.setVisibility(View.VISIBLE);
							setBroadcastThumbSchedule(channel_schedule, channel_schedule.getString("timezone_current_date"));
						}
					}
				}
			}
					
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Blocking GET of today's schedule, with programs, for the content's channel, sent with the
	 * group-login cookies. The request repeats while the network flag says connected and no
	 * response has come back. Returns null if reading the guid or cookies throws.
	 */
	private String getSchedule() {
		String result = null;
		try{
			String ch_guid = mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ch_guid");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ver" , "2");				//version format - ex)1, 1.1.2
			params.put("ch_idx" , ch_guid);			//channel idx
			params.put("date" , "now");				//date 값 { now/ 날짜(yyyy.mm.dd)
			params.put("in_program" , "true");
			String cookieString = Util.getCookie(getApplicationContext(), URL.GROUP_LOGIN_FOR_APP);
			Cookie[] cookies = Util.parseCookieString(cookieString, ".app-host.example");

			String url = "https://api.app-host.example/live_schedule.php";
			do {
				result = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, params, false, false, cookies);
			} while(!Common.NETWORK_NOT_CONNECTED && result == null);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * On a worker thread: logs in through the group API first if no cookie exists, then fetches
	 * the schedule. Result code "305" triggers one more login and fetch; processing continues only
	 * on "000", which stores the response and posts SET_SCHEDULE_DESIGN.
	 */
	private void getScheduleThread() {
		mScheduleThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String cookieString = Util.getCookie(getApplicationContext(), URL.GROUP_LOGIN_FOR_APP);
				if(Util.TrimOrEmpty(cookieString).equals("")) {
					Config.loginByGroupAPI(getApplicationContext());
				}
				
				String result = getSchedule();
				
				try {
					JSONObject response = new JSONObject(result);
					if(HttpRequest.getWelvivanAPI2ResultCode(response).equals("305")) {	//아이디 없을때
						Config.loginByGroupAPI(getApplicationContext());
						
						result = getSchedule();
						
						response = new JSONObject(result);
						if(HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {
							
						}
						else {
							return;
						}
					}
					else if(HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {
						
					}
					else {
						return;
					}
					
					mJsonScheduleData = response;
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_SCHEDULE_DESIGN, -1, -1));
					
				}catch(Exception e) {
					e.printStackTrace();
				}				
				
			}
		});
		
		mScheduleThread.start();
	}
	
	
	/**
    * 비율 리사이징 실행
    */
    public void resize() {   
    	int w = (landscape)?screen_height:screen_width;
    	int h = (landscape)?screen_width:screen_height;
    	int result_w, result_h;
        if (media_width > 0 && media_height > 0) {
	        float temp_w = media_width;
	        float temp_h = media_height;
	        float temp_mw = w;
	        float temp_mh = h;
	        float temp_factor = temp_mw / temp_w;
	        
	        temp_w = temp_w * temp_factor;
	        temp_h = temp_h * temp_factor;
	        
	        if (temp_h > temp_mh) {
	        	temp_factor = temp_mh / temp_h;
	        	temp_w = temp_w * temp_factor;
	        	temp_h = temp_h * temp_factor;
	        }
	        
	        result_w = (int)temp_w;
	        result_h = (int)temp_h;        
        } else {
        	// Before the video size is known, the box is the portrait width by 177 dp.
        	result_w = screen_width;
        	result_h = Util.dip2px(m_context, 177);	//디폴트 높이
        }
        mVideoplayer.setDimensions(result_w, result_h);
        mVideoplayer.getHolder().setFixedSize(result_w, result_h);        
    }
	
    
    /**
     * Changes the icon only when the tag holds the opposite state, so repeated calls with the same
     * value do nothing.
     */
    private void setVolumImage(boolean isOn) {
    	if(isOn) {
			if(mBtnVolume.getTag().equals(!isOn)) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_on);					
				mBtnVolume.setTag(isOn);
			}						
		} else {
			if(mBtnVolume.getTag().equals(!isOn)) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_off);					
				mBtnVolume.setTag(isOn);
			}						
		}
    }
    
    private boolean getVolumImageOn() {
    	return (Boolean)mBtnVolume.getTag();
    }
    
    //음량 control
    private void changeVolume(int volume) {
    	// Same-value and out-of-range requests are ignored, so volume keys at 0 or at the maximum
    	// change nothing. A valid value updates the stream, seek bar, mirror field and icon
    	// together.
    	if(mCurrentVolume != volume) {
			if((volume >= 0) && (volume <= mMaxVolume)) {
				am.setStreamVolume(mStreamType, volume, 0);
				mSeekBarVolume.setProgress(volume);
				mCurrentVolume = volume;
				if(mCurrentVolume == 0) {
					setVolumImage(false);
				} else {
					setVolumImage(true);
				}
			}
		}
    }
    
    //media event key
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and routed through changeVolume so the seek bar and icon follow
		// the change; other keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			changeVolume(mCurrentVolume + 1);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			changeVolume(mCurrentVolume - 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    //Video Callback
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		media_width = width;
		media_height = height;
		if (media_width > 0 && media_height > 0) {        
			ServerAudioInfo.stop();
			resize();
        	mVideoplayer.requestFocus();
        	mVideoplayer.start(); 
        	mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_pause);        	
        	mp.setOnVideoSizeChangedListener(null);        	
        }
	}
    /**
     * With known dimensions, stops any server audio, sizes the view, starts playback and shows the
     * controls for 3 seconds; otherwise it waits for onVideoSizeChanged.
     */
    public void onPrepared(MediaPlayer mp) {		
		media_width = mp.getVideoWidth();
		media_height = mp.getVideoHeight();
		
		mVideoProgress.setVisibility(View.GONE);
        if (media_width > 0 && media_height > 0) {
			try {	//재생 중인 오디오 정지
				ServerAudioInfo.stop();
			} catch(Exception e) {
				e.printStackTrace();
			}
        	resize();
        	mVideoplayer.requestFocus();
        	mVideoplayer.start();  
        	
        	mLayoutControl.setVisibility(View.VISIBLE);
    		handlerMessage.postDelayed(new Runnable() {
				public void run() {
					mLayoutControl.setVisibility(View.GONE);
				}
			}, 3000);
        	
        	mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_pause);        	
        }else {
        	mp.setOnVideoSizeChangedListener(this);        	
        }       

	}
    /**
     * Logs the codes, hides the spinner and shows a dialog whose OK button restores the play icon.
     * Returning true tells the media player the error was handled, so its completion listener is
     * not called.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MediaPlayer Error CallBack = ", "Error what : " + what + ", Extra : " + extra);		
		mVideoProgress.setVisibility(View.GONE);
		new AlertDialog.Builder(this)
                .setTitle(getText(R.string.three_title))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                         mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_play);             		
                    }
                })
                .show();
		return true;
	}
    
    
///////////////////////////////////////////OnClickListener//////////////////////////////////////////////////////////////////
    public void onClick(View v) {
    	if(v == mBtnVolume) {	//mute
			// Muting sets the stream to 0 but keeps mCurrentVolume; unmuting restores that value,
			// and does nothing when it is 0.
			if(getVolumImageOn()) {
				am.setStreamVolume(mStreamType, 0, 0);				
				setVolumImage(false);
			} else {
				if(mCurrentVolume != 0) {
					am.setStreamVolume(mStreamType, mCurrentVolume, 0);		
					setVolumImage(true);
				}				
			}
    	}else if(v == mBtnSchedule) {
    		Intent intent = new Intent(this, TransparentScheduleDialog.class);
    		// The dialog receives the schedule as a JSON string together with the on-air id.
    		intent.putExtra("SCHEDULE", mJsonScheduleData.toString());
    		intent.putExtra("CURRENT_ONAIR_ID", mOnAir);
    		startActivity(intent);
    		overridePendingTransition(0,0);
    	}else if(v == mBtnPlayStop) {
    		// Stopping ends playback, so playing again re-sets the URI and shows the spinner until
    		// onPrepared starts it.
    		if(mVideoplayer.isPlaying()) {
    			mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_play);
    			mVideoplayer.stopPlayback();
    		}else {
    			mVideoProgress.setVisibility(View.VISIBLE);
    			mVideoplayer.setVideoURI(Uri.parse(mVideoUrl));
    			mVideoplayer.setOnErrorListener(this);
    			mVideoplayer.setOnPreparedListener(this);   		
    			
    		}		    		
    	}else if(v == btnSearchRight) {	//채팅버튼
    		// The chat button opens the chat fragment unless it is already shown.
    		if(!mFragType.equals(FRAGMENT_TYPE.TALK)) {
    			setDetailContentsDesign(FRAGMENT_TYPE.TALK);
    		}    		
			
		}else if(v == mLayoutVideo) {
			// A tap on the video toggles the control bar.
			mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
    	else {
    		super.onClick(v);
    	}
    }

    /**
     * Tracks the current program, the next one and the current index within channels[0].program;
     * -1 in the index or total means not yet set.
     */
    class ChangeScheduleInfo {
    	private JSONObject mCurrentJSONObject;
    	private JSONObject mNextJSONObject;
    	private int mCurrentIndex = -1;
    	private int mScheduleTotalCount = -1;
    			
    	public void setCurrentJSON(JSONObject obj) {
    		mCurrentJSONObject = obj;
    	}
    	public void setNextJson(JSONObject obj) {
    		mNextJSONObject = obj;
    	}
    	public void setCurrentIndex(int index) {
    		mCurrentIndex = index;
    	}
    	public void setScheduleTotalCount(int count) {
    		mScheduleTotalCount = count;
    	}
    	
    	public JSONObject getCurrnetJSON() {
    		return mCurrentJSONObject;
    	}
    	public JSONObject getNextJson() {
    		return mNextJSONObject;
    	}
    	public int getCurrentIndex() {
    		return mCurrentIndex;
    	}
    	public int getScheduleTotalCount() {
    		return mScheduleTotalCount;
    	}
    }
    
    /**
     * Chooses whether setDetailData reads the content item or the current program.
     */
    public enum DESIGN_TYPE {
    	CONTENTS,
    	SCHEDULE
    }
}
