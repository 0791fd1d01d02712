/*
 * Plays a live audio stream and keeps a panel of program details in step with the channel's
 * broadcast schedule. Unless the screen was opened with the RETURN sender, a background runnable
 * fetches the content JSON and then posts START_AUDIO and SET_DESIGN to handlerMessage. Design
 * setup fetches the schedule on another thread, and SET_SCHEDULE_DESIGN then picks the program
 * that is on air and arms a Timer that fires CHANGE_THUMBNAIL when that program ends, so the next
 * program moves into place. All UI changes are made through handlerMessage or view posts, because
 * network calls and timers run off the main thread. The static half owns the shared MediaPlayer in
 * ActAudioPlayer.urlMediaPlayer, together with a retry timer that tries to restart playback after
 * the stream completes.
 */
package com.welvivan.app.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class ActLiveAudioPlayer extends ActTabNavigation implements View.OnClickListener {

	/**
	 * Intent extra key that holds a SENDER_TYPE value; onCreate maps it with fromInteger, and a
	 * missing extra defaults to 0 (CATEGORY).
	 */
	public static final String SENDER = "SENDER";
	/**
	 * Message codes for handlerMessage. WAIT, shown or hidden by arg1, comes from the parent
	 * class.
	 */
	private final int SET_DESIGN = 2;
	private final int START_AUDIO = 3;
	private final int SET_SCHEDULE_DESIGN = 4;
	private final int CHANGE_THUMBNAIL = 5;
	private final int SET_DETAIL_VIEW_GONE_TIMER = 6;

	private ImageView mImgBgAnimation;
	private WebImage mImgThumbnail;
	private ImageView mImgSchedule;
	private ImageButton mBtnPlayStop;
	private ImageButton mBtnVolume;
	private FrameLayout mFragment_detail_contents;
	/**
	 * Last successful schedule response (result code "000"). CHANGE_THUMBNAIL and the schedule
	 * dialog read program entries from channels[0].program.
	 */
	private JSONObject mJsonScheduleData;
	private SeekBar mSeekBarVolume;

	private AudioManager am;
	/**
	 * Volume last applied through this screen. Muting with the button sets the stream to 0 but
	 * leaves this value unchanged, so unmuting can restore it.
	 */
	private int mCurrentVolume;
	private int mMaxVolume;
	private int mStreamType;

	private SENDER_TYPE mSenderType;
	private JSONObject mJsonContentsData;
	private String mGuid;
	/**
	 * Id of the program currently on air. It starts from the schedule's "onair" field, moves
	 * forward on each CHANGE_THUMBNAIL and is passed to the schedule dialog.
	 */
	private String mOnAir;
	
	private Thread mScheduleThread;
	private Timer mNextScheduleTimer;
	/**
	 * Pending task that hides the detail panel after 5 s. It is null when nothing is pending, and
	 * every path that keeps the panel open cancels it and sets it to null.
	 */
	private Timer mContentsDetailGoneTimer;
	
	/**
	 * Holds the current and next program plus its index, shared between the UI-thread handler
	 * cases and the schedule methods.
	 */
	private ChangeScheduleInfo mScheduleInfo;

	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;
	private FragmentView fragmentClass;
	/**
	 * Kind of fragment shown last. The close listener resets it to DETAIL_CONTENTS, and the chat
	 * button uses it to avoid adding a second chat fragment.
	 */
	private FRAGMENT_TYPE mFragType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A restored state marked "PAUSE" returns right after super.onCreate, so no views are
        // wired and no content is loaded on that path.
        if (savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false)) {
        	return;
        }
		
		img_background.setVisibility(View.GONE);
		handlerMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case WAIT:
							// arg1 of 1 shows the transparent progress dialog and 0 hides it;
							// every background job sends 1 first and 0 when it finishes.
							boolean isStartProGress = (msg.arg1 == 1) ? true : false;
							Common.showTransparentDialog(m_context, isStartProGress, true);
							break;
						case SET_DESIGN:
							setDegisn();
							setContentsProperty();
							break;

						// Playback starts before the view count is logged; both read
						// mJsonContentsData, which initContents set just before posting this
						// message.
						case START_AUDIO:
							startLiveAudio();
							contentCount();
							break;

						case SET_SCHEDULE_DESIGN:
							setScheduleDesign();
							setDetailData(ActLiveVideoPlayer.DESIGN_TYPE.SCHEDULE, false);
							break;
						// Runs when the current program's end time arrives. It swaps the
						// thumbnail, makes the next program current, advances the index and arms
						// the timer again for the new program.
						case CHANGE_THUMBNAIL:
							String url = null;
							if (mScheduleInfo.getNextJson() != null) {
								url = mScheduleInfo.getNextJson().getString("thumb");
							}
							
							if (!Util.TrimOrEmpty(url).equals("")) {
								// The old image is copied into the background view first, so it
								// stays visible while the new thumbnail loads over it.
								mImgBgAnimation.setImageDrawable(mImgThumbnail.getDrawable());
								mImgThumbnail.load(url, false, false);
							} else {
								mImgBgAnimation.setImageDrawable(mImgThumbnail.getDrawable());
								if (!Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("thumb")).equals("")) {
									if (!mScheduleInfo.getCurrnetJSON().getString("thumb").equals(
												ServerAudioInfo.getInstance().getContentUrlThumbnail())
									) {
										mImgThumbnail.load(ServerAudioInfo.getInstance().getContentUrlThumbnail(), true, true);
									}
								} else {
									mImgThumbnail.load(ServerAudioInfo.getInstance().getContentUrlThumbnail(), true, true);
								}
							}

							if (mScheduleInfo.getNextJson() != null) {
								mScheduleInfo.setCurrentJSON(mScheduleInfo.getNextJson());
								mOnAir = mScheduleInfo.getCurrnetJSON().getString("id");
							} else {
								mScheduleInfo.setCurrentJSON(null);
							}
							
							// The index advances even when no next program existed, so a later
							// check of index + 1 against the total still works out to no next
							// entry.
							mScheduleInfo.setCurrentIndex(mScheduleInfo.getCurrentIndex() + 1);
							if (mScheduleInfo.getCurrnetJSON() != null) {
								setDetailData(ActLiveVideoPlayer.DESIGN_TYPE.SCHEDULE, false);

								// Example: with 5 programs and the index now 3, entry 4 becomes
								// next; at index 4, 5 is not below 5, so next becomes null and the
								// chain ends after this program.
								if (mScheduleInfo.getCurrentIndex() + 1 < mScheduleInfo.getScheduleTotalCount()) {
									mScheduleInfo.setNextJson(
											mJsonScheduleData.getJSONArray("channels")
																	.getJSONObject(0)
																	.getJSONArray("program")
																	.getJSONObject(mScheduleInfo.getCurrentIndex() + 1));
								} else {
									mScheduleInfo.setNextJson(null);
								}
								
								// A null time makes setBroadcastThumbSchedule measure from the new
								// program's start, so the timer lasts the whole program.
								setBroadcastThumbSchedule(mJsonScheduleData.getJSONArray("channels").getJSONObject(0), null);								
							} else {
								// With no current program left, the panel goes back to the
								// content's own details.
								setDetailData(ActLiveVideoPlayer.DESIGN_TYPE.CONTENTS, false);
							}
							break;
						case SET_DETAIL_VIEW_GONE_TIMER:
							// The Timer task runs on the Timer's own thread, so the visibility
							// change is posted to the view instead of being made directly.
							mContentsDetailGoneTimer = new Timer();
							TimerTask goneDetailView = new TimerTask() {
								@Override
								public void run() {
									if (mFragment_detail_contents.getVisibility() == View.VISIBLE) {
										mFragment_detail_contents.post(new Runnable() {
											
											@Override
											public void run() {
												mFragment_detail_contents.setVisibility(View.GONE);
											}
										});
									}
									
									// The field is cleared once the task has run, so later cancel
									// checks see that nothing is pending.
									mContentsDetailGoneTimer = null;
								}
							};
							
							mContentsDetailGoneTimer.schedule(goneDetailView, 5000);
							break;
					}
				} catch (Exception e) {
				
				}
			}
		};

		// Created before any handler message can arrive, because CHANGE_THUMBNAIL and
		// setDetailData read it.
		mScheduleInfo = this.new ChangeScheduleInfo();
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.audio_live_player, layoutContent);
		mImgBgAnimation = (ImageView) findViewById(R.id.imgBgAnimation);

		mImgThumbnail = (WebImage) findViewById(R.id.imgThumbnail);
		mImgThumbnail.setOnClickListener(this);

		mImgSchedule = (ImageView) findViewById(R.id.imgSchedule);
		mImgSchedule.setOnClickListener(this);

		mBtnPlayStop = (ImageButton) findViewById(R.id.btnPlayStop);
		mBtnPlayStop.setOnClickListener(this);

		mBtnVolume = (ImageButton) findViewById(R.id.btnVolume);
		// The tag holds a Boolean for whether the volume icon shows "on"; setVolumImage and
		// getVolumImageOn rely on it always being a Boolean.
		mBtnVolume.setTag(true);
		mBtnVolume.setOnClickListener(this);

		mSeekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mStreamType = AudioManager.STREAM_MUSIC;
		// The seek bar is scaled to the device's own range for the music stream, so its progress
		// equals the stream volume index.
		mCurrentVolume = am.getStreamVolume(mStreamType);
		mMaxVolume = am.getStreamMaxVolume(mStreamType);
		mSeekBarVolume.setMax(mMaxVolume);
		mSeekBarVolume.setProgress(mCurrentVolume);
		
		if(mCurrentVolume == 0) {
			setVolumImage(false);
		}
		
		mSeekBarVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		
		mFragment_detail_contents = (FrameLayout) findViewById(R.id.fragment_detail_contents);
		
		Intent intent = getIntent();
		// Category and home open by content guid, a channel opens by channel guid, and RETURN
		// opens with no guid because it reuses what is already playing.
		switch (SENDER_TYPE.fromInteger(intent.getIntExtra(SENDER, 0))) {
			case CATEGORY:
				mSenderType = SENDER_TYPE.CATEGORY;
				mGuid = intent.getStringExtra("ct_guid");
				break;
	
			case CHANNEL:
				mSenderType = SENDER_TYPE.CHANNEL;
				mGuid = intent.getStringExtra("ch_guid");
				break;
	
			case HOME:
				mSenderType = SENDER_TYPE.HOME;
				mGuid = intent.getStringExtra("ct_guid");
				break;

			case RETURN:
				mSenderType = SENDER_TYPE.RETURN;
				break;
		}
		
		if (Common.NETWORK_NOT_CONNECTED) {
			Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, 
											 R.string.failure_of_network_message,
											 this, 
											 false);
		} else {
			btnSearchRight.setBackgroundResource(R.drawable.btn_chat_selector);
			btnSearchRight.setVisibility(View.VISIBLE);
			
			// The detail fragment is added before any data arrives; its onCreateView callback
			// starts the RETURN flow, and setDetailData fills it in later.
			setDetailContentsDesign(FRAGMENT_TYPE.DETAIL_CONTENTS);			
			
			// Returning to a stream that is already loaded only syncs the button with the shared
			// media state and reuses the stored live JSON; nothing is fetched again.
			if (mSenderType == SENDER_TYPE.RETURN) {
				switch (ServerAudioInfo.mediaState) {
					case PAUSE:
					case PALY:
						setPlayView();
						break;
	
					case STOP:
						setStopView();
						break;
				}

				if (ServerAudioInfo.getInstance().getJsonLiveData() != null)
					mJsonContentsData = ServerAudioInfo.getInstance().getJsonLiveData();
				
			} else {
				new Thread(initContents).start();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling both timers stops their tasks from posting to handlerMessage after the
		// activity is gone.
		try {
			if (mNextScheduleTimer != null) {
				mNextScheduleTimer.cancel();
				mNextScheduleTimer = null;
			}
			
			if (mContentsDetailGoneTimer != null) {
				mContentsDetailGoneTimer.cancel();
				mContentsDetailGoneTimer = null;
			}
		} catch (Exception e) {}
		
		super.onDestroy();
	}
	
	/**
	 * Picks the stream URL for the current network type, and reuses the player when that URL is
	 * already loaded.
	 */
	private void startLiveAudio() {
		try {
			String url = null;
			// Every reader of mJsonContentsData uses only the first item and the first entry of
			// its data array.
			JSONObject item = mJsonContentsData.getJSONArray("items").getJSONObject(0);
			JSONObject dataOfItem = item.getJSONArray("data").getJSONObject(0);
			if (Common.NETWORK_3G) {
				url = dataOfItem.getString("url_3g");
			} else if (Common.NETWORK_WIFI || Common.NETWORK_WIMAX) {
				url = dataOfItem.getString("url");
			} else if (Common.NETWORK_NOT_CONNECTED) {
				Common.alertDialogOkMessage_Show(R.string.failure_of_network_title, 
						 R.string.failure_of_network_message,
						 this, 
						 false);
				
				return;
			}
	
			// Same stream as before: playback is started again only if it is not playing. A
			// different stream replaces the shared audio info before playing.
			if (url.equals(ServerAudioInfo.getInstance().getContentUrl())) {
				if (!ServerAudioInfo.isPlaying()) {
					playLive(m_context, handlerMessage);
				}
			} else {
				ServerAudioInfo.getInstance().resetAudioInfo();
				ServerAudioInfo.getInstance().setAudioInfo(
									url, item.getString("ch_thumbnail"),
									item.getString("ct_name"), item.getString("ch_guid"),
									true, mJsonContentsData);
				
				playLive(m_context, handlerMessage);
			}
	
			// The button shows pause after either branch, even when the stream was already
			// playing.
			setPlayView();
		} catch (Exception e) { }
	}

	/**
	 * Sets the title and thumbnail, then fills the detail panel, which also starts the schedule
	 * fetch for non-RETURN screens.
	 */
	private void setDegisn() {
		if (mSenderType == SENDER_TYPE.RETURN) {
			setTitle(ServerAudioInfo.getInstance().getContentName());
			mImgThumbnail.load(ServerAudioInfo.getInstance().getContentUrlThumbnail(), true, true);
			btnBack.setVisibility(View.VISIBLE);
		} else {
			if (mJsonContentsData != null) {
				try {
					JSONObject item = mJsonContentsData.getJSONArray("items").getJSONObject(0);
					JSONObject dataOfItem = item.getJSONArray("data").getJSONObject(0);
					setTitle(item.getString("ct_name"));
					// When live_on is not "true", the off-air image is shown, the wait dialog is
					// hidden and the method returns before setDetailData, so no schedule is
					// fetched.
					if (!dataOfItem.getString("live_on").equals("true")) {
						mImgThumbnail.setImageResource(R.drawable.img_audio_live_off);
						handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
						return;
					}
	
					mImgThumbnail.load(item.getString("ch_thumbnail"), true, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		setDetailData(ActLiveVideoPlayer.DESIGN_TYPE.CONTENTS, true);
	}

	/**
	 * Fire-and-forget view log on its own thread; the response is ignored.
	 */
	private void contentCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> coutView_params = new HashMap<String, String>(); 
					coutView_params.put("idx", mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					coutView_params.put("st_guid", Config.station.getString("st_guid"));
					coutView_params.put("action_from", "A");
					coutView_params.put("devide", "android");
					coutView_params.put("ver", Config.station.getString("ver"));
					HttpRequest.getString(m_context, "http://www.streamapp.example/server/addActivityLog.php", HttpRequest.Method.GET,
										  coutView_params ,false, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on its own thread with two requests, one for like and comment counts and one for the
	 * chat user count, then hands a single DetailContentsInfo to the fragment on the UI thread.
	 */
	private void setContentsProperty() {
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("ver", "1");
					params.put("ct_idx", 
							mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					params.put("in_cmt_count", "true");
					params.put("in_like_count", "true");
					params.put("in_like_it", "true");
					
					Cookie[] cookie = 
							Util.parseCookieString(Util.getCookie(m_context, URL.LOGIN_DOMAIN), ".streamapp.example");
					String http = HttpRequest.getString(m_context, "https://api.streamapp.example/ct_property.php", HttpRequest.Method.GET,
										  params,false, 
										  false,
										  cookie);
					
					JSONObject response = new JSONObject(http);
					final DetailContentsInfo contentDetailData = new DetailContentsInfo();
					// Like and comment counts are filled only for result code "000"; like_it may
					// be absent, and that case is only logged.
					if (HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {
						contentDetailData.mLikeCount = response.getString("like_count");
						contentDetailData.mCommentCount = response.getString("cmt_count");
						try {
							contentDetailData.mIsLike = response.getString("like_it");
						}catch (Exception e) {
							Log.w(this.getClass().getName(), "like_it is null");
						}
					}
					
					http = HttpRequest.getString(m_context, 
							 ("http://chat2.streamapp.example/chat_channel/" + mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ch_guid")), 
							 HttpRequest.Method.GET, null,false, false);
					
					// A failed chat count leaves only that field unset and does not stop the
					// update below.
					try {
						JSONObject response_user_count = new JSONObject(http);
						contentDetailData.mChatCount = response_user_count.getString("user_count");
					}catch (Exception e) {
						e.printStackTrace();
					}

					// Posting through handlerMessage moves the fragment update onto the main
					// thread, since this code runs on a worker thread.
					handlerMessage.post(new Runnable() {
						@Override
						public void run() {
							Fragment fragmentDetailClass = fragmentManager.findFragmentByTag(FragmentDetailContents.class.getName());
							if (fragmentDetailClass != null)
								((FragmentDetailContents.DetailContents) fragmentDetailClass).setContentsDesign(contentDetailData);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Builds the panel data from the content (CONTENTS) or from the current program (SCHEDULE).
	 * getSchedule is true only on the first design pass, which starts the schedule fetch.
	 */
	private void setDetailData(ActLiveVideoPlayer.DESIGN_TYPE type, boolean getSchedule) {
		DetailContentsInfo contentDetailData = new DetailContentsInfo();
		try {
			switch (type) {
				case CONTENTS:
					if (mJsonContentsData == null) return;
					contentDetailData.mCtGuid = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					contentDetailData.mChThumb = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_thumbnail"));
					contentDetailData.mCtName = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_name"));
					contentDetailData.mDate = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_pubDate"));
					contentDetailData.mViewCount = Util.TrimOrEmpty(mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_views"));
					break;
					
				case SCHEDULE:
					if (mScheduleInfo.getCurrnetJSON() == null) return;
					
					// A program with no thumbnail falls back to the content's ct_thumbnail.
					contentDetailData.mChThumb = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("thumb")).equals("")
												 ? mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_thumbnail")
												 : mScheduleInfo.getCurrnetJSON().getString("thumb");

					contentDetailData.mCtName = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("name"));
					// Example: start "10:00" and end "11:00" give "10:00 ~ 11:00"; an empty start
					// leaves the date empty and the end is dropped.
					String date = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("start"));
					date += (date.equals("")) ? "" : " ~ ";
					date += (date.equals("")) ? "" : Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("end"));
					contentDetailData.mDate = date;
					contentDetailData.mDesc = Util.TrimOrEmpty(mScheduleInfo.getCurrnetJSON().getString("desc"));
					break;
			}

			Fragment fragmentDetailClass = fragmentManager.findFragmentByTag(FragmentDetailContents.class.getName());
			if (fragmentDetailClass != null)
				((FragmentDetailContents.DetailContents) fragmentDetailClass).setContentsDesign(contentDetailData);
			
			if (type.equals(ActLiveVideoPlayer.DESIGN_TYPE.CONTENTS) && getSchedule)
				getScheduleThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a new transaction each call. A chat or comment fragment is removed before another is
	 * added, while the detail fragment is created once and then found by its class-name tag.
	 */
	private void setDetailContentsDesign(FRAGMENT_TYPE type) {
		try {
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();

			// Only a non-detail fragment is removed, so the detail panel stays while chat and
			// comments replace each other in the second container.
			if (fragmentClass != null && !fragmentClass.getClass().equals(FragmentDetailContents.class))
				fragmentTransaction.remove(fragmentClass.getFragment());

			switch (type) {
				case DETAIL_CONTENTS:
					if (fragmentClass == null)
						{
							fragmentClass = new FragmentDetailContents(
									new FragmentDetailContents.DetailBtnClickListener() {
										
										@Override public void setProperty() {
											setContentsProperty();
										}
										
										@Override public void btnLikeClick() {
											// Tapping like or comment cancels the pending
											// auto-hide, so the panel stays open while the user
											// acts on it.
											if (mContentsDetailGoneTimer != null) {
												mContentsDetailGoneTimer.cancel();
												mContentsDetailGoneTimer = null;
											}
										}
										
										@Override public void btnCommentClick() {
											if (mContentsDetailGoneTimer != null) {
												mContentsDetailGoneTimer.cancel();
												mContentsDetailGoneTimer = null;
											}
											
											setDetailContentsDesign(FRAGMENT_TYPE.COMMENTS);
										}
									},
									new FragmentDetailContents.CallBackOnCreateViewListener() {
										
										// For RETURN, design setup waits until the fragment's view
										// exists, because setDegisn writes into that fragment.
										@Override public void onCreateViewCalled() {
											if (mSenderType == SENDER_TYPE.RETURN)
												handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_DESIGN));
										}
									},
									FragmentDetailContents.DETAIL_CONTENT_TYPE.AUDIO);
							fragmentTransaction.add(R.id.fragment_detail_contents, fragmentClass.getFragment(), FragmentDetailContents.class.getName());
						}
					break;

				// A new chat fragment is built on every call, keyed by the first item's channel
				// guid.
				case TALK:
					fragmentClass = new FragmentChat(
							mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ch_guid"));
					fragmentTransaction.add(R.id.fragment_chat_comment, fragmentClass.getFragment());
					break;

				case COMMENTS:
					fragmentClass = new FragmentComment(
							mJsonContentsData.getJSONArray("items").getJSONObject(0).getString("ct_guid"));
					fragmentTransaction.add(R.id.fragment_chat_comment, fragmentClass.getFragment());
					break;
			}
			
			fragmentClass.setCloseFragmentListner(new FragmentView.CloseFragmentListener() {
				
				@Override
				public void onCloseFragment() {
					// Closing chat or comments sets the type back, so the chat button can open
					// chat again.
					mFragType = FRAGMENT_TYPE.DETAIL_CONTENTS;
				}
			});

			mFragType = type;
			if (fragmentClass != null) {
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the milliseconds from current to end, or -1 when end is not later or either string
	 * fails to parse. Example: end "11:00" on the schedule date and current at 10:30:00 that day
	 * give 1,800,000.
	 */
	private long getNextProgramTerm(String date, String end, String current) {
		long term = -1;
		try {
			// The schedule date keeps its dots and is joined to the end time with no separator,
			// which matches this pattern.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.ddHH:mm");
			Date endTime = simpleDateFormat.parse(date + end);
			
			simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date currentTime = simpleDateFormat.parse(current);
			
			if (endTime.getTime() > currentTime.getTime()) {
				term = endTime.getTime() - currentTime.getTime();
			}
		} catch (Exception e) { }

		return term;
	}
	
	/**
	 * Arms mNextScheduleTimer to post CHANGE_THUMBNAIL when the current program ends. When no time
	 * is given, the program's own start stands in for now.
	 */
	private void setBroadcastThumbSchedule(JSONObject channelSchedule, String currentTime) {
		try {
			if (Util.TrimOrEmpty(currentTime).equals("")) {
				// Dots are removed from the date and the colon from the start, and "00" seconds is
				// added to match yyyyMMddHHmmss; "10:00" becomes "100000" after the date digits.
				String date = channelSchedule.getString("date").replace(".", "");
				String start = mScheduleInfo.getCurrnetJSON().getString("start").replace(":", "");
				currentTime = date + start + "00";
			}
			
			long nextMillisecondTime = 
					getNextProgramTerm(channelSchedule.getString("date"),
									   mScheduleInfo.getCurrnetJSON().getString("end"),
									   currentTime);
			
			if (nextMillisecondTime != -1) {
				mNextScheduleTimer = new Timer();
				TimerTask changeThumbnailTask = new TimerTask() {
					@Override public void run() {
						// Cleared before posting, so onDestroy does not cancel a timer whose task
						// has already run.
						mNextScheduleTimer = null;
						handlerMessage.sendMessage(Message.obtain(handlerMessage, CHANGE_THUMBNAIL));
					}
				};
	
				// Fires one second early when the gap allows it. Example: 3,600,000 ms becomes
				// 3,599,000, while a gap of 1000 ms or less is left unchanged.
				if (nextMillisecondTime > 1000) {
					nextMillisecondTime -= 1000;
				}
				
				mNextScheduleTimer.schedule(changeThumbnailTask, nextMillisecondTime);
			}
		} catch (Exception e) { }
	}

	/**
	 * Used only when the schedule holds exactly one channel. It finds the on-air program by id,
	 * records its index and the next program, fades in its thumbnail and arms the end-of-program
	 * timer using the server's current time.
	 */
	private void setScheduleDesign() {
		try {
			if (mJsonScheduleData != null) {
				
				JSONArray array = mJsonScheduleData.getJSONArray("channels");
				if (array.length() == 1) {
					JSONObject channelSchedule = array.getJSONObject(0);
					mOnAir = channelSchedule.getString("onair");

					if (!Util.TrimOrEmpty(mOnAir).equals("")) {
						JSONArray programSchedule = channelSchedule.getJSONArray("program");
						String id, programThumb = null;
						// Stops at the first id that matches onair; with no match the index stays
						// -1 and no current program is set.
						for (int i = 0; i < programSchedule.length(); i++) {
							id = programSchedule.getJSONObject(i).getString("id");
							if (mOnAir.equals(id)) {
								mScheduleInfo.setCurrentJSON(programSchedule.getJSONObject(i));
								mScheduleInfo.setCurrentIndex(i);
								programThumb = programSchedule.getJSONObject(i).getString("thumb");
								break;
							}
						}

						mScheduleInfo.setScheduleTotalCount(programSchedule.length());

						// Next is set only when a match exists and a later entry follows it.
						// Example: total 3 and index 2 give 2 > 2 false, so there is no next.
						if (mScheduleInfo.getCurrentIndex() != -1 && mScheduleInfo.getScheduleTotalCount() - 1 > mScheduleInfo.getCurrentIndex()) {
							mScheduleInfo.setNextJson(programSchedule.getJSONObject(mScheduleInfo.getCurrentIndex() + 1));
						}

						if (!Util.TrimOrEmpty(programThumb).equals("") && mImgThumbnail != null) {
							mImgBgAnimation.setImageDrawable(mImgThumbnail.getDrawable());
							// After the new thumbnail loads it fades in over the old image copied
							// into mImgBgAnimation, and the old image is cleared when the fade
							// ends.
							mImgThumbnail.listener = new WebImage.WebImageListener() {
								
								@Override
								public void onLoadCompleted(WebImage v, boolean s) {
									Animation anim1 = AnimationUtils.loadAnimation(m_context, R.anim.fade_in);
									anim1.setAnimationListener(new Animation.AnimationListener() {
										
										@Override public void onAnimationStart(Animation animation) { }
										@Override public void onAnimationRepeat(Animation animation) { }
										
										@Override
										public void onAnimationEnd(Animation animation) {
											mImgBgAnimation.setImageDrawable(null);												
										}
									});

									mImgThumbnail.startAnimation(anim1);
								}
							};
							
							mImgThumbnail.load(programThumb, true, true);
						}
						
						if (mScheduleInfo.getCurrnetJSON() != null) {
							if (mImgSchedule != null)
								mImgSchedule.setVisibility(View.VISIBLE); 
							
							// Here the timer is measured from the server's timezone_current_date,
							// not from the program start.
							setBroadcastThumbSchedule(channelSchedule, channelSchedule.getString("timezone_current_date"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the channel guid held in the shared audio info and the group-login cookie. It returns
	 * null only when the network is down.
	 */
	private String getSchedule() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ver", "2");
		params.put("ch_idx", ServerAudioInfo.getInstance().getChannelGuid());
		params.put("date", "now");
		params.put("in_program", "true");
		
		Cookie[] cookie =
				Util.parseCookieString(Util.getCookie(this.getApplicationContext(), URL.GROUP_LOGIN_FOR_APP), ".streamapp.example");

		// Retry until a response arrives or the network is lost
		String http = null;
		do {
			http = HttpRequest.getString(m_context, "https://api.streamapp.example/live_schedule.php",
										 HttpRequest.Method.GET, params, false, 
										 false,
										 cookie);
		}while(!Common.NETWORK_NOT_CONNECTED ? http == null : false);
		
		return http;
	}
	
	/**
	 * Waits 2 s, logs in if the group cookie is missing, then fetches the schedule. Only result
	 * code "000" is kept, either directly or after one re-login and retry when the first reply is
	 * "305".
	 */
	private void getScheduleThread() {
		mScheduleThread = new Thread(new Runnable() {
			@Override public void run() {
				try { Thread.sleep(2000); } catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (Util.TrimOrEmpty(Util.getCookie(getApplicationContext(), URL.GROUP_LOGIN_FOR_APP)).equals("")) {
					Config.loginByGroupAPI(getApplicationContext());
				}

				String http = getSchedule();
				try {
					JSONObject response = new JSONObject(http); 
					if (HttpRequest.getWelvivanAPI2ResultCode(response).equals("305")) {
						Config.loginByGroupAPI(getApplicationContext());
						http = getSchedule();
						response = new JSONObject(http);
						if (HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {
						} else {
							return;
						}
					} else if (HttpRequest.getWelvivanAPI2ResultCode(response).equals("000")) {
					} else {
						return;
					}
					
					// Set before posting, so SET_SCHEDULE_DESIGN reads this response on the UI
					// thread. The auto-hide timer is queued right after it.
					mJsonScheduleData = response;
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_SCHEDULE_DESIGN));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_DETAIL_VIEW_GONE_TIMER));
				} catch (Exception e) { }
			}
		});

		mScheduleThread.start();
	}
	
	/**
	 * Loads the content JSON for the sender's guid on a worker thread and shows the wait dialog
	 * around it.
	 */
	private Runnable initContents = new Runnable() { 
		@Override
		public void run() {
			handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 1, 0));
			String http = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("ver", "4");
				params.put("st_guid", Config.station.getString("st_guid"));
				params.put("ch_type", "G");
				// Category and home ask by content guid with every channel, while a channel asks
				// by its own guid.
				if (mSenderType == SENDER_TYPE.CATEGORY || mSenderType == SENDER_TYPE.HOME) {
					params.put("ct_guid", mGuid);
					params.put("ch_guid", "all");
				} else {
					params.put("ch_guid", mGuid);
				}
				
				// The request uses page 1 and cpp 1; the rest of the class reads only items[0].
				params.put("page", "1");
				params.put("cpp", "1");

				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());
				http = HttpRequest.getString(m_context, "http://www.streamapp.example/json/content.php", HttpRequest.Method.GET,
																	params, false, false);
			} catch (Exception e) {
				e.printStackTrace();
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
				return;
			}
			
			try {
				mJsonContentsData = new JSONObject(http);
				// START_AUDIO is queued before SET_DESIGN, so playback is requested before the
				// panel and schedule are built.
				handlerMessage.sendMessage(Message.obtain(handlerMessage, START_AUDIO));
				handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_DESIGN));
			}catch (Exception e) { }
			
			// Sent on every path after the fetch, so the wait dialog is hidden whether parsing
			// succeeded or not.
			handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0, 0));
		}
	};

	// ------------------------------------------ 오디오 재생  --------------------------------------------------//

	public static int RETRY_COUNT = 1;
	/**
	 * Repeating retry task started after playback completes. It is static like the player it
	 * restarts, and clearRetry cancels it.
	 */
	public static Timer WattingBufferPlayerTimer;
	public static StreamingMediaPlayer audioStreamer = null;

	/**
	 * Resets the retry counter and stops any pending retry; this is called on a successful prepare
	 * and after the fifth retry.
	 */
	static void clearRetry() {
		RETRY_COUNT = 1;
		if (WattingBufferPlayerTimer != null) {
			WattingBufferPlayerTimer.cancel();
			WattingBufferPlayerTimer = null;
		}
	}

	/**
	 * Resets the shared player so setDataSource is allowed again, then prepares it asynchronously;
	 * playback starts in the onPrepared listener that playLive registers.
	 */
	static void playSetAndStartAudio() {
		try {
			ActAudioPlayer.urlMediaPlayer.reset();
			ActAudioPlayer.urlMediaPlayer.setDataSource(ServerAudioInfo.getInstance().getContentUrl());
			ActAudioPlayer.urlMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			ActAudioPlayer.urlMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops any current audio, creates a fresh shared MediaPlayer, and on a new thread registers
	 * its listeners before the first prepare. The handler may be null, in which case no wait
	 * dialog is driven.
	 */
	public static void playLive(final Context context, final Handler handler) {
		ServerAudioInfo.stop();
		ActAudioPlayer.urlMediaPlayer = new MediaPlayer();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (handler != null) handler.sendMessage(Message.obtain(handler, WAIT, 1, 0));
				try {
					ActAudioPlayer.urlMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							clearRetry();
							if (handler != null) handler.sendMessage(Message.obtain(handler, WAIT, 0, 0));
							ActAudioPlayer.urlMediaPlayer
									.start();
						}
					});

					ActAudioPlayer.urlMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							Log.d("test", "OnErrorListener = " + what + " " + extra);
							// Returning true marks the error as handled; the dialog is hidden and
							// no retry is started here.
							if (handler != null) handler.sendMessage(Message.obtain(handler, WAIT, 0, 0));
							return true;
						}
					});

					ActAudioPlayer.urlMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							Log.d("test", "OnInfoListener = " + what + " "
									+ extra);
							boolean result = false;
							switch (what) {
							// When buffering ends and the player is not playing, the stream is
							// prepared again from the same URL.
							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								if (!mp.isPlaying())
									playSetAndStartAudio();
								result = true;
								break;
							}

							return result;
						}
					});

					ActAudioPlayer.urlMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
							Log.d("test", "OnBufferingUpdateListener = "
									+ percent);
						}
					});

					ActAudioPlayer.urlMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d("test", "OnCompletionListener = ");
							// After the stream completes, a retry runs 1000 ms later and then
							// every 2500 ms. Starting from 1 the counter reaches 6 on the fifth
							// run and clearRetry stops it, unless a successful prepare clears it
							// first.
							WattingBufferPlayerTimer = new Timer();

							TimerTask reTryAudio = new TimerTask() {

								@Override
								public void run() {
									playSetAndStartAudio();
									RETRY_COUNT++;
									if (RETRY_COUNT > 5) {
										clearRetry();
									}
								}
							};

							WattingBufferPlayerTimer.schedule(reTryAudio, 1000, 2500);
						}
					});

					// First prepare, made only after all listeners are set so none of their
					// callbacks is missed.
					playSetAndStartAudio();
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null) handler.sendMessage(Message.obtain(handler, WAIT, 0, 0));
					// On setup failure the shared audio is stopped and the dialog hidden.
					ServerAudioInfo.stop();
				}
			}
		}).start();
	}

	// ------------------------------------------------------------------------//

	private void setStopView() {
		// Each view setter also writes the shared media state, which the play button and the
		// RETURN path read.
		mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_play);
		ServerAudioInfo.mediaState = ServerAudioInfo.STATE_MEDIA.STOP;
	}

	private void setPlayView() {
		mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_pause);
		ServerAudioInfo.mediaState = ServerAudioInfo.STATE_MEDIA.PALY;
	}

	/**
	 * Changes the icon only when the Boolean tag differs from the requested state, then stores the
	 * new state in the tag.
	 */
	private void setVolumImage(boolean isOn) {
		if (isOn) {
			if (mBtnVolume.getTag().equals(!isOn)) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				mBtnVolume.setTag(isOn);
			}
		} else {
			if (mBtnVolume.getTag().equals(!isOn)) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				mBtnVolume.setTag(isOn);
			}
		}
	}
	
	private boolean getVolumImageOn() {
		return (Boolean)mBtnVolume.getTag();
	}

	/**
	 * Ignores a value equal to the current one or outside 0..mMaxVolume. Example: with max 15 at
	 * 15, volume-up asks for 16 and nothing changes.
	 */
	private void changeVolume(int volume) {
		if (mCurrentVolume != volume) {
			if (volume < 0 || volume > mMaxVolume) {
				return;
			} else {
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

	/**
	 * Volume keys are consumed and routed through changeVolume, so the seek bar and icon follow
	 * them; all other keys go to the parent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			changeVolume(mCurrentVolume + 1);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			changeVolume(mCurrentVolume - 1);
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnVolume) {
			// Muting sets only the stream to 0 and keeps mCurrentVolume, so unmuting restores the
			// earlier level; when that level is 0, unmuting does nothing.
			if (getVolumImageOn()) {
				am.setStreamVolume(mStreamType, 0, 0);
				setVolumImage(false);
			} else {
				if (mCurrentVolume != 0) {
					am.setStreamVolume(mStreamType, mCurrentVolume, 0);
					setVolumImage(true);
				}
			}
		} else if (v == mBtnPlayStop) {
			// Toggles on the shared media state, so a stream that is playing in the shared player
			// stops even if it was started elsewhere.
			if (ServerAudioInfo.mediaState == ServerAudioInfo.STATE_MEDIA.PALY) {
				ServerAudioInfo.stop();
				setStopView();
			} else {
				playLive(m_context, handlerMessage);
				setPlayView();
			}
		} else if (v == mImgSchedule) {
			Intent intent = new Intent(this, TransparentScheduleDialog.class);
			intent.putExtra("SCHEDULE", mJsonScheduleData.toString());
			intent.putExtra("CURRENT_ONAIR_ID", mOnAir);
			startActivity(intent);
			// Passing 0 for both animations opens the schedule dialog with no transition.
			ActLiveAudioPlayer.this.overridePendingTransition(0, 0);
		} else if (v == btnSearchRight) {
			// Opening chat cancels the auto-hide, and no second chat fragment is added while chat
			// is already the current type.
			if (mContentsDetailGoneTimer != null) {
				mContentsDetailGoneTimer.cancel();
				mContentsDetailGoneTimer = null;
			}
			
			if (!mFragType.equals(FRAGMENT_TYPE.TALK))
				setDetailContentsDesign(FRAGMENT_TYPE.TALK);
		} else if (v == mImgThumbnail) {
			// Tapping the thumbnail toggles the panel; showing it arms a fresh 5-second auto-hide
			// and hiding it cancels any pending one.
			if (mFragment_detail_contents.getVisibility() == View.VISIBLE) {
				if (mContentsDetailGoneTimer != null) {
					mContentsDetailGoneTimer.cancel();
					mContentsDetailGoneTimer = null;
				}
				
				mFragment_detail_contents.setVisibility(View.GONE);
			} else {
				mFragment_detail_contents.setVisibility(View.VISIBLE);
				handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_DETAIL_VIEW_GONE_TIMER));
			}
		} else {
			super.onClick(v);
		}
	}
	
	public enum SENDER_TYPE {
		CATEGORY(0), CHANNEL(1), HOME(2), RETURN(3);

		private final int value;
		
		private SENDER_TYPE(int value) {
			this.value = value;
		}
		
		public int value() { return value; }
		
		/**
		 * Maps 0–3 to the matching constant and returns null for any other value.
		 */
		public static SENDER_TYPE fromInteger(int i) {
			SENDER_TYPE result = null;
			switch (i) {
				case 0: result = CATEGORY; break;
				case 1: result = CHANNEL; break;
				case 2: result = HOME; break;
				case 3: result = RETURN; break;
			}

			return result;
		}
	}

	private enum FRAGMENT_TYPE {
		DETAIL_CONTENTS, TALK, COMMENTS;
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			 // Only user drags change the volume; progress set by changeVolume itself has fromUser
			 // false and is skipped.
			 if(fromUser) {
				 changeVolume(progress);
			 }
		}  
	}; 
	
	/**
	 * Holds the schedule cursor: the current and next program entries, the current index and the
	 * program count, where -1 means not yet set.
	 */
	class ChangeScheduleInfo {
		private JSONObject mCurrentJSONObject;
		private JSONObject mNextJSONObject;
		private int mCurrentIndex = -1;
		private int mScheduleTotalCount = -1;
		
		public ChangeScheduleInfo() {}
		
		public void setCurrentJSON(JSONObject json) {
			mCurrentJSONObject = json;
		}
		
		public void setNextJson(JSONObject json) {
			mNextJSONObject = json;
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
}
