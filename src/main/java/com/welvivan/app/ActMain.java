/*
 * Runs app startup: it shows an intro image, checks for a required app update and a cache reset,
 * logs in to the station, refreshes changed design images, builds the tab list from the station
 * JSON, and opens the chosen tab's activity. onCreate starts executeIntroProcess on a background
 * thread, which reports back through messages to handlerMessage. When design files must be
 * fetched, the DOWNLOAD_DIALOG message shows the download dialog, onPrepareDialog starts the
 * download, and completeAllFilesDownload then builds the tabs and sends SET_TAB. Static state
 * shared with other screens (tab refresh flags, TabManager, ActTabNavigation.mapTabIndex, the
 * channel-push flag) is reset here and read by setCurrentTab.
 */
package com.welvivan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.channel.ActChannelCoverFlow;
import com.welvivan.app.channel.ActChannelIcon;
import com.welvivan.app.channel.ActChannelSpecificMatrix;
import com.welvivan.app.chat.ActChat;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.app.more.ActMore;
import com.welvivan.app.navi.ActTabNavigation;
import com.welvivan.control.CustomDownloadDialog;
import com.welvivan.db.ContentDBConnector;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.gcm.NotificationReceiver;
import com.welvivan.module.FileManager;
import com.welvivan.net.HttpMultiFileDownloader;
import com.welvivan.net.HttpMultiFileDownloader.FilesDownloadListener;
import com.welvivan.net.HttpMultiFileDownloader.ThreadType;
import com.welvivan.tab.TabItemInfo;
import com.welvivan.tab.TabItemInfo.TAB_STYLE;
import com.welvivan.tab.TabItemInfo.TAB_TYPE;
import com.welvivan.tab.TabManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMain extends Activity {
	/**
	 * TRUE and FALSE are passed as arg1 of a WAIT message to show or hide the transparent busy
	 * dialog.
	 */
	private int TRUE	= 1;
	private int FALSE	= 0;
	/**
	 * Message codes for handlerMessage; the background startup thread and the download listener
	 * send these so that dialog and activity work happens on the handler's thread.
	 */
	private final int WAIT 			= 1;
	private final int SET_TAB 		= 2;
	private final int POOL_NETWORK 	= 3;
	private final int UPDATE_APP	= 4;
	private final int DOWNLOAD_DIALOG = 5;
	
	private Context m_context;
	private ImageView introImage = null;
	
	/**
	 * Name of the preference file that maps each design file name to the URL it was downloaded
	 * from; a mismatch with the station URL triggers a new download.
	 */
	private final String LOCAL_IMAGE 				= "SharedPreferences_Local_Image";
	/**
	 * Each of these strings is a key in the station JSON, a local file name for FileManager and a
	 * preference key; the tab ones get the tab position appended, for example "icon0".
	 */
	private final String INTRO_STARTUP_IMAGE_URL 	= "intro_img";
	public static final String DEFAULT_IMAGE_URL 			= "default_img_80x60";
	public static final String BACKGROUND_IMAGE_URL 		= "bg_main";
	public static final String TAB_BACKGROUND_IMAGE_URL	= "background_img";
	public static final String TAB_ICON_URL				= "icon";
	
	private LocalSharePreference cachedDesignPreference;
	private HttpMultiFileDownloader multiFileDownloader;
	private CheckClient checkClient;
	private String groupName;
	private CustomDownloadDialog downloadDialog;
	
	public static String GROUPNAME = "groupName";
	public static String mainColor = "#FFFFFF";
	public static final String WHICHTAB = "WHICHTAB"; 
	public static final String BANNERTYPE = "bannertype";
	public static final String BANNERIMAGE = "banner";
	public static final String BANNERACTION = "banneraction";
	/**
	 * Static flags that other screens can read; clearApplicationInfo resets all four at startup.
	 */
	public static boolean tab1_refresh = false;
	public static boolean tab2_refresh = false;
	public static boolean tab3_refresh = false;
	public static boolean tab4_refresh = false;
	
	/**
	 * Only MultiDownloadDialog is built here; it cannot be cancelled, so it stays up until the
	 * listener removes it, and it is kept in downloadDialog for the listener to update.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case MultiDownloadDialog:
			downloadDialog = new CustomDownloadDialog(m_context, Util.getText(m_context, R.string.design_download));
			downloadDialog.setCancelable(false);
			dialog = downloadDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs each time the dialog is shown, so the download starts only after
	 * showDialog(MultiDownloadDialog); setDesign must already have created multiFileDownloader and
	 * queued its files.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch(id) {
		case MultiDownloadDialog:
			multiFileDownloader.setFileDownloadListener(new FilesDownloadListener() {
				@Override
				public void exceptionDownload() {
					removeDialog(MultiDownloadDialog);
					handlerMessage.sendMessage(Message.obtain(handlerMessage, POOL_NETWORK));
				}
				
				@Override
				public void downloadedSize(final int size) {
					// Posted to handlerMessage so the dialog is updated on the handler's thread;
					// for example, size 512 of fileSize 2048 shows 25 percent, and a fileSize of 0
					// makes the int cast yield Integer.MAX_VALUE or 0.
					handlerMessage.post(new Runnable() {
					 	public void run() {
					 		if (downloadDialog != null) {
					 			int fileSize = downloadDialog.getFileSize();
					 			downloadDialog.setDownloadProgress(size);
						 		int percent = (int)Math.floor(((float)size/(float)fileSize)*100);
						 		if (downloadDialog != null) {
						 			downloadDialog.setDownloadPercent(Integer.toString(percent));
						 		}
					 		}
					 	}
					 });
				}
				
				@Override
				public void downloadTotalCountSetUp(final int totalCount) {
					handlerMessage.post(new Runnable() {
					 	public void run() {
					 		if (downloadDialog != null) {
					 			downloadDialog.setDownloadTotalCount(Integer.toString(totalCount));
					 		}
					 	}
					 });
				}
				
				@Override
				public void downloadFileSetUp(final int fileSize) {
					// Stores the current file's size so that later downloadedSize calls compute
					// their percentage against it.
					if (downloadDialog != null) {
						downloadDialog.setFileSize(fileSize);
					}
				}
				
				@Override
				public void completeFileDownload(final int count, String url, String fileName) {
					handlerMessage.post(new Runnable() {
					 	public void run() {
					 		if (downloadDialog != null) {
					 			if (multiFileDownloader.getDownloadFileCount() >= count) {
									downloadDialog.setDownloadingCount(Integer.toString(count));
								}
					 		}
					 	}
					 });
					cachedDesignPreference.addValueEditor(fileName, url);
					cachedDesignPreference.commit();
				}
				
				@Override
				public void completeAllFilesDownload() {
					removeDialog(MultiDownloadDialog);
					if (downloadDialog != null) {
						downloadDialog.dismiss();
						downloadDialog = null;
					}
					try {
						initializeTabControl();
					} catch (Exception e) {
						finish();
					}
					handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_TAB, getTabIndex(), 0));
				}
			});
			multiFileDownloader.startDownload();
			break;
		}
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it handles messages
	 * on that thread's looper.
	 */
	private Handler handlerMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WAIT:
				if (TRUE == msg.arg1) {
					Common.showTransparentDialog(m_context, true);
				}
				else {
					Common.showTransparentDialog(m_context, false);
				}
				break;
			case SET_TAB:
				// For SET_TAB, arg1 carries the tab index to open.
				ActMain.setCurrentTab(m_context,msg.arg1);
				break;
			case POOL_NETWORK:
				Common.alertDialogOkMessage_Show(getString(R.string.four_title), (Activity)m_context, true);
				break;
			case UPDATE_APP:
				updateMarketMessage_Show(R.string.twelve_message, (Activity)m_context);
				break;
			case DOWNLOAD_DIALOG:
				showDialog(MultiDownloadDialog);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the notification broadcast action names from the package name, for example
	 * "com.demo.app.broadcast.chat.notification".
	 */
	private void setBroadcastName(String packageName) {
		NotificationReceiver.BROADCAST_CH_NOTIFICATION 			= packageName + ".broadcast.channel.notification";
		NotificationReceiver.BROADCAST_CHAT_NOTIFICATION 		= packageName + ".broadcast.chat.notification";
		NotificationReceiver.BROADCAST_NOTICE_NOTIFICATION 		= packageName + ".broadcast.notice.notification";
		NotificationReceiver.BROADCAST_NOTIFICATION_RETURN 		= packageName + ".broadcast.notification.return";
	}
	
	/**
	 * The channel flag is static because the static setCurrentTab reads it and clears it when
	 * opening the More tab.
	 */
	private boolean startNewMainByMessageNotification;
	private static boolean startNewMainByChannelNotification = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = this;
		startNewMainByMessageNotification = false;
		startNewMainByChannelNotification = false;
		// A "finish" extra clears the shared state and closes the activity without running
		// startup.
		if (getIntent().getBooleanExtra("finish", false)) {
			Log.d("test", "ActMAin finish");
			
			clearApplicationInfo();
			ActTabNavigation.clearTab();
			finish(); 
		}
		else {
			// For a chat push, if the tabs are already built, the chat tab (or tab 0 when there is
			// none) is opened and startup is skipped; otherwise the flag makes getTabIndex pick
			// the chat tab after startup.
			if (getIntent().getBooleanExtra("ActChat", false)) {
				if (ActTabNavigation.mapTabIndex.size() != 0) {
					int index = getChatTabItemIndex();
					if (index == -1) {
						setCurrentTab(m_context, 0);
					}
					else {
						setCurrentTab(m_context, index);
					}
					return;
				}
				else {
					startNewMainByMessageNotification = true;
				}
	        }
			else if(getIntent().getBooleanExtra("ChannelPush",false)){
				// A channel push opens the last tab at once if the tabs exist; otherwise startup
				// runs and getTabIndex picks the last tab.
				startNewMainByChannelNotification =true;
				if(ActTabNavigation.mapTabIndex.size()!=0){
					setCurrentTab(m_context,ActTabNavigation.mapTabIndex.size()-1);
					return;
				}
			}
			String packageName = getPackageName();
			setBroadcastName(packageName);
			
			cachedDesignPreference = new LocalSharePreference(m_context, LOCAL_IMAGE);
			// Keeps the screen on and shows the intro layout, then clears state left by any
			// earlier session before the config is loaded.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.intro_main);
			clearApplicationInfo();
			ActTabNavigation.clearTab();

			Config.initialize(this);
			
			// Only for the demo package, the group comes from the intent; when it is missing or
			// startup came from a push, the cached group name is used, and an empty cache closes
			// the activity.
			if (getPackageName().equals("com.demo.app")) {
				groupName = getIntent().getStringExtra(GROUPNAME);
				Config.GROUP_NAME = groupName;
				if (groupName == null  || startNewMainByMessageNotification || startNewMainByChannelNotification) {
					LocalSharePreference preference = new LocalSharePreference(this, "CACHE_GROUP_NAME");
					groupName = (String) preference.getValue("GROUP_NAME", "");
					if (groupName.equals("")) {
						finish();
						return;
					}
				}
			}
			else {
				groupName = Config.GROUP_NAME;
			}
			
			introImage = (ImageView) findViewById(R.id.introImage);
			
			// Uses the downloaded intro image when the file exists and decodes; otherwise the
			// bundled startup logo is shown.
			if (FileManager.existFile(m_context, INTRO_STARTUP_IMAGE_URL)) {
				Bitmap bmp = BitmapFactory.decodeFile(getFileStreamPath(INTRO_STARTUP_IMAGE_URL).getPath(), Util.getBitmapFactoryOption());
				if (bmp != null) {
					introImage.setImageBitmap(bmp);
    			}
    			else {
    				introImage.setImageResource(R.drawable.startup_logo);
    			}
    		}
    		else {
    			introImage.setImageResource(R.drawable.startup_logo);
    		}
			Common.checkNetwork(m_context);
			// On a 3G connection, while the NETWORK_CHECKED preference is true (the default), the
			// user must confirm first, and the OK button starts the startup thread instead of this
			// method.
			if (Common.NETWORK_3G) {
				LocalSharePreference share = new LocalSharePreference(this, "SHARE_MORE_INFO");
				boolean networkchecked = (Boolean)share.getValue("NETWORK_CHECKED", true);
				if (networkchecked) {
					threeGAlertMessage_Show(R.string.three_g_alert_title, R.string.three_g_alert_message);
					return;
				}
			}
			// The startup work runs on its own thread because it makes network calls.
			ContentDBConnector.startCacheContentsManagement();
			Thread thread = new Thread(executeIntroProcess);
			thread.start();
		}
	}
	
	/**
	 * A constant expression, which lets it serve as a case label in onCreateDialog and
	 * onPrepareDialog.
	 */
	private final int MultiDownloadDialog = 10; 
	private Runnable executeIntroProcess = new Runnable() {
		public void run() {
			// 비동기 연산
			Timer waitIntroTimer = new Timer();
	        // The busy dialog appears only if startup takes longer than 2 seconds; every path
	        // below cancels the timer and sends WAIT with FALSE before moving on.
	        TimerTask waitIntro = new TimerTask() {
	            public void run() {
	            	handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, TRUE, 0));
	            }
	        };
	        waitIntroTimer.schedule(waitIntro, 2000);
	        
	        boolean isClearCache = false;
			// When online, a required app update stops startup and shows the market prompt.
			if (!Common.NETWORK_NOT_CONNECTED) {
				if (checkUpdateClient()) {
					waitIntroTimer.cancel();
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, 0));
					handlerMessage.sendMessage(Message.obtain(handlerMessage, UPDATE_APP));
			        return;
				}
				// Must follow checkUpdateClient, which creates checkClient; a cache reset empties
				// the content database tables.
				isClearCache = checkCacheClient();
				if (isClearCache) {
					try {
						ContentDBConnector.clearDBTable(m_context);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// The offline and online cases pass different flag pairs to the station login.
			boolean isGetStation = false;
			if (Common.NETWORK_NOT_CONNECTED) {
				isGetStation = Config.loginByStation(m_context, groupName, true, false);
			}
			else {
				isGetStation = Config.loginByStation(m_context, groupName, false, true);
			}
			
			// The cache reset deletes every design file only at this point, after the station
			// login, and it reads the tab array from Config.station.
			if (isClearCache) {
				clearDesign();
				checkClient.increaseUpdateVersion();
			}
			if (isGetStation) {
				try {
					// When online, the group login is repeated and setDesign queues changed
					// images. If any are queued, control passes to the download dialog and the
					// tabs are built in completeAllFilesDownload.
					if (!Common.NETWORK_NOT_CONNECTED) {
						//group 재 로그인!!!
						Config.loginByGroupAPI(m_context);
						setDesign();
						if (multiFileDownloader.isAvailableStart()) {
							waitIntroTimer.cancel();
							handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, 0));
							handlerMessage.sendMessage(Message.obtain(handlerMessage, DOWNLOAD_DIALOG));
					     	return;
						}
					}
				}
				catch (Exception e) {
					// finish() here does not stop the method; the tabs are still built below.
					finish();
				}
				// Offline, or nothing to download: the tabs are built right away from the files
				// already stored.
				waitIntroTimer.cancel();
				try {
					initializeTabControl();
				}
				catch (Exception e) {
					handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, 0));
					finish();
				}
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, 0));
				handlerMessage.sendMessage(Message.obtain(handlerMessage, SET_TAB, getTabIndex(), 0));
			} 
			else {
				// A failed station login hides the busy dialog and shows the network error
				// message.
				waitIntroTimer.cancel();
				handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, FALSE, 0));
				handlerMessage.sendMessage(Message.obtain(handlerMessage, POOL_NETWORK));
			}
		}
	};

	/**
	 * Compares the stored URL for one design file with the station's URL. For example, stored "a"
	 * and station "b" deletes the file and its key and queues "b" under the same name. An empty
	 * station URL only deletes, and a missing JSON key throws JSONException and changes nothing.
	 */
	private void checkUpdateDesign(String DesignName) {
		try {
			String cachedDesignUrl = (String) cachedDesignPreference.getValue(DesignName, "");
			String designUrl = Config.station.getString(DesignName);
			if (Util.TrimOrEmpty(designUrl).equals("")) {
				FileManager.deleteFile(m_context, DesignName);
				cachedDesignPreference.removeValue(DesignName);
			}
			else {
				if (cachedDesignUrl.equals("") || 
		    			!cachedDesignUrl.equals(designUrl) || 
		    			!FileManager.existFile(m_context, DesignName)) {
					FileManager.deleteFile(m_context, DesignName);
					cachedDesignPreference.removeValue(DesignName);
		    		multiFileDownloader.setDownloadFileInfo(designUrl, DesignName);
		    	}
			}
			cachedDesignPreference.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does the same check for each tab's background and icon, with a suffix that counts only
	 * entries that are non-null objects. For example, entries [tab, null, tab] give icon0 and
	 * icon1. A missing "tab" array is caught by the outer catch and nothing happens.
	 */
	private void checkTabUpdateDesign() {
		try {
			JSONArray tabs = Config.station.getJSONArray("tab");
			int tabCount = 0;
			for (int i = 0; i < tabs.length(); i++) {
				// An entry that is not an object is skipped without advancing tabCount.
				boolean json_exception = false;
				JSONObject tab = null;
				try{
					tab = tabs.getJSONObject(i);
				}
				catch(Exception e){
					json_exception = true;
				}
				if(json_exception == false && tab != null) {
					// Despite their names, these flags mean "drop the local copy": they are set
					// for an empty or missing URL and also when a new download was queued.
					boolean jsonBackgroundException = false;
					boolean jsonIconException = false;
					try {
						String backgroundUrl = tab.getString(TAB_BACKGROUND_IMAGE_URL);	
						if(Util.TrimOrEmpty(backgroundUrl).equals("")){
							jsonBackgroundException = true;
						}else{
							String cachedDesignUrl = (String) cachedDesignPreference.getValue(TAB_BACKGROUND_IMAGE_URL + "" + tabCount, "");
							if (Util.TrimOrEmpty(cachedDesignUrl).equals("") || 
									!cachedDesignUrl.equals(backgroundUrl) ||
									!FileManager.existFile(m_context, TAB_BACKGROUND_IMAGE_URL + "" + tabCount)) {
								jsonBackgroundException = true;
								multiFileDownloader.setDownloadFileInfo(backgroundUrl, TAB_BACKGROUND_IMAGE_URL + "" + tabCount);
							}
						}
					} catch (Exception e) {
						jsonBackgroundException = true;
					}
					try {
						String iconUrl = tab.getString(TAB_ICON_URL);
						if(Util.TrimOrEmpty(iconUrl).equals("")){
							jsonIconException = true;
						}else{
							String cachedDesignUrl = (String) cachedDesignPreference.getValue(TAB_ICON_URL + "" + tabCount, "");
							if (Util.TrimOrEmpty(cachedDesignUrl).equals("") || 
									!cachedDesignUrl.equals(iconUrl) ||
									!FileManager.existFile(m_context, TAB_ICON_URL + "" + tabCount)) {
								jsonIconException = true;
								multiFileDownloader.setDownloadFileInfo(iconUrl, TAB_ICON_URL + "" + tabCount);
							}
						}
					} catch (Exception e) {
						jsonIconException = true;
					}
					if(jsonBackgroundException){
						cachedDesignPreference.removeValue(TAB_BACKGROUND_IMAGE_URL + "" + tabCount);
						FileManager.deleteFile(m_context, TAB_BACKGROUND_IMAGE_URL + "" + tabCount);
					}
					if(jsonIconException){
						cachedDesignPreference.removeValue(TAB_ICON_URL + "" + tabCount);
						FileManager.deleteFile(m_context, TAB_ICON_URL + "" + tabCount);
					}
					tabCount++;
				}
			}
			// A single commit after the loop writes all the key removals.
			cachedDesignPreference.commit();
		} catch (Exception e) {}
	}
	
	/**
	 * A new downloader is created on each call, so its queue holds only the files found by this
	 * check.
	 */
	private void setDesign() {
		multiFileDownloader = new HttpMultiFileDownloader(m_context, ThreadType.USE_THREAD);
		checkUpdateDesign(INTRO_STARTUP_IMAGE_URL);
		checkUpdateDesign(DEFAULT_IMAGE_URL);
		checkUpdateDesign(BACKGROUND_IMAGE_URL);
		checkTabUpdateDesign();
	}
	
	/**
	 * Deletes both the preference key and the file, so the next check sees the image as missing
	 * and downloads it again.
	 */
	private void removeDesign(String name) {
		cachedDesignPreference.removeValue(name);
		FileManager.deleteFile(m_context, name);
		cachedDesignPreference.commit();
	}
	
	/**
	 * Deletes the three fixed images and, for each array index 0 to length-1, that tab's
	 * background and icon.
	 */
	private void clearDesign() {
		removeDesign(INTRO_STARTUP_IMAGE_URL);
		removeDesign(DEFAULT_IMAGE_URL);
		removeDesign(BACKGROUND_IMAGE_URL);
		try {
			JSONArray tabs = Config.station.getJSONArray("tab");
			for (int i=0; i<tabs.length(); i++) {
				removeDesign(TAB_BACKGROUND_IMAGE_URL + "" + i);
				removeDesign(TAB_ICON_URL + "" + i);
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * A chat push picks the first chat tab, or 0 if there is none. A channel push picks the last
	 * tab, which is the More tab that initializeTabControl appends. Otherwise it picks 0.
	 */
	private int getTabIndex() {
		int index = 0;
		if (startNewMainByMessageNotification) {
			index = getChatTabItemIndex();
			if (index == -1) {
				index = 0;
			}
		}
		else if(startNewMainByChannelNotification == true){
			index = TabManager.getSize() - 1;
		}
		return index;
	}

	/**
	 * A tab whose fields fail to parse is skipped silently. A missing "tab" array finishes the
	 * activity and rethrows. The More tab is always appended last.
	 */
	private void initializeTabControl() throws Exception{
		ActTabNavigation.clearTab();
		
		try {
			JSONArray tabArray = Config.station.getJSONArray("tab");
			for (int i = 0; i < tabArray.length(); i++) {
				try {
					JSONObject tab = tabArray.getJSONObject(i);
					
					addTabItemInfo(new TabItemInfo(
							Util.TrimOrEmpty(tab.getString("name")), 
							Util.TrimOrEmpty(tab.getString("link")), 
							getTabType(tab.getString("type"), Util.TrimOrEmpty(tab.getString("link"))), 
							getTabStyle(tab.getString("style")),
							getCategoryChannel(tab),
							getCategoryLiveContent(tab)));
				} catch (Exception e) {}
			}
		}
		catch (Exception e) {
			finish();
			throw e;
		}
		
		addTabItemInfo(new TabItemInfo(getString(R.string.tab_more), TAB_TYPE.MORE, R.drawable.tab_more));
	}
	
	/**
	 * A non-empty link wins over the type, so a "chat" tab with a link becomes WEB_LINK. An
	 * unknown type returns null, and the switch in setCurrentTab then throws into its catch.
	 */
	private TAB_TYPE getTabType(String type, String link) {
		return !link.equals("") ? TAB_TYPE.WEB_LINK :
			type.equals("normal") ? TAB_TYPE.NORMAL :
			type.equals("channels") ? TAB_TYPE.CHANNELS :
			type.equals("members") ? TAB_TYPE.MEMBERS :
			type.equals("timeline") ? TAB_TYPE.TIMELINE :
			type.equals("chat") ? TAB_TYPE.CHAT : null;
	}
	
	/**
	 * The three 3x2 variants share one style, and any unknown style falls back to LIST.
	 */
	private TAB_STYLE getTabStyle(String style) {
		return style.equals("list") ? TAB_STYLE.LIST :
			style.equals("icon") ? TAB_STYLE.MATRIX :
			style.equals("coverflow") ? TAB_STYLE.COVERFLOW : 
				style.equals("icon_3x1") ? TAB_STYLE.SPECIFIC_MATRIX_3x1 :
					style.equals("icon_3x2_bar") || style.equals("icon_3x2_round") || style.equals("icon_3x2_box") ? TAB_STYLE.SPECIFIC_MATRIX_3x2 : TAB_STYLE.LIST;
	}

	/**
	 * For param "ch_idx=12" this returns "12". It returns null for "ch_idx=12;13" (more than one
	 * id), for another key, or when "param" is missing.
	 */
	private String getCategoryChannel(JSONObject jsonTab) {
		try {
			String[] devision = jsonTab.getString("param").split("=");
			if (devision[0].equals("ch_idx")) {
				String ch_idxes[] = devision[1].split(";");
				if (ch_idxes.length == 1) {
					return ch_idxes[0];
				}
			}
		} catch (Exception exception) {}
		return null;
	}
	
	/**
	 * For param "ct_idx=7&ct_type=T" this returns {"7", "T"}. A param with no "&" returns null,
	 * and a missing part leaves its slot null.
	 */
	private String[] getCategoryLiveContent(JSONObject jsonTab) {
		try {
			String[] devision = jsonTab.getString("param").split("&");
			if (devision.length > 1) {
				String[] live = new String[2];
				for (int i=0; i<devision.length; i++) {
					if (devision[i].startsWith("ct_idx")) {
						live[0] = devision[i].split("=")[1];
					}
					else if (devision[i].startsWith("ct_type")) {
						live[1] = devision[i].split("=")[1];
					}
				}
				return live;
			}
		} catch (Exception exception) {}
		return null;
	}
	
	private void openAppMarket() {
		String packageName = m_context.getPackageName();
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_context.startActivity(intent);
	}
	
	/**
	 * Creates checkClient, which checkCacheClient and the cache reset use later; any exception
	 * counts as "no update needed".
	 */
	private boolean checkUpdateClient() {
		checkClient = new CheckClient(m_context);
		try {
			if (checkClient.checkUpdateClient()) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * If checkClient was never created, the NullPointerException is caught here and the result is
	 * false.
	 */
	private boolean checkCacheClient() {
		try {
			checkClient.initializeUpdateVersion(m_context);
			if (checkClient.checkClearCache()) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * The name is mapped before the item is added, so the value equals the new tab's position; the
	 * first tab maps to 0.
	 */
	private void addTabItemInfo(TabItemInfo tabItemInfo) {
		try {
			ActTabNavigation.mapTabIndex.put(tabItemInfo.name, TabManager.getSize());
			TabManager.addTabItemInfo(tabItemInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the position of the first CHAT tab, or -1 when there is none.
	 */
	private int getChatTabItemIndex() {
		for (int i=0; i<TabManager.getSize(); i++) {
			if (TabManager.getTabItemInfo(i).tab_type.equals(TAB_TYPE.CHAT)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Resets static state from a previous session: the refresh flags, the audio retry count and
	 * buffering timer, audio playback and the cached channel ids. Errors are only logged.
	 */
	private void clearApplicationInfo() {
		tab1_refresh = false;
		tab2_refresh = false;
		tab3_refresh = false;
		tab4_refresh = false;
		try {
			ActLiveAudioPlayer.RETRY_COUNT = 1;
			if (ActLiveAudioPlayer.WattingBufferPlayerTimer != null) {
	        	ActLiveAudioPlayer.WattingBufferPlayerTimer.cancel();
	        	ActLiveAudioPlayer.WattingBufferPlayerTimer = null;
	        }
			ServerAudioInfo.stop();
			ActHome.cachedChGuid.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * OK opens the store page for this package and closes the activity with no transition
	 * animation.
	 */
	private void updateMarketMessage_Show(int message, final Activity context) {
		AlertDialog.Builder updateMarketMessage = new AlertDialog.Builder(context)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openAppMarket();
				context.finish();
				context.overridePendingTransition(0, 0);
			}
		});
		updateMarketMessage.show();
	}
	
	/**
	 * OK repeats the same startup steps that onCreate would have run; Cancel closes the activity.
	 */
	private void threeGAlertMessage_Show(int title, int message) {
		AlertDialog.Builder threeGAlertMessage = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ContentDBConnector.startCacheContentsManagement();
				Thread thread = new Thread(executeIntroProcess);
				thread.start();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity)m_context).finish();
				((Activity)m_context).overridePendingTransition(0, 0);
			}
		});
		threeGAlertMessage.show();
	}
	
	/**
	 * Opens a channel's home screen directly for a NORMAL tab with a single channel id; the
	 * Activity instance is created only to get its class.
	 */
	private static void startDirectHomeActivity(Context context, String ch_guid, String category) {
		try {
			Activity activity = new ActHome();
			Intent intent = new Intent(context, activity.getClass());
			intent.putExtra("st_guid", Config.station.getString("st_guid"));
			intent.putExtra("ch_type", "G");
			intent.putExtra("ch_guid", ch_guid);
			intent.putExtra("home_type", "homeOfChannel");
			intent.putExtra("title", category);
			intent.putExtra("tab_name", category);
			
			((Activity)context).startActivityForResult(intent, 0);
			((Activity)context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
			// ActMain itself stays open, but any other caller, such as a tab activity switching
			// tabs, is finished so that the new screen replaces it.
			if (context.getClass().getName().equals(ActMain.class.getName())) {
			} 
			else {
				((Activity)context).finish();
			}
			((Activity)context).overridePendingTransition(0, 0);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Any content type other than audio or video leaves activity null, so getClass throws and the
	 * catch ends the call without starting anything.
	 */
	private static void startDirectLivePlayer(Context context, String ct_guid, String ct_type, String category) {
		try {
			Activity activity = null;
			switch(Common.S2CT(ct_type)) {
				case CT_AUDIO:
					activity = new ActLiveAudioPlayer();
					break;
				case CT_VIDEO:
					activity = new ActLiveVideoPlayer();
					break;
			}
			Intent intent = new Intent(context, activity.getClass());
			intent.putExtra("tab_name", category);
			intent.putExtra("ct_guid", ct_guid);
			intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.CATEGORY.value());
			
			((Activity)context).startActivityForResult(intent, 0);
			((Activity)context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
			if (context.getClass().getName().equals(ActMain.class.getName())) {
			} 
			else {
				((Activity)context).finish();
			}
			((Activity)context).overridePendingTransition(0, 0);
		}
		catch (Exception e) {}
	}
	
	public static enum BANNER_ACTION_TYPE {
		LINK, MAP, PHONE
	}
	
	/**
	 * Can be called statically from any tab activity. It looks up the tab, picks the target
	 * activity and extras, adds the banner for JSON-defined tabs, and starts the target.
	 */
	public static void setCurrentTab(Context context, int index) {
		try {
			TabItemInfo info = TabManager.getTabItemInfo(index);
			Intent intent = null;
			switch(info.tab_type) {
			case NORMAL:
				// A NORMAL tab goes to its single channel's home if it has one, or to a live
				// player when both content values are set and the type is audio or video;
				// otherwise it falls through to the channel list.
				if (!Util.TrimOrEmpty(info.ch_guid).equals("")) {
					startDirectHomeActivity(context, info.ch_guid, info.name);
					return;
				}
				else if (info.contentLive != null) {
					String ct_guid = info.contentLive[0];
					String ct_type = info.contentLive[1];
					if (Common.S2CT(ct_type) == Common.CT_TYPE.CT_AUDIO || Common.S2CT(ct_type) == Common.CT_TYPE.CT_VIDEO) {
						if (ct_guid != null && ct_type != null) {
							startDirectLivePlayer(context, ct_guid, ct_type, info.name);
							return;
						}
					}
				}
				Activity activity;
				switch (info.tab_style) {
					case COVERFLOW: activity = new ActChannelCoverFlow(); break;
					case LIST: activity = new ActChannel(); break;
					case MATRIX: activity = new ActChannelIcon(); break;
					case SPECIFIC_MATRIX_3x1:
					case SPECIFIC_MATRIX_3x2:
						activity = new ActChannelSpecificMatrix(); break;
					default: activity = new ActChannel(); break;
				}
				intent = new Intent(context, activity.getClass());
				if (info.tab_style.equals(TAB_STYLE.SPECIFIC_MATRIX_3x1)) {
					intent.putExtra("specificType", "icon_3x1");
				}
				else if (info.tab_style.equals(TAB_STYLE.SPECIFIC_MATRIX_3x2)) {
					intent.putExtra("specificType", "icon_3x2");
				}
				intent.putExtra("channelType", "specific_category");
				break;
			// Uses the same style-to-screen choice as NORMAL, but with "all_category" in place of
			// "specific_category".
			case CHANNELS:
				switch (info.tab_style) {
					case COVERFLOW: activity = new ActChannelCoverFlow(); break;
					case LIST: activity = new ActChannel(); break;
					case MATRIX: activity = new ActChannelIcon(); break;
					case SPECIFIC_MATRIX_3x1:
					case SPECIFIC_MATRIX_3x2:
						activity = new ActChannelSpecificMatrix(); break;
					default: activity = new ActChannel(); break;
				}
				intent = new Intent(context, activity.getClass());
				if (info.tab_style.equals(TAB_STYLE.SPECIFIC_MATRIX_3x1)) {
					intent.putExtra("specificType", "icon_3x1");
				}
				else if (info.tab_style.equals(TAB_STYLE.SPECIFIC_MATRIX_3x2)) {
					intent.putExtra("specificType", "icon_3x2");
				}
				intent.putExtra("channelType", "all_category");
				break;
			case MEMBERS:
				activity = new ActFriend();
				intent = new Intent(context, activity.getClass());
				break;
			case TIMELINE:
				activity = new ActHome();
				intent = new Intent(context, activity.getClass());
				intent.putExtra("st_guid", Config.station.getString("st_guid"));
				intent.putExtra("ch_type", "G");
				intent.putExtra("ch_guid", "all");
				intent.putExtra("home_type", "timeLine");
				break;
			case WEB_LINK:
				activity = new ActHtml();
				intent = new Intent(context, activity.getClass());
				intent.putExtra("linkUrl", info.linkUrl);
				break;
			case CHAT:
				activity = new ActChat();
				intent = new Intent(context, activity.getClass());
				break;
			case MORE:
				activity = new ActMore();
				intent = new Intent(context, activity.getClass());
				// The channel-push flag is consumed here, so only the first opening of More after
				// a push gets the extra.
				if(startNewMainByChannelNotification == true){
					startNewMainByChannelNotification = false;
					intent.putExtra("Notification.Channel",true);
				}
				break;
			}
			intent.putExtra("title", info.name);
			intent.putExtra("tab_name", info.name);
			
			// The More tab, recognised by its icon, has no JSON entry, so its banner lookup is
			// skipped.
			if (info.tabIconId != R.drawable.tab_more) {
				String bannerImage = "";
				String pushAction = "";
				BANNER_ACTION_TYPE pushType = null;
				// Starts at -1 so the first increment lands on 0; for example, entries [A, null,
				// B] with index 1 end at i = 2.
				int i = -1;
				// Skips JSON null entries, matching how tab positions were counted when the tabs
				// were built: the entry taken is the index-th one that is not null.
				for (int n = 0; n <= index; n++) {
					i++;
					while (Config.station.getJSONArray("tab").get(i).equals(null)) {
						i++;
					}
				}
				// A tab with no "banner" object throws here, and the outer catch then ends the
				// call without starting the tab.
				JSONObject bannerInfo = Config.station.getJSONArray("tab").getJSONObject(i).getJSONObject("banner");
				// When there is an image, the action comes from the first key found in the order
				// map, phone, link; if none is found, pushType stays null and the action stays
				// empty.
				if(!bannerInfo.isNull("image")){
					bannerImage = bannerInfo.getString("image");
					try {
						pushAction = bannerInfo.getString("map");
						pushType = BANNER_ACTION_TYPE.MAP;
					} catch (Exception e) {
						try {
							pushAction = bannerInfo.getString("phone");
							pushType= BANNER_ACTION_TYPE.PHONE;
						} catch (Exception e2) {
							try {
								pushAction = bannerInfo.getString("link");
								pushType = BANNER_ACTION_TYPE.LINK;
							} catch (Exception e3) {}
						}
					}
				}
				// The banner and banner action extras are always set, possibly empty, while
				// bannertype is added only when an action key was found.
				intent.putExtra("banner", bannerImage);
				if (pushType != null) {
					switch (pushType){
					case LINK:
						intent.putExtra("bannertype", "link");
						break;
					case MAP:
						intent.putExtra("bannertype", "map");
						break;
					case PHONE:
						intent.putExtra("bannertype", "phone");
						break;
					}
				}
				intent.putExtra("banneraction", pushAction);
			}
			// Passes the tab position on, then starts the target and finishes a non-ActMain caller
			// as in the direct launch helpers.
			intent.putExtra(WHICHTAB, index);
			((Activity)context).startActivityForResult(intent, 0);
			((Activity)context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
			if (context.getClass().getName().equals(ActMain.class.getName())) {
			} 
			else {
				((Activity)context).finish();
			}
			((Activity)context).overridePendingTransition(0, 0);
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
