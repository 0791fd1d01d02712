/*
 * Channel list screen: it loads the station's channels from a JSON endpoint into a list and opens
 * the matching page when a row is tapped. On a fresh start, onCreate reads the start mode and
 * channel type from the intent. It then builds request parameters: the station guid, an optional
 * category, a version, and either a search keyword or banner values. These are passed to the
 * inherited init or search_init. A tap maps the row's ch_type to a channel home, an HTML page or a
 * live player. The target screen gets title, tab and parent names from the inherited
 * navigationBackup, and each target is started for a result without a transition animation.
 */
package com.welvivan.app.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.backup.BackupChannelData;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.navi.ActListNavigation;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 栏目主页：显示栏目列表的Activity
 */
public class ActChannel extends ActListNavigation implements AdapterView.OnItemClickListener {
	//栏目主页属哪类种栏目
	public static final String CHANNELTYPE = "channelType";
	public enum ChannelStyle {
		CHANNEL_LIST,
		ALL_CATEGORY_LIST,
	}
	//栏目类型
	public enum ChannelType {
		GENERAL,
		LIVE_VIDEO,
		LIVE_AUDIO,
		FACEBOOK,
		TWITTER,
		RSS
	}
	/** 数据适配器 */
	protected ChannelListAdapter adapter = null;
	private BackupChannelData channelBackup;
	
	public ActChannel(){
		// url is set in the constructor so it is ready when onCreate calls init or search_init.
		url = "http://www.vendor.example/json/channelList.php";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// 非暂停恢复时才初始化
		if(savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)){
			channelBackup = new BackupChannelData();
			Intent intent = getIntent();
			channelBackup.startMode = intent.getStringExtra("START_MODE");
			// strTabName, used below, is read as navigationBackup already holds it; this method
			// does not set it.
			navigationBackup.channelType = intent.getStringExtra(CHANNELTYPE);
			try {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("st_guid", Config.station.getString("st_guid"));
				if(TextUtils.isEmpty(navigationBackup.channelType)){
					adapter = new ChannelListAdapter(this,R.layout.channel_listitem , listItems, handlerMessage );
				}else{
					// Only "specific_category" uses the CHANNEL_LIST style. A category filter is
					// added only when a tab name exists and the screen is not in search mode.
					if(navigationBackup.channelType.compareTo("specific_category") == 0){
						adapter = new ChannelListAdapter(this,R.layout.channel_listitem , listItems, handlerMessage ,  ChannelStyle.CHANNEL_LIST);
						if(!TextUtils.isEmpty(navigationBackup.strTabName) && !Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST")){
							parameters.put("category", URLEncoder.encode(navigationBackup.strTabName));
						}
					}else{
						adapter = new ChannelListAdapter(this,R.layout.channel_listitem , listItems, handlerMessage );
					}
				}

				// Every request, in both search and normal mode, sends ver=5.
				parameters.put("ver", "5");
				adapter.setNotifyOnChange(true);
				viewList.setAdapter(adapter);
				viewList.setOnItemClickListener(this);

				// Search mode adds the keyword and calls search_init. The refresh and search
				// buttons and the background are left unchanged.
				if(Util.TrimOrEmpty(channelBackup.startMode).equals("SEARCH_CONTENT_LIST"))
				{
					parameters.put("keyword", intent.getStringExtra("keyword"));
					search_init(url, parameters);
				}
				else
				{
					
					// Each banner key is checked only when the one before it is present, and a
					// missing inner key is sent as "". A banner with no bannertype sends
					// bannertype ""; banner and bannertype with no action send banneraction "".
					if(intent.getStringExtra("banner") != null){
						parameters.put("banner", intent.getStringExtra("banner"));
						if(intent.getStringExtra("bannertype") != null){
							parameters.put("bannertype", intent.getStringExtra("bannertype"));
							if(intent.getStringExtra("banneraction") != null){
								parameters.put("banneraction", intent.getStringExtra("banneraction"));
							}else{
								parameters.put("banneraction", "");
							}
						}else{
							parameters.put("bannertype","");
						}
					}
					// The refresh button is shown only on a top-level list, which has no parent
					// name.
					if(navigationBackup.parentName == null){
						btnRefreshLeft.setVisibility(View.VISIBLE);
					}
					btnSearchRight.setVisibility(View.VISIBLE);
					init(url, parameters);
					
					if(btnBack.getVisibility() == View.VISIBLE){
						img_background.setImageResource(R.drawable.more_bg);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * getChannelType
	 * description: 根据JSONOnject 获取频道类型。(GENERAL,LIVE_VIDEO,LIVE_AUDIO,FACEBOOK,TWITTER,RSS)
	 */
	private ChannelType getChannelType(JSONObject item) {
		// If ch_type is missing, the exception leaves type null. The switch in onItemClick then
		// throws, that method catches it, and the tap does nothing.
		ChannelType type = null;
		try {
			String strType = item.getString("ch_type");
			// "G" and any unrecognised code both map to GENERAL.
			type = strType.equals("G") ? ChannelType.GENERAL :
				   strType.equals("live_video") ? ChannelType.LIVE_VIDEO :
			           strType.equals("live_audio") ? ChannelType.LIVE_AUDIO :
			        	   strType.equals("FB") ? ChannelType.FACEBOOK :
			               strType.equals("TT") ? ChannelType.TWITTER :
			        	   strType.equals("RS") ? ChannelType.RSS: ChannelType.GENERAL;
			
		} catch (Exception e) {
		}
		return type;
	}
	/**
	 * startChannelsHome
	 * @param item
	 * description: 启动栏目首页页面
	 */
	private void startChannelsHome(JSONObject item) {
		try {
			Intent intent = new Intent(this, ActHome.class);
			intent.putExtra("title", navigationBackup.title);
			// Both the title and the parent name receive the current navigation title.
			intent.putExtra("parent_name", navigationBackup.title);	// save parent name
			intent.putExtra("tab_name", navigationBackup.strTabName);
			intent.putExtra("st_guid", Config.station.getString("st_guid"));
			// ch_type is always sent as "G", because only GENERAL rows reach this method.
			intent.putExtra("ch_type", "G");
			intent.putExtra("ch_guid", item.getString("ch_guid"));
			intent.putExtra("home_type", "homeOfChannel");
			intent.putExtra("ch_thumbnail", item.getString("ch_thumbnail"));
			intent.putExtra("ch_name", item.getString("ch_name"));
			intent.putExtra("st_name", item.getString("st_name"));
			// "post" is optional, so possible_upload is added only when the item has it.
			String strPossibleUpload = null; // as possible upload
			try {
				strPossibleUpload =  item.getString("post");
			} catch (Exception ex) {};
			if(strPossibleUpload != null)
				intent.putExtra("possible_upload", strPossibleUpload);
 			// Request code 0; overridePendingTransition(0, 0) turns off the transition animation.
 			startActivityForResult(intent, 0);
 			overridePendingTransition(0, 0);
		} catch (Exception ex) {
			
		}
	}

	/**
	 * startHtmlChannelsHome
	 * @param item
	 * description: 启动第三方栏目首页页面
	 */
	
	private void startHtmlChannelsHome(JSONObject item) {
		try {
			Intent intent = new Intent(this, ActHtml.class);
			// Requires "url" and "ch_name". Facebook, Twitter and RSS rows also come here.
			intent.putExtra("linkUrl", item.getString("url"));
			intent.putExtra("title", item.getString("ch_name"));
			intent.putExtra("parent_name", navigationBackup.title);	// save parent name
			intent.putExtra("tab_name", navigationBackup.strTabName);
			startActivityForResult(intent, 0);
 			overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * startLivePlayer
	 * @param item
	 * @param ct_type
	 * description: 启动直播页面
	 */
	private void startLivePlayer(JSONObject item, String ct_type) {
		try {
			Activity activity = null;
			// Only video and audio map to a player. The instance serves only for its class. Any
			// other type leaves activity null, and the exception is caught, so nothing starts.
			switch (Common.S2CT(ct_type)) {
			case CT_VIDEO:
				activity = new ActLiveVideoPlayer();
				break;
			case CT_AUDIO:
				activity = new ActLiveAudioPlayer();				
				break;
			default:
				break;
			}
			Intent intent = new Intent(this, activity.getClass());
			intent.putExtra("tab_name", navigationBackup.strTabName);
			intent.putExtra("parent_name",navigationBackup.title);
			intent.putExtra("ch_guid", item.getString("ch_guid"));
			// Both players receive the CHANNEL sender value from the audio player's enum.
			intent.putExtra("SENDER", ActLiveAudioPlayer.SENDER_TYPE.CHANNEL.value());
			startActivityForResult(intent, 0);
 			overridePendingTransition(0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * 根据频道类型打开对应页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// position indexes listItems directly, so the list rows and listItems must stay in the
			// same order.
			JSONObject item = listItems.get(position);
			ChannelType chtype = getChannelType(item);
			switch (chtype) {
			case GENERAL:	//	如果频道type 是'G'(general)  
				try{
					// A GENERAL row with a non-blank url opens as an HTML page, and the break
					// leaves the switch. If the url key is missing, the catch falls through to the
					// channel home.
					if (!Util.TrimOrEmpty(item.getString("url")).equals("")) {
  					    startHtmlChannelsHome(item);
  					    break;
				    }
				}catch(Exception ex){}
				
				startChannelsHome(item);
				break;
			case LIVE_VIDEO:
				startLivePlayer(item, "video");
				break;
			case LIVE_AUDIO:
				startLivePlayer(item, "audio");
				break;
			case FACEBOOK:
			case TWITTER:
			case RSS:
				startHtmlChannelsHome(item);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected String getItemGuid(JSONObject jsonObj) throws JSONException {
		// Each list item is identified by its ch_guid.
		return jsonObj.getString("ch_guid");		
	}
	/**
	 * @param view  view
	 */
	@Override
	public void onClick(View view) {
		try {
			//主页中的        refresh    按钮 的点击处理
			if(btnRefreshLeft == view){
				// Only the refresh button reloads the list. super.onClick runs for every view
				// afterwards, even if update throws.
				update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onClick(view);
	}
}
