/*
 * Builds the "more" information panel and reports taps on its sections to the host. It inflates a
 * fixed layout and wires two check boxes whose states are saved in the SHARE_MORE_INFO preference
 * store on every change and restored in the constructor. Once construction finishes, toggling the
 * notification box also broadcasts the new state. Taps on the sections reach one registered
 * OnLayoutClickListener as a MORE_LINK_TYPE value, so the host decides what to open. Setters for
 * institute, location, URL and telephone either show the text or collapse the whole row, depending
 * on the Util.TrimOrEmpty check.
 */
package com.welvivan.app.more;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.gcm.NotificationReceiver;

public class MoreItemView extends LinearLayout{
	
	/**
	 * Preference store name shared with SettingNotificationChannel, which reads
	 * NOTIFICATION_CHECKED from it when its Done button rebroadcasts the switch.
	 */
	public static final String SHARE_MORE_INFO = "SHARE_MORE_INFO";
	public static final String NETWORK_CHECKED = "NETWORK_CHECKED";
	public static final String NOTIFICATION_CHECKED = "NOTIFICATION_CHECKED";
	private TextView name;
	private TextView institute;
	private TextView location;
	private TextView url;
	private TextView tel;
	private TextView version;
	
	private LinearLayout layoutInstitute;
    private LinearLayout layoutLocation;
	private LinearLayout layoutUrl;
	private LinearLayout layoutTel;
	private LinearLayout layoutMessage;
	private LinearLayout layoutStorage;
	private LinearLayout layoutTimeLine;
	private LinearLayout layoutChannels;
	private LinearLayout layoutNotificationChannels;
	private CheckBox checkBoxNetwork; 
	private CheckBox checkBoxNotification;
	/**
	 * Becomes true only as the constructor's last step, so the setChecked calls that restore saved
	 * states run while it is still false.
	 */
	private boolean isStarted = false;
	
    /**
     * Single receiver of section taps; it stays null until setOnLayoutClickListener is called.
     */
    protected OnLayoutClickListener listenerLayoutClick = null;
    
    /**
     * Each value is sent by exactly one row: MAP by the location row, MEMBER by the message row,
     * and the rest by rows with matching names.
     */
    public enum MORE_LINK_TYPE {
    	URL,
    	TEL,
    	MAP,
    	STORAGE,
    	MEMBER,
    	TIMELINE,
    	CHANNEL,
    	NOTIFICATION_CHANNELS
    }
    
    public interface OnLayoutClickListener
    {
        void onLayoutClick(MORE_LINK_TYPE type);
    }
    	
	/**
	 * Replaces any earlier listener, so only the most recent caller receives taps.
	 */
	public void setOnLayoutClickListener(OnLayoutClickListener listener)
	{
		listenerLayoutClick = listener;
	}

	
	public MoreItemView(Context context)
	{
		super(context);
		
		// Inflated with attachToRoot set to true, so the findViewById calls below resolve against
		// this view's own children.
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.moreitem, this, true);
		name = (TextView) findViewById(R.id.MoreName);
		institute = (TextView) findViewById(R.id.MoreInstitute);
		location = (TextView)findViewById(R.id.MoreLocation);
		url = (TextView)findViewById(R.id.MoreURL);
		tel = (TextView)findViewById(R.id.MoreTel);
		version = (TextView)findViewById(R.id.MoreVersion);
		layoutInstitute = (LinearLayout)findViewById(R.id.MoreLinearInstitute);
		layoutLocation = (LinearLayout)findViewById(R.id.MoreLinearLocation);
		layoutUrl = (LinearLayout)findViewById(R.id.MoreLinearUrl);
		layoutTel = (LinearLayout)findViewById(R.id.MoreLinearTel);
		layoutMessage = (LinearLayout)findViewById(R.id.MoreLinearMessage);
		layoutStorage = (LinearLayout)findViewById(R.id.MoreLinearStorage);
		layoutTimeLine = (LinearLayout)findViewById(R.id.MoreLinearTimeLine);
		layoutChannels = (LinearLayout)findViewById(R.id.MoreLinearChannels);
		layoutNotificationChannels = (LinearLayout)findViewById(R.id.MoreLinearNotificationChannels);
		checkBoxNetwork = (CheckBox)findViewById(R.id.checkBoxNetwork);
		// Every toggle is written and committed at once, including the restore that follows, so no
		// separate save step exists.
		checkBoxNetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LocalSharePreference share = new LocalSharePreference(getContext(), SHARE_MORE_INFO);
					share.addValueEditor(NETWORK_CHECKED, isChecked);
					share.commit();
			}
		});
		
		checkBoxNotification = (CheckBox)findViewById(R.id.checkBoxNotification);
		checkBoxNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LocalSharePreference share = new LocalSharePreference(getContext(), SHARE_MORE_INFO);
					share.addValueEditor(NOTIFICATION_CHECKED, isChecked);
					share.commit();
					
					// only broadcast user changes, not the initial restore below
					if(isStarted) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(NotificationReceiver.BROADCAST_CH_NOTIFICATION);
						// The new state travels under the "REGISTRATION" extra, the same key
						// SettingNotificationChannel uses for this broadcast action.
						broadcastIntent.putExtra("REGISTRATION", isChecked);
						getContext().sendBroadcast(broadcastIntent);
					}
			}
		});
		
		// An absent key defaults to true, so both boxes start checked on first run. The listeners
		// are attached before this point, so the restore re-saves the values it just read.
		LocalSharePreference share = new LocalSharePreference(getContext(), SHARE_MORE_INFO);
		checkBoxNetwork.setChecked((Boolean)share.getValue(NETWORK_CHECKED, true));
		checkBoxNotification.setChecked((Boolean)share.getValue(NOTIFICATION_CHECKED, true));
		
		layoutLocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listenerLayoutClick != null)
					listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.MAP);
			}
		});
		
		layoutUrl.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listenerLayoutClick != null)
					listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.URL);
			}
		});
		
		layoutTel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listenerLayoutClick != null)
					listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.TEL);
			}
		});
		layoutMessage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.MEMBER);
			}
		});
		
		layoutStorage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listenerLayoutClick != null)
					listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.STORAGE);
			}
		});

		layoutTimeLine.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.TIMELINE);
			}
		});
		
		layoutChannels.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.CHANNEL);
			}
		});
		
		layoutNotificationChannels.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listenerLayoutClick.onLayoutClick(MORE_LINK_TYPE.NOTIFICATION_CHANNELS);
			}
		});
		
		isStarted = true;
	}
	
	
	public void setName(String name)
	{
		this.name.setText(name);
	}
	
	public String getName()
	{
		return name.getText().toString();
	}
	
	public void setInstitute(String institute)
	{
		// Once the row is set to GONE, a later call with text fills the TextView but leaves the
		// row hidden.
		if (Util.TrimOrEmpty(institute) != "") {
			this.institute.setText(institute);
		}
		else {
			layoutInstitute.setVisibility(View.GONE);
		}
	}
	
	public void setLocation(String location)
	{
		if (Util.TrimOrEmpty(location) != "") {
			this.location.setText(location);
		}
		else {
			layoutLocation.setVisibility(View.GONE);
		}
	}
	
	public String getLocation()
	{
		// Returns whatever text the view holds, which keeps the layout's value or an earlier value
		// when the row was collapsed by an empty argument.
		return location.getText().toString();
	}
	
	public void setUrl(String url)
	{
		if (Util.TrimOrEmpty(url) != "") {
			this.url.setText(url);
		}
		else {
			layoutUrl.setVisibility(View.GONE);
		}
	}
	
	public String getUrl()
	{
		return url.getText().toString();
	}
	
	public void setTel(String tel)
	{
		if (Util.TrimOrEmpty(tel) != "") {
			this.tel.setText(tel);
		}
		else {
			layoutTel.setVisibility(View.GONE);
		}
	}
	
	public String getTel()
	{
		return tel.getText().toString();
	}
	
	public void setVersion(String version)
	{
		this.version.setText(version);
	}
}
