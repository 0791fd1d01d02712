/*
 * Builds the "more" tab, which shows station details from Config.station (name, organization,
 * location, URL, phone) plus the app version, and links to other screens. onCreate adds a
 * MoreItemView and records tab_name, then init fills the view and sets the login or logout label.
 * onLayoutClick dispatches each item tap by link type, either to an app activity or to an outside
 * intent for map, web or phone. onClick logs out directly or opens the login dialog, and
 * onActivityResult updates the button label after a successful login.
 */
package com.welvivan.app.more;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.friend.ActFriend;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.navi.ActTabNavigation;
import com.welvivan.app.navi.TransparentLoginDialog;
import com.welvivan.net.HttpRequest;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;

public class ActMoreList extends ActTabNavigation implements MoreItemView.OnLayoutClickListener,View.OnClickListener
{
	/**
	 * Keys read from the Config.station JSON.
	 */
	public static final String NAME 		  = "st_name";
	public static final String ORGANIZATION   = "st_org";
	public static final String LOCATION 	  = "st_location";
	public static final String URL      	  = "st_url";
	public static final String TEL 	 		  = "st_tel";
	
	/**
	 * Created only on a fresh start or when PAUSE is false. init and onLayoutClick depend on it.
	 */
	private MoreItemView moreItem = null;
	private String tabName ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) == false) {
			moreItem = new MoreItemView(this);
			moreItem.setOnLayoutClickListener( this );
			layoutContent.addView(moreItem);
			
			Intent intent = getIntent();
			tabName = intent.getStringExtra("tab_name");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login result changes the button label. Every other result leaves it as
        // it was.
        switch(requestCode) {
        case Common.REQ_LOGIN:	// login dialog
            switch(resultCode) {
            case Common.RES_LOGIN_SUCCESS:	// login succeeded
            	btnRightSelector.setText(R.string.logout);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
	
	/**
	 * Each field has its own try, so a missing key leaves only that field unset and does not skip
	 * the ones after it.
	 */
	public void init( ) {

		if(Util.isLogin(m_context))
			btnRightSelector.setText(R.string.logout);
		else
			btnRightSelector.setText(R.string.login);
		
		btnRightSelector.setVisibility(View.VISIBLE);
		
		try {
			moreItem.setName( Config.station.getString(ActMoreList.NAME) );
		} catch (JSONException e) {	}
		
		try {
			moreItem.setInstitute( Config.station.getString(ActMoreList.ORGANIZATION) );
		} catch (JSONException e) {	}
		
		try {
			moreItem.setLocation( Config.station.getString(ActMoreList.LOCATION) );
		} catch (JSONException e) {	}
		
		try {
			moreItem.setUrl( Config.station.getString(ActMoreList.URL) );
		} catch (JSONException e) {	}
		
		try {
			moreItem.setTel( Config.station.getString(ActMoreList.TEL) );
		} catch (JSONException e) {	}
		
		try {
			PackageManager pkgManager = getPackageManager();
			// Shows the versionName of this app's own package.
			PackageInfo pkgInfo = pkgManager.getPackageInfo(this.m_context.getPackageName(), 0);
			moreItem.setVersion(pkgInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens ActHome in timeline mode for all channels of the station, with WHICHTAB -1 and no
	 * transition animation. It sets RES_PREV_ACTIVITY_FINISH as this activity's result. A missing
	 * st_guid aborts before anything starts.
	 */
	protected void setTimeLineActivity(Intent newIntent)
	{
		Intent intent = new Intent(this, ActHome.class);
		try
		{
			intent.putExtra("st_guid", Config.station.getString("st_guid"));
			intent.putExtra("ch_type", "G");
			intent.putExtra("ch_guid", "all");
			intent.putExtra("home_type", "timeLine");
			intent.putExtra("title", Util.getText(m_context, R.string.more_timeline_name));
			intent.putExtra("parent_name", Util.getText(m_context, R.string.more_timeline_name));
			intent.putExtra("tab_name", tabName);
			intent.putExtra("WHICHTAB", -1);
			startActivityForResult(intent, 0);
			this.setResult(Common.RES_PREV_ACTIVITY_FINISH);
			overridePendingTransition(0, 0);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void onClick(View v)
	{
		if(btnRightSelector == v)
		{
			// When logged in, this sends the logout GET with the stored cookies on the calling
			// thread, discards the response and switches the label to login.
			if(Util.isLogin(m_context))
			{
				//Cookie
				Cookie[] cookie = Util.parseCookieString(Util.getCookie(getApplicationContext(), com.welvivan.app.URL.LOGIN_DOMAIN), ".mediahub.example");
				HttpRequest.getString(m_context, com.welvivan.app.URL.LOGOUT_USER, HttpRequest.Method.GET, null, false, false, cookie);
				btnRightSelector.setText(R.string.login);
			}
			else 
			{
				// The result returns to onActivityResult under REQ_LOGIN.
				Intent intent = new Intent(m_context, TransparentLoginDialog.class);
				startActivityForResult(intent, Common.REQ_LOGIN);
			}
		}
		else super.onClick(v);
	}

	
	
	@Override
	public void onLayoutClick(MoreItemView.MORE_LINK_TYPE LINK_TYPE) {
		
		// Exceptions from any branch are swallowed here.
		try {
			
			Intent intent = null;
			
			switch( LINK_TYPE ) {
				case TIMELINE:
					setTimeLineActivity(intent);
					break;
				case STORAGE:
					// Unlike the other branches, STORAGE takes its tab name from navigationBackup
					// and starts through m_context cast to Activity.
					intent = new Intent(m_context, ActHome.class);
					try
					{
						intent.putExtra("home_type", "timeLine");
						intent.putExtra("START_MODE", "STORAGE_CONTENT_LIST");
						intent.putExtra("title", Util.getText(m_context, R.string.storage_name));
						intent.putExtra("tab_name", navigationBackup.strTabName);
						((Activity) m_context).startActivityForResult(intent, 0);
						((Activity) m_context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
						((Activity) m_context).overridePendingTransition(0, 0);
					}
					catch (Exception e) { }
					break;	
				case CHANNEL:
					intent = new Intent(this, ActChannel.class);
					try
					{
						intent.putExtra("channelType", "all_category");
						intent.putExtra("title", Util.getText(m_context, R.string.more_channels_name));
						intent.putExtra("parent_name", Util.getText(m_context, R.string.more_channels_name));
						intent.putExtra("tab_name", tabName);
						intent.putExtra("WHICHTAB", -1);
						startActivityForResult(intent, 0);
						this.setResult(Common.RES_PREV_ACTIVITY_FINISH);
						overridePendingTransition(0, 0);
					}
					catch (Exception e) { }
					break;
					
				case MEMBER:
					intent = new Intent(this, ActFriend.class);
					try
					{
						intent.putExtra("title", Util.getText(m_context, R.string.more_message));
						intent.putExtra("parent_name", Util.getText(m_context, R.string.more_message));
						intent.putExtra("tab_name", tabName);
						intent.putExtra("WHICHTAB", -1);
						startActivityForResult(intent, 0);
						this.setResult(Common.RES_PREV_ACTIVITY_FINISH);
						overridePendingTransition(0, 0);
					}
					catch (Exception e) { }
					break;
					
		        case MAP:
		            // Builds a geo query from the encoded location text. For example, "City Hall"
		            // becomes geo:0,0?q=City%20Hall. Blank locations do nothing.
		            if (!Util.TrimOrEmpty(moreItem.getLocation()).equals("")) {
		                intent = new Intent(Intent.ACTION_VIEW);
		                try {
		                    intent.setData(Uri.parse("geo:0,0?q="+Uri.encode(moreItem.getLocation())));
		                    startActivity(intent);
		                } catch (Exception e) {
		                    ;
		                }
		            }
		            break;
		            
		        case URL:
                    String url = moreItem.getUrl();
                    if (!Util.TrimOrEmpty(url).equals("")) {
                        if (!url.startsWith("http") && (url.startsWith("www") || Uri.parse(url).getScheme() == null)) {
                            url = "http://"+url;
                        }
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));;
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    break;
                    
		        case TEL:
                    if (!Util.TrimOrEmpty(moreItem.getTel()).equals("")) {
                        // ACTION_CALL places the call directly. Without the call permission
                        // startActivity throws, and that exception is caught below.
                        intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",moreItem.getTel(),null));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    break;
                  
		        case NOTIFICATION_CHANNELS:
                    // Opens notification channel settings with a plain start and no result
                    // expected.
                    intent = new Intent(this, SettingNotificationChannel.class);
                    try
                    {
                        intent.putExtra("title", Util.getText(m_context, R.string.more_notification_name));
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                    catch (Exception e) { }
                    break;
				default:
					break;
			}
		} catch (Exception e) {}
	}
}
