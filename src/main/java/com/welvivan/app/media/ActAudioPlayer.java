/*
 * Plays one audio stream, keeping the MediaPlayer in a static field so playback outlives the
 * screen and a later instance can take it over. On create, the intent's URL is compared with the
 * URL held by the ServerAudioInfo singleton. A new URL resets that info and builds a fresh player
 * on a worker thread; the same URL, or none, reattaches to the running player by reading the
 * shared media state. A handler made on the main thread carries the dialog show and hide messages,
 * takes UI work posted from the worker thread and drives a one-second progress loop. Buffering
 * callbacks set the seek bar's secondary progress, which limits how far streamed content may be
 * dragged, and the volume bar, volume keys and mute button all act on the music stream through
 * AudioManager.
 */
package com.welvivan.app.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.navi.ActNavigation;
import com.welvivan.control.WebImage;

/**
 * Handles clicks itself in onClick, so the layout, play and volume buttons register this activity
 * as their listener.
 */
public class ActAudioPlayer extends ActNavigation
{
	/**
	 * Intent extra keys read in onCreate: the thumbnail URL to show and the audio URL to play.
	 */
	public static final String THUMBNAIL = "thumbnail";
	public static final String URL = "url";

	public static final String AUTOCHECK = "false";
	
	private WebImage imgThumbnail = null;
	private RelativeLayout audio_layout = null;
	private RelativeLayout layoutSeek = null;
	private SeekBar seekBar = null;
	
	private TextView textDuration = null;
	private TextView textCurrentTime = null;
	protected ProgressDialog dialogProgress = null;

	/**
	 * Shared by every instance and left alive when a screen finishes, so a new screen opened
	 * without a new URL reattaches to it through setReturnPlayer; play replaces it from a worker
	 * thread.
	 */
	public static MediaPlayer urlMediaPlayer = null;
	
	/**
	 * Buffering stage of this instance: buffering updates are ignored while PREPARING, and
	 * COMPLETED marks a fully buffered stream.
	 */
	private enum AudioStatus {
        PREPARING,      // 준비 중
        PREPARED,       // 준비 완료
        COMPLETED       // 버퍼링 완료
    }
	
	/**
	 * Message code for the wait dialog; arg1 carries TRUE to show it or FALSE to hide it.
	 */
	private final int WAIT = 1;
	private final int TRUE = 1;
	private final int FALSE = 0;
	
	private boolean isStorageContents = false;
	
	private AudioStatus m_audioStatus = AudioStatus.PREPARING;
	private Handler handlerMessage;
	
	private ImageButton mBtnPlayStop;
	private ImageButton mBtnVolume;
	private SeekBar mSeekBarVolume;
	private int mCurrentVolume;
    private int mMaxVolume;
    private AudioManager am;
    private int mStreamType;
    
    private AudioStatus getAudioStatus() {
        return m_audioStatus;
    }

    private void setAudioStatus(AudioStatus audioStatus) {
        m_audioStatus = audioStatus;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Setup runs on a first start or when the saved state has no PAUSE flag set; with PAUSE
		// true the whole body is skipped and no views or listeners are wired.
		if(savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false))
		{
			img_background.setVisibility(View.GONE);
	        
	        // Bound to the main thread's looper because it is made here, so messages sent from the
	        // play thread reach the dialog calls on the UI thread.
	        handlerMessage = new Handler(){
        		@Override
        		public void handleMessage(android.os.Message msg) {
        			try{
        				switch(msg.what){
        				case WAIT:
        					int flag = msg.arg1;
        					if(TRUE == flag){
        						Common.showTransparentDialog(m_context, true);
        					}else{
        						Common.showTransparentDialog(m_context, false);
        					}
        					
        					break;
        				}
        			}catch(Exception ex){
        				ex.printStackTrace();
        			}
        		}
        	};
        	
        	LayoutInflater li = (LayoutInflater)this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    		li.inflate(R.layout.audio_player, layoutContent);
            
    		btnBack.setVisibility(View.VISIBLE);

	        imgThumbnail = ((WebImage)findViewById(R.id.imgThumbnail));
	        audio_layout = ((RelativeLayout)findViewById(R.id.audio_layout));
    		audio_layout.setOnClickListener(this);
	        
    		layoutSeek = ((RelativeLayout)findViewById(R.id.layoutSeek));
	        seekBar = ((SeekBar)findViewById(R.id.seekBar));
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			textDuration = ((TextView)findViewById(R.id.textDuration));
			textCurrentTime = ((TextView)findViewById(R.id.textCurrentTime));
		        
    		mBtnPlayStop = (ImageButton)findViewById(R.id.btnPlayStop);
    		mBtnVolume = (ImageButton)findViewById(R.id.btnVolume);
    		mSeekBarVolume = (SeekBar)findViewById(R.id.seekBarVolume);
    		
    		if( mBtnPlayStop != null ) {
    			mBtnPlayStop.setOnClickListener(this);
    		}
    		
    		if( mBtnVolume != null ) {
    			// The tag holds the mute button's on or off state that setVolumImage compares
    			// against; it starts as on.
    			mBtnVolume.setTag(true);
    			mBtnVolume.setOnClickListener(this);
    		}
    	
    		mSeekBarVolume= (SeekBar)findViewById(R.id.seekBarVolume);
    		am = (AudioManager)getSystemService(AUDIO_SERVICE);
    		mStreamType = AudioManager.STREAM_MUSIC;
    		// The volume bar mirrors STREAM_MUSIC, the same stream the player is set to, so its
    		// range runs from 0 to the stream maximum.
    		mCurrentVolume = am.getStreamVolume( mStreamType );
    		mMaxVolume =  am.getStreamMaxVolume( mStreamType );
    		mSeekBarVolume.setMax( mMaxVolume );
    		mSeekBarVolume.setProgress(mCurrentVolume);
    		
    		// A silent stream at start shows the off icon straight away.
    		if( mCurrentVolume == 0 ) {
    			setVolumImage(false);
    		}
    		
    		mSeekBarVolume.setOnSeekBarChangeListener(VolumeChangeListener);
    
    		Intent intent = getIntent();
    		
    		// Storage content may be seeked anywhere, streamed content only within its buffered
    		// part; see seekBarChangeListener.
    		isStorageContents = intent.getBooleanExtra("STORAGE_CONTENT_LIST", false);
    		
    		String thumbnail = intent.getStringExtra(THUMBNAIL);
	        if(thumbnail != null){
	        	imgThumbnail.load(thumbnail, true);
	        }else{
	        	imgThumbnail.load(ServerAudioInfo.getInstance().getContentUrlThumbnail(), true);	// thumbnail 셋
	        }
	        
	        String audio_url = intent.getStringExtra(URL);	// 새롭게 실행할 URL
        				
    		// A URL different from the one held in ServerAudioInfo starts fresh playback; the same
    		// URL, or none, keeps the running player and only rebuilds the view from its shared
    		// state.
    		if(audio_url != null){
    			if(!audio_url.equals(ServerAudioInfo.getInstance().getContentUrl())){
    				ServerAudioInfo.getInstance().resetAudioInfo();
    				
    				// The thumbnail stored here may be null; the title is taken from
    				// navigationBackup.
    				ServerAudioInfo.getInstance().setAudioInfo(audio_url, thumbnail, navigationBackup.title, null, false);
    				play();
    			}else{
    				setReturnPlayer();
    			}
    		}else{			
    			setReturnPlayer();		// 종료된 player를 다시 가져옴
    		}
    		
			/* seek 영역을 잠시 보여준 뒤 3초 후 숨김 */
			layoutSeek.setVisibility(View.VISIBLE);
			handlerMessage.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					layoutSeek.setVisibility(View.INVISIBLE);
					
				}
			}, 3000);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The progress loop reposts itself while the static player plays on: it ends with this
		// screen, and a later one starts its own.
		if(handlerMessage != null){
			handlerMessage.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	/** return player 처리 */
	private void setReturnPlayer() {
		// Maps the shared media state onto the button; STOP leaves this instance's status at
		// PREPARING.
		switch(ServerAudioInfo.mediaState){
		case PAUSE:
			setAudioStatus(AudioStatus.PREPARED);
			setPauseView();
			break;
		case STOP:
			setStopView();
			break;
		case PALY:
			setAudioStatus(AudioStatus.PREPARED);
			setPlayView();
			break;
		default : break;
		}
		
		setTitle(ServerAudioInfo.getInstance().getContentName());
		// Restarts the progress loop and reattaches the listeners so the static player reports to
		// this instance.
		setCurrentSeeking();
	}
	
	/** setAudioPlayerListener 셋팅 */
	private void setCurrentSeeking() {
		setSeekBar();
		
		if(getAudioStatus() == AudioStatus.COMPLETED){
			// A fully buffered stream needs no further updates, so the secondary bar is filled to
			// the whole duration at once.
			seekBar.setSecondaryProgress(urlMediaPlayer.getDuration());
		}
		
		setAudioPlayerListener();
	}
	
	/** 플레이 view */
	private void setPlayView() {
		// Each view setter also writes ServerAudioInfo.mediaState, which onClick and a later
		// setReturnPlayer read to choose the next action.
		mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_pause); // 플레이 중 일때
		ServerAudioInfo.mediaState = ServerAudioInfo.STATE_MEDIA.PALY;
	}
	
	/** 플레이 일시정지 view */
	private void setPauseView() {
		mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_play);
		ServerAudioInfo.mediaState = ServerAudioInfo.STATE_MEDIA.PAUSE;
	}
	
	/** 플레이 종료 view */
	private void setStopView() {
		mBtnPlayStop.setBackgroundResource(R.drawable.btn_audio_play);
		ServerAudioInfo.mediaState = ServerAudioInfo.STATE_MEDIA.STOP;
	}
	
	/** 플레이 일시정지 */
	private void pause() {
		// Acts only while the shared state reads playing; the player itself is paused only if it
		// is still running, since the progress loop calls this after playback has already stopped.
		if(ServerAudioInfo.isPlaying()){
			if(urlMediaPlayer != null && urlMediaPlayer.isPlaying()){ // 플레이 중이면 일시 정지
				urlMediaPlayer.pause();
			}
	
			setPauseView();
		}
	}
	
	/** 재생 */
	private void replay() {
		// Goes through setSeekBar because the progress loop ends whenever the player is not
		// playing and must be started again.
		if(urlMediaPlayer != null && !urlMediaPlayer.isPlaying()){
			urlMediaPlayer.start();
			setSeekBar();
		}
		
		setPlayView();
	}
	
	/** 플레이 */
	private void play() {
		try {
			// prepare() blocks until the stream is ready, so the player is built on a worker
			// thread while the wait dialog is shown through the handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, TRUE, FALSE));	// show dialog
					
					try {
						// Stops what ServerAudioInfo tracks before the static field is replaced by
						// a new player.
						ServerAudioInfo.stop();
						
						urlMediaPlayer = new MediaPlayer();
						// Listeners are attached before prepare so buffering updates from the
						// start reach this instance.
						setAudioPlayerListener();
						
						urlMediaPlayer.setDataSource(ServerAudioInfo.getInstance().getContentUrl());
						urlMediaPlayer.setAudioStreamType(mStreamType);
						urlMediaPlayer.prepare();
						urlMediaPlayer.start();
		
						// View updates are posted back to the main thread; the worker thread only
						// touches the player.
						handlerMessage.post(new Runnable() {

							@Override
							public void run() {
								setPlayView();
								setSeekBar();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Sent after the try block, so the dialog is hidden whether or not preparing
					// failed.
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, FALSE));	// hide dialog
				}
			}).start();
			
		} catch (Exception e) {
			Log.d(getClass().getName(), e.toString());
		} 
	}
	
	/** duration SeekBar set */
	private void setSeekBar() {
		// The bar's range is the duration in milliseconds, so its progress values are positions
		// the player can seek to directly.
		if(urlMediaPlayer != null){
			int duration = urlMediaPlayer.getDuration();
			
			seekBar.setMax(duration);
			textDuration.setText( getTime( duration ) );
			
			startPlayProgressUpdate();
		}
	}
	
	/**
	 * progress bar update 시켜 주는 메서드
	 */
	private void startPlayProgressUpdate() {
		if(urlMediaPlayer != null){
			try {
				seekBar.setProgress(urlMediaPlayer.getCurrentPosition());	// 현재 재생 위치
				textCurrentTime.setText(getTime(urlMediaPlayer.getCurrentPosition())); // 현재 시간 갱신
			} catch (IllegalStateException e) {
				Log.w(getClass().getName(), e.getMessage());
			} catch (Exception e) {
				Log.w(getClass().getName(), e.getMessage());
			}
			
			// Reposts itself every second while playing; once the player stops, the loop ends and
			// pause() moves the button and shared state to paused.
			if(urlMediaPlayer.isPlaying()){	// 플레이 중일 때
				Runnable notification = new Runnable() {
					public void run() {
						startPlayProgressUpdate();
					} 
				};
				
				handlerMessage.postDelayed(notification, 1000); // 1초 후 다시 갱신
			} else { // 플레이 중이 아닐 때
				pause();
			}
		}
	}
	
	/**
	 * 시간 String 으로 반환해주는 메서드 
	 * 예) 00:00:00 형식
	 * @param duration 시간(밀리초)
	 * @return 시간(String)  예)00:00:00 
	 */
	private String getTime(int duration) {
		StringBuffer buf = new StringBuffer();
	    
	    // Example: 3,725,000 ms gives 1 hour, leaves 125,000 ms for 2 minutes, then 5,000 ms for 5
	    // seconds, so "01:02:05".
	    int hours = (duration / (1000 * 60 * 60));
	    int minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
	    int seconds = ((duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
	    
	    buf.append(String.format("%02d", hours))
	           .append(":")
	           .append(String.format("%02d", minutes))
	           .append(":")
	           .append(String.format("%02d", seconds));
	    
	    return buf.toString();
	}
	
	/**
	 * Turns a position into a whole percent of the duration, truncating: 30,000 of 120,000 ms
	 * gives 25.
	 */
	private int getPercentOfDuration(int progress) {
		return (int)(((float) progress / urlMediaPlayer.getDuration()) * 100);
	}
	
	/**
	 * Inverse of the above: 40 percent of 120,000 ms gives 48,000 ms, the value used as the
	 * buffered end on the seek bar.
	 */
	private int getDurationOfPercent(int percent) {
		return (urlMediaPlayer.getDuration() * percent) / 100;
	}

	
	/**
	 * Seeks only while playing; a drag while paused moves the bar but not the player, and any
	 * exception from the player is dropped.
	 */
	private void seekChange(int progress){
		try {
			if(urlMediaPlayer.isPlaying()){
				urlMediaPlayer.seekTo(progress);
				textCurrentTime.setText(getTime(progress));
			}
		} catch (Exception e) {
			
		}
	}
	
	/** seek bar listener **/
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(!isStorageContents){
				// For streamed content, a user drag seeks only when its percent is below the
				// buffered percent. Storage content seeks on every user drag; the progress loop's
				// own updates never seek.
				if (fromUser
					&& (getPercentOfDuration(progress) < getPercentOfDuration(seekBar.getSecondaryProgress()))) {	// 현재 보여줘야 하는 seek프로그레스바와 실질적으로 받아온 seek 프로그레스바의 비교
					
					// Example: with 50 percent buffered, a drag to 49 percent seeks and a drag to
					// 50 percent does not.
					seekChange(progress);
				}
			}else if(fromUser){
				seekChange(progress);
			}
		}
	};
	
	/** 재생 완료 listener **/
	private OnCompletionListener completionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			/* 음원이 재생완료 되었을 때 기존 값으로 돌려 놓는다.*/
			ServerAudioInfo.stop();
			ServerAudioInfo.getInstance().resetAudioInfo();
			finish();
		}
	};

	/** 재생 버퍼 표시 listener **/
	private OnBufferingUpdateListener bufferingUpdateListener = new OnBufferingUpdateListener(){
		@Override 
		public void onBufferingUpdate(MediaPlayer mp, int percent) { 
			// Updates are ignored while PREPARING; PREPARED turns COMPLETED at 100 percent and
			// back to PREPARED if a later report drops below it, and in both states the secondary
			// bar is set from the percent.
			if(getAudioStatus() == AudioStatus.PREPARED){
				if(percent == 100){
					setAudioStatus(AudioStatus.COMPLETED);
				}
				
				seekBar.setSecondaryProgress(getDurationOfPercent(percent));
			}else if(getAudioStatus() == AudioStatus.COMPLETED){
				if(percent != 100){
					setAudioStatus(AudioStatus.PREPARED);
				}
				
				seekBar.setSecondaryProgress(getDurationOfPercent(percent));
			}
		} 
    };
    
    private OnSeekCompleteListener seekCompleteListener =  new OnSeekCompleteListener(){
    	@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.d("test", "seekCompleteListener onSeekComplete");
		}
    };
    
    private OnPreparedListener preparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d("test", "OnPreparedListener onPrepared");
			
			// Lets buffering updates through from the moment the player reports it is ready.
			setAudioStatus(AudioStatus.PREPARED);
		}
	};
	
	/**
	 * Each setter replaces the single listener the player holds, so calling this again moves all
	 * callbacks from an earlier screen to this one.
	 */
	private void setAudioPlayerListener(){
		if (urlMediaPlayer != null) {
			urlMediaPlayer.setOnBufferingUpdateListener(this.bufferingUpdateListener);
			urlMediaPlayer.setOnCompletionListener(this.completionListener);
			urlMediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);
			urlMediaPlayer.setOnPreparedListener(this.preparedListener);
		}
	}
	
	
	/**
	 * Changes the drawable only when the requested state differs from the tag, then stores the new
	 * state in the tag.
	 */
	private void setVolumImage(boolean volume) {
		if( volume == true ) {
			if ( (Boolean) mBtnVolume.getTag() == !volume ) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				mBtnVolume.setTag(volume);
			}
		} else {
			if ( (Boolean) mBtnVolume.getTag() == !volume ) {
				mBtnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				mBtnVolume.setTag(volume);
			}
		}
	}
	
	private boolean getVolumImageOn() {
		return (Boolean) mBtnVolume.getTag();
	}
	
	private void changeVolume(int progress) {
		// Ignores repeats and values outside 0 to the stream maximum: if the maximum is 15, the up
		// key's 16 is dropped at full volume.
		if( mCurrentVolume != progress && progress >=0 && progress <= mMaxVolume) {
			am.setStreamVolume(mStreamType, progress, 0);
			mSeekBarVolume.setProgress(progress);
			mCurrentVolume = progress;
			
			// Zero shows the off icon; any other level shows the on icon.
			if( mCurrentVolume == 0 ) {
				setVolumImage(false);
			} else {
				setVolumImage(true);
			}
		}
	}
	
	private OnSeekBarChangeListener VolumeChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if( fromUser ) {
				changeVolume(progress);
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown( int nKeyCode, KeyEvent event) {
		boolean bResult = true;

		// Volume keys are consumed here by returning true, so the stream moves one step through
		// changeVolume and the bar and icon follow; other keys go to the base class.
		if (nKeyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
			changeVolume( mCurrentVolume + 1 );
		}  else if (nKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)  {
			changeVolume( mCurrentVolume - 1 );
		} else {
			bResult = super.onKeyDown(nKeyCode, event);
		}
		return bResult;
	}
	
	@Override
	public void onClick(View v) {
		try {
			if (v == mBtnPlayStop) {
				switch(ServerAudioInfo.mediaState){
					case PAUSE:
						replay();
						break;
					case STOP:
						play();
						break;
					case PALY:
						pause();
						break;
					default : break;
				}
				
			}else if(v == audio_layout){
				// The seek area is toggled only for content that is not live.
				if(!ServerAudioInfo.getInstance().getLive()){
					if(layoutSeek.getVisibility() == View.VISIBLE){
						layoutSeek.setVisibility(View.INVISIBLE);
					}else{
						layoutSeek.setVisibility(View.VISIBLE);
					}	
				}
			} else if (v == mBtnVolume ) {
				// Muting sets the stream to 0 but keeps mCurrentVolume and the bar, so unmuting
				// restores the earlier level; with a saved level of 0, unmuting does nothing.
				if( getVolumImageOn() ) {
					am.setStreamVolume(mStreamType, 0, 0);
					setVolumImage(false);
				} else {
					if( mCurrentVolume != 0 ) {
						am.setStreamVolume(mStreamType, mCurrentVolume, 0);
						setVolumImage(true);
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Every click is passed on to the base class as well, after the handling above.
		super.onClick(v);
	}
}
