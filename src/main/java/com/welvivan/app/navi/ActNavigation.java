/*
 * Base screen for the app's navigation pages. onCreate inflates a shared layout with a title bar,
 * optional buttons, a banner strip and a content frame, and sends every click to the single
 * onClick. It also picks a background image from the tab index passed in the intent. Intent extras
 * are copied into a BackupNavigationData that subclasses such as ActTabNavigation read later. A
 * banner is set up by passing a string map to initBanner, which starts the image load, resizes the
 * banner and content areas once the image arrives, and keeps the tap action that onClick later
 * carries out.
 */
package com.welvivan.app.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivan.app.ActMain;
import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.backup.BackupNavigationData;
import com.welvivan.app.media.ActAudioPlayer;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.app.more.ActMore;
import com.welvivan.control.WebImage;
import com.welvivan.db.ContentDBConnector;
import com.welvivan.module.FileManager;

import java.util.Map;

public class ActNavigation extends FragmentActivity implements View.OnClickListener
{
	/**
	 * FALSE and TRUE are handler message arguments. WAIT is the message code sent, with TRUE as
	 * its first argument, when a banner load starts.
	 */
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int WAIT = 0;
	
	protected Context m_context = null;
	
	/**
	 * Intent extra keys read in onCreate. The parent name decides whether the back button shows,
	 * and the title fills the bar text.
	 */
	public final String PARENT_NAME = "parent_name";
	public final String TITLE = "title";
	
	// 네비게이션 백업
	protected BackupNavigationData navigationBackup;
	//------------------------------------------------------------------
	// Handler
	protected Handler handlerMessage = null;
	/**
	 * Message code sent to handlerMessage once a banner image has finished loading.
	 */
	public final int INIT_LIST = 1;
	//------------------------------------------------------------------
	// MENU ID
	public final int MENU_AUDIOPLAYER = 1;
	public final int MENU_LOGIN_LOGOUT = 2;
	//------------------------------------------------------------------
	// layout
	protected ImageView img_background = null;
	protected RelativeLayout layoutNaviBar = null;
	
	protected TextView textBarTitle = null;
	
	protected LinearLayout layoutChat = null;
	protected TextView txtNaviLeft = null;
	protected ImageView chatList = null;
	protected ImageView chatFriend = null;
	protected ImageView chatSetting = null;
	
	protected Button btnBack = null;
	protected Button btnRight = null;
	protected Button btnliveRight = null;
	protected Button btnSearchRight = null;
	protected Button btnRefreshLeft = null;
	protected Button btnPlaying = null;
	protected Button btnEdit = null;
	protected Button btnRightSelector = null;
	
	protected LinearLayout naviLayout_rightTwoButton = null;
	protected Button naviBtn_leftTwoButton = null;
	protected Button naviBtn_rightTwoButton = null;
	
	protected LinearLayout layoutRoot = null;
	protected FrameLayout layoutContent = null;
	
	protected LinearLayout layoutBanner = null;
	protected WebImage imgBannel = null;
	/**
	 * Banner tap settings, filled by initBanner from the map's bannertype and banneraction entries
	 * and read in onClick. They stay null when those entries are missing or empty.
	 */
	private String BannerActionType = null;
	private String BannerAction = null;
	
	/**
	 * Banner height in pixels, chosen from the loaded image height: 0, Config.banner_height or
	 * twice that.
	 */
	protected float BannerHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A screen made again goes back to ActMain below, so the fragments it held (inner classes,
		// which cannot be made again) are not restored.
		super.onCreate(savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false) ? null : savedInstanceState);

		// Dialog listeners and the exit thread reach the activity through this field.
		m_context = this;
		
		// This is the flag that onSaveInstanceState sets. The rebuilt screen hands control to
		// ActMain with CLEAR_TOP, reports RES_PREV_ACTIVITY_FINISH to its caller, and stops before
		// any view setup.
		if(savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false))
		{
			Intent i = new Intent(m_context, ActMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			((Activity) m_context).setResult( Common.RES_PREV_ACTIVITY_FINISH );
			m_context.startActivity(i);
			
			finish();
			
			return;
		}

		// tabIndex is -1 when the WHICHTAB extra is missing, and -1 selects the default background
		// below.
		navigationBackup = new BackupNavigationData();
		Intent intent = this.getIntent();
		navigationBackup.parentName = intent.getStringExtra(PARENT_NAME);
		navigationBackup.title = intent.getStringExtra(TITLE);
		navigationBackup.tabIndex = getIntent().getIntExtra("WHICHTAB", -1);

		setContentView(R.layout.navigation);

		img_background = (ImageView)findViewById(R.id.img_background);
		layoutRoot = (LinearLayout)findViewById(R.id.root);
		layoutNaviBar = (RelativeLayout)findViewById(R.id.layoutNaviBar);
		txtNaviLeft = (TextView)findViewById(R.id.txtNaviLeft);
		
		//------------------------------------------------------------------
		// 왼쪽 위 백버튼
		btnBack = (Button)findViewById(R.id.btnBack);
		btnliveRight = (Button) findViewById(R.id.btnliveRight);
		btnPlaying = (Button)findViewById(R.id.btnPlaying);
		btnSearchRight = (Button) findViewById(R.id.btnRightSearch);
		btnRefreshLeft = (Button) findViewById(R.id.btnLeftRefresh);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnRightSelector = (Button) findViewById(R.id.btnRightSelector);
		
		naviLayout_rightTwoButton = (LinearLayout)findViewById(R.id.naviLayout_rightTwoButton);
		naviBtn_leftTwoButton = (Button)findViewById(R.id.naviBtn_leftTwoButton);
		naviBtn_rightTwoButton = (Button)findViewById(R.id.naviBtn_rightTwoButton);
		
		textBarTitle = (TextView)findViewById(R.id.textBarTitle);

		layoutChat = (LinearLayout)findViewById(R.id.layoutChat);
		chatList = (ImageView) findViewById(R.id.chatList);
		chatFriend = (ImageView) findViewById(R.id.chatFriend);
		chatSetting = (ImageView) findViewById(R.id.chatSetting);
		
		layoutBanner = (LinearLayout)findViewById(R.id.layoutBanner);
		// The banner strip itself takes taps, and onClick runs the stored banner action for it.
		layoutBanner.setOnClickListener(this);
		
		imgBannel = (WebImage) findViewById(R.id.imgBannel);
		
		layoutContent = (FrameLayout)findViewById(R.id.layoutContent);
			
		try
		{
			// With tab index 2 the file looked for is background_img2 among the app's private
			// files. If that file exists but decodes to null, the image view keeps whatever the
			// layout gave it.
			if(navigationBackup.tabIndex != -1)
			{
				String strFile = "background_img" + navigationBackup.tabIndex;
				if (FileManager.existFile(m_context, strFile))
				{
					Bitmap bmp = BitmapFactory.decodeFile(getFileStreamPath(strFile).getPath(), Util.getBitmapFactoryOption());
					if (bmp != null)
					{
						img_background.setImageBitmap(bmp);
					}
				}
				else
				{
					setDefaultBackgroundImage();
				}
			}
			else
			{
				setDefaultBackgroundImage();
			}
		}
		catch (Exception e)
		{
			// A failure while loading the background sends the user to ActMain with the finish
			// extra and finishes this screen. onCreate still goes on with the rest of the view
			// setup afterwards.
			e.printStackTrace();
			
			Intent i = new Intent(m_context, ActMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("finish", true);
			((Activity) m_context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
			m_context.startActivity(i);
			
			((Activity) m_context).finish();
		}

		// 뒤로가기 버튼
		if(btnBack != null)
		{
			btnBack.setOnClickListener(this);
			// The back button is shown only when a parent name came in the intent. onBackPressed
			// relies on this visibility to choose between closing the screen and asking to exit.
			if(navigationBackup.parentName != null)
				btnBack.setVisibility(View.VISIBLE);
		}
		
		// 라이브 버튼
		if(btnliveRight != null)
		{
			btnliveRight.setOnClickListener(this);
		}
		
		if(btnPlaying != null)
		{
			btnPlaying.setOnClickListener(this);
			
			// Only ActMore sets the playing button from the audio state here; other subclasses
			// keep the layout's visibility.
			if(this.getClass() == ActMore.class)
			{				
				if (ServerAudioInfo.isPlaying())
				{
					btnPlaying.setVisibility(View.VISIBLE);
				}
				else
				{
					btnPlaying.setVisibility(View.GONE);
				}
			}
		}
		
		if(btnSearchRight != null)
		{
			btnSearchRight.setOnClickListener(this);
		}
		
		if(btnRefreshLeft != null)
		{
			btnRefreshLeft.setOnClickListener(this);
		}
		
		if(btnRightSelector != null)
		{
			btnRightSelector.setOnClickListener(this);
		}
		
		if(btnEdit != null)
		{
			btnEdit.setTag("edit");
			btnEdit.setOnClickListener(this);
		}
		
		if(naviBtn_leftTwoButton != null)
		{
			naviBtn_leftTwoButton.setOnClickListener(this);
		}
		
		if(naviBtn_rightTwoButton != null)
		{
			naviBtn_rightTwoButton.setOnClickListener(this);
		}
		
		if(chatList != null)
		{
			chatList.setOnClickListener(this);
		}
		
		if(chatFriend != null)
		{
			chatFriend.setOnClickListener(this);
		}
		
		if(chatSetting != null)
		{
			chatSetting.setOnClickListener(this);
		}
		
		// navi_height
		if (layoutNaviBar != null)
		{
			// The bar height comes from the _navi_height dimension resource, converted to pixels
			// by Util.getPixelByDipID.
			float f = Util.getPixelByDipID(m_context, R.dimen._navi_height);
			layoutNaviBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)f));
		}
		
		//화면 가로 사이즈에 가운데 Title 사이즈를 변경한다.
		if (textBarTitle != null)
		{
		    // The title width is the screen width minus 150 dp. For example, a 720-pixel screen
		    // where 150 dp equals 300 pixels gives a 420-pixel title.
		    float f = Config.screen_width - (Util.dip2px(m_context,150.0F));
		    textBarTitle.setLayoutParams(new LinearLayout.LayoutParams((int)f, LinearLayout.LayoutParams.FILL_PARENT));
		    if (navigationBackup.title != null)
		    {
		        setTitle(navigationBackup.title);
		    }
		}
		
		if (layoutContent != null)
        {
		    // Here the content fills the screen below the navigation bar. ActTabNavigation later
		    // also subtracts the tab bar, and initBanner subtracts the banner height as well.
		    float f = Config.screen_height - Config.navi_height;
            layoutContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) f));
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// When the system rebuilds this screen, this flag makes onCreate return to ActMain instead
		// of restoring it.
		outState.putBoolean("PAUSE", true);
		
		Log.d("test", "ActNavigation onSaveInstanceState");
	}
	
	/**
	 * Uses the saved bg_main file when it exists and decodes, and falls back to the bundled bg
	 * drawable otherwise.
	 */
	private void setDefaultBackgroundImage()
	{
		if(FileManager.existFile(m_context, "bg_main"))
		{
			Bitmap bmp = BitmapFactory.decodeFile(m_context.getFileStreamPath("bg_main").getPath(), Util.getBitmapFactoryOption());
			if(bmp != null)
				img_background.setImageBitmap(bmp);
			else
				img_background.setImageResource(R.drawable.bg);
		}
		else
		{
			img_background.setImageResource(R.drawable.bg);
		}
	}
	
	/**
	 * Removes the banner entries from the map and returns true only when a non-empty banner URL
	 * was found and its load started. bannertype is read only alongside a non-empty banner, and
	 * banneraction only alongside a non-empty bannertype. For example, banner=u with an empty
	 * bannertype and banneraction=x loads u, removes banner and bannertype, sets no action, and
	 * leaves banneraction in the map.
	 */
	protected boolean initBanner(Map<String, String> map)
	{
		if (map.containsKey("banner") == true)
		{
			if(map.get("banner").compareTo("") != 0) {
				initBanner(map.get("banner"));
				
				if (map.containsKey("bannertype") == true)
		        {
					if(map.get("bannertype").compareTo("") != 0) {
						BannerActionType = map.get("bannertype");
						
						if (map.containsKey("banneraction") == true)
						{
							if(map.get("banneraction").compareTo("") != 0) {
								BannerAction = map.get("banneraction");
							}
							
							map.remove("banneraction");
						}
					}
					
					map.remove("bannertype");
		        }
				
				map.remove("banner");
				return true;
			} else {
				// An empty banner entry is still removed, and false tells the caller no banner was
				// set up.
				map.remove("banner");
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Signals the start of the wait to the handler when one is set, then loads the URL. Layout
	 * sizes change only in the completion listener.
	 */
	private void initBanner(String url)
	{
		if(handlerMessage != null)
		{
			Message m;
			m = Message.obtain(handlerMessage, WAIT, TRUE, 0);
			handlerMessage.sendMessage(m);
		}
		
		imgBannel.listener = new WebImage.WebImageListener() {
			@Override
			public void onLoadCompleted(WebImage img, boolean isFinished) {

				// The image height picks the banner size. A height of 200 gives twice
				// Config.banner_height, 120 gives Config.banner_height, and 60 gives 0, which
				// collapses the strip.
				if (img.WebImageHeight >= 160)
				{
					BannerHeight = Config.banner_height * 2;
				}
				else if (img.WebImageHeight >= 80)
				{
					BannerHeight = Config.banner_height;
				}
				else
				{
					BannerHeight = 0;
				}

				// Layout changes are posted with runOnUiThread because views may only be changed
				// on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						layoutBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(BannerHeight)));
						
						// The content height is the screen height minus the navigation bar, the
						// tab bar and the banner.
						float f = Config.screen_height - Config.navi_height - Config.tabbar_height - BannerHeight;
						layoutContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)f));
					}
				});

				if (handlerMessage != null)
				{
					// INIT_LIST is sent whenever the load completes, whatever height was chosen,
					// including 0.
					handlerMessage.sendMessage(Message.obtain(handlerMessage, INIT_LIST));
				}
			}
		};

		imgBannel.load(url, true, true, true);
	}
	
	@Override
	protected void onDestroy()
	{
		Common.dismissTransparentDialog();
		super.onDestroy();
	}
	
	/**
	 * 네비게이션의 title text를 세팅한다.
	 * @param strTit 세팅할 String값.
	 */
	public void setTitle(String strTit)
	{
		textBarTitle.setText(strTit);
	}
	
	// 호출된 액티비티로부터 결과값 받는 메소드..
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		switch (resultCode)
		{
			// When a child closes with RES_PREV_ACTIVITY_FINISH, this screen passes the same code
			// to its own caller and closes without animation, so each screen in the chain closes
			// in turn. Other result codes go to the superclass.
			case Common.RES_PREV_ACTIVITY_FINISH:	// Exit
				setResult(Common.RES_PREV_ACTIVITY_FINISH);
				finish();
				overridePendingTransition(0,0);
				break;
			default:	
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		try
		{
			// The Now Playing item is offered only outside the player screens and while audio
			// plays. Returning false in every other case keeps the menu from showing.
			if( getClass() != ActAudioPlayer.class && getClass() != ActLiveAudioPlayer.class)
			{
				if (ServerAudioInfo.isPlaying())
				{
					menu.add(0, MENU_AUDIOPLAYER, 0, "Now Playing");
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		try
		{
			switch(item.getItemId())
			{
				case MENU_AUDIOPLAYER:
					Intent intent;
					// A live stream opens the live player with the RETURN sender and this screen's
					// tab name; other audio opens the regular player, the same choice the playing
					// button makes in onClick.
					if(ServerAudioInfo.getInstance().getLive() == true) {
						intent = new Intent(this, ActLiveAudioPlayer.class);
						intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.RETURN.value());
						intent.putExtra("tab_name", navigationBackup.strTabName);
					} else {
						intent = new Intent(this, ActAudioPlayer.class);
					}
					startActivity(intent);
					overridePendingTransition(0, 0);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	// 이벤트------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		// A visible back button means a parent name was given, so back just closes this screen.
		// Otherwise the user is asked before leaving the app.
		if(btnBack.getVisibility() == View.VISIBLE)
		{
			finish();
			overridePendingTransition(0,0);
		}
		else 
		{	// 뒤로가기 버튼이 없으면 앱종료 확인
			new AlertDialog.Builder(this).setTitle(getString(R.string.exit_title))
					.setMessage(getString(R.string.exit_message))
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									// Cache cleanup runs on its own thread so the click handler
									// returns at once. ActMain is then brought up, cleared to top
									// and given the finish extra.
									new Thread(
											new Runnable() {
												
												public void run() {
													ContentDBConnector.endCacheContentsManagement(m_context);
												}
											}).start();
									
									Intent i = new Intent(m_context, ActMain.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("finish", true);
									((Activity) m_context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
									m_context.startActivity(i);
									
									((Activity) m_context).finish();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
		}
	}
	
	// 클릭 전체 이벤트.
	@Override
	public void onClick(View v)
	{
		try
		{
			if(btnBack == v)
			{
				finish();
				overridePendingTransition(0,0);
			}
			else if(btnPlaying == v)
			{
				Intent intent;
				if(ServerAudioInfo.getInstance().getLive() == true) {
					intent = new Intent(this, ActLiveAudioPlayer.class);
					intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.RETURN.value());
					intent.putExtra("tab_name", navigationBackup.strTabName);
				} else {
					intent = new Intent(this, ActAudioPlayer.class);
				}
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			else if (layoutBanner == v)
			{
				// Banner taps act on the type stored by initBanner. phone dials the action as a
				// tel number, link opens it as a URI, and map searches it as a geo query. Any
				// other type, or a missing action, does nothing.
				if (BannerActionType != null) 
				{
					if (BannerActionType.compareTo("phone") == 0)
					{
						if (BannerAction != null)
						{
							Intent i = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", BannerAction, null));
							startActivity(i);
						}
					}
					else if (BannerActionType.compareTo("link") == 0)
					{
						if (BannerAction != null)
						{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BannerAction));
							startActivity(i);
						}
					}
					else if (BannerActionType.compareTo("map") == 0)
					{
						if (Util.TrimOrEmpty(BannerAction).equals("") == false)
						{
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
							// For example, an action of Main St 1 becomes geo:0,0?q=Main%20St%201
							// after Uri.encode.
							i.setData(Uri.parse("geo:0,0?q=" + Uri.encode(BannerAction)));
							
							this.startActivity(i);
						}
					}
				}
			}
				
		}
		catch (Exception e)
		{
			// Failures here, such as no app handling the intent, are printed and ignored.
			e.printStackTrace();
		}
	}
	
}
