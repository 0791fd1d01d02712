/*
 * Lets the user choose which notification channels to receive, grouped by category in an
 * expandable list. onCreate starts a background thread that fetches the channel list over HTTP,
 * parses it into mGroups and posts to handler. The handler toggles a waiting dialog around the
 * load and binds the adapter on the main thread. Tapping a channel flips its check and keeps the
 * group check in step, and the group check box sets all of its channels. Nothing is persisted
 * until Done, which writes group and channel states to two preference stores and broadcasts the
 * notification switch read from MoreItemView's store.
 */
package com.welvivan.app.more;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.control.WebImage;
import com.welvivan.db.LocalSharePreference;
import com.welvivan.gcm.NotificationReceiver;
import com.welvivan.module.FileManager;
import com.welvivan.net.HttpRequest;
import com.welvivan.tab.TabItemInfo;
import com.welvivan.tab.TabManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingNotificationChannel extends ExpandableListActivity {
	
	/**
	 * Keys are channel GUIDs. Only checked channels are kept, because saving removes unchecked
	 * ones.
	 */
	public static final String NOTIFICATION_CHILD_DB = "NotiChildDB";
	/**
	 * Keys are category names; each value records whether that group's box is checked.
	 */
	private final String NOTIFICATION_GROUP_DB = "NotiGroupDB";
	
	private Button btnBack;
	private Button btnDone;
	private TextView textBarTitle;
	private ExpandableListView expandableList;
	private MyExpandableListAdapter expandableAdapter;
	
	private LocalSharePreference GroupShare;
	private LocalSharePreference ChildShare;
	private Handler handler;
	private TextView textEmpty;
	private Context mContext;
	/**
	 * Model shared by the loader, the adapter and the click handlers. It is filled on the loader
	 * thread before message 2 is posted, and from then on it is read and toggled on the main
	 * thread.
	 */
	private ArrayList<ExpandableGroup> mGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mGroups = new ArrayList<ExpandableGroup>();
		setContentView(R.layout.more_setting_notification_channels);

		textBarTitle = (TextView)findViewById(R.id.textBarTitle);
		textBarTitle.setText(getIntent().getStringExtra("title"));
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changes are saved only here, so Back discards any toggles made on this screen.
				saveDBCheckedGroupAndChild();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(NotificationReceiver.BROADCAST_CH_NOTIFICATION);
				LocalSharePreference share = new LocalSharePreference(mContext, MoreItemView.SHARE_MORE_INFO);
				// The broadcast carries the global notification switch, defaulting to true just as
				// MoreItemView does.
				broadcastIntent.putExtra("REGISTRATION", (Boolean)share.getValue(MoreItemView.NOTIFICATION_CHECKED, true));
				sendBroadcast(broadcastIntent);
				finish();
			}
		});
		
		GroupShare = new LocalSharePreference(mContext, NOTIFICATION_GROUP_DB);
		ChildShare = new LocalSharePreference(mContext, NOTIFICATION_CHILD_DB);

		expandableList = (ExpandableListView)findViewById(android.R.id.list);
		expandableList.setCacheColorHint(Color.TRANSPARENT);
		expandableList.setBackgroundColor(Color.WHITE);
		expandableList.setBackgroundResource(R.drawable.rounded_corner);
		expandableList.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
		  @Override
		  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {	  
			  // The tapped row's check image is flipped in place instead of being rebound, then
			  // the model is flipped and the group check is re-evaluated; returning false leaves
			  // default click handling in place.
			  ImageView checkView = (ImageView)v.findViewById(R.id.channelSelected);
			  boolean checked = mGroups.get(groupPosition).getChild().get(childPosition).isChecked();
			  if (checked)
				  checkView.setVisibility(View.INVISIBLE);
			  else
				  checkView.setVisibility(View.VISIBLE);
			  mGroups.get(groupPosition).getChild().get(childPosition).setChecked(!checked);
			  checkValidGroupCheck(groupPosition, !checked);
		    return false;
		    }
		});
		
		textEmpty = (TextView)findViewById(android.R.id.empty);
		textEmpty.setVisibility(View.GONE);
		// what 0: waiting dialog on (arg1 == 1) or off, what 2: bind the loaded channels
		handler = new Handler()
		{
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case 0:
	            	if (1 == msg.arg1)
	            		Common.showTransparentDialog(mContext, true);
	            	else
	            		Common.showTransparentDialog(mContext, false);
	        	  	break;
                case 2:
                	// The adapter is built over the now-filled mGroups here because list views may
                	// only be touched on the main thread.
                	expandableAdapter = new MyExpandableListAdapter();
                	expandableList.setAdapter(expandableAdapter);
	        	  	break;
                }
                
                super.handleMessage(msg);
           }
		  
		};
		// Runs the network load off the main thread; results come back through handler.
		new Thread(initChannels).start();
	}
	
	private Runnable initChannels = new Runnable()
	{
		public void run()
		{ 
			String url = "http://www.channels.example/json/channelList.php";
            HashMap<String, String> params = new HashMap<String, String>();

           	// The dialog is turned on with arg1 = 1 before the request and off with arg1 = 0 after
           	// it, because the catch swallows failures and falls through to the final message.
           	handler.sendMessage(Message.obtain(handler, 0, 1, 0));
           	try {
				// All query values are sent as strings. A failure to read the station GUID from
				// Config.station also lands in the catch.
				params.put("st_guid", Config.station.getString("st_guid"));
				params.put("ver", "3");
				params.put("page", "1");
				params.put("cpp", Integer.toString(0));
				params.put("device", "android");
				params.put("app_type", Config.getAppTypeName());
				params.put("assign_ca", "true");
				String http = HttpRequest.getString(SettingNotificationChannel.this.getApplicationContext(), url, HttpRequest.Method.GET, params, false, false);
		        JSONObject jsonItems = new JSONObject(http);
		        // Any exception here, whether from the network, malformed JSON or a missing
		        // "items" key, skips parsing and binding, so the list gets no adapter while the
		        // dialog is still dismissed.
		        JSONArray jsonArrayItems = (JSONArray)jsonItems.get("items");
		        
		        parsingGroupAndChildren(jsonArrayItems);
		        handler.sendMessage(Message.obtain(handler, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
           	handler.sendMessage(Message.obtain(handler, 0, 0, 0));
        }
	};
	
	/**
	 * Every group state is written. Checked channels are stored as true and unchecked ones are
	 * removed, and channels absent from the current list keep their old entries. Both stores are
	 * committed once at the end.
	 */
	private void saveDBCheckedGroupAndChild() {
		for (ExpandableGroup group : mGroups) {
			String category = group.getCategoryName();
			GroupShare.addValueEditor(category, group.isChecked());
			for (ExpandableChild child : group.getChild()) {
				if (child.isChecked()) {
					ChildShare.addValueEditor(child.getChannelGuid(), child.isChecked());
				}
				else {
					ChildShare.removeValue(child.getChannelGuid());
				}
			}
		}
		
		GroupShare.commit();
		ChildShare.commit();
	}
	
	/**
	 * Builds mGroups in one pass, placing each item as a child in the group for its category and
	 * creating that group on first sight, so groups keep their order of first appearance. Example:
	 * items with categories A, B, A give group A with 2 channels and group B with 1. A malformed
	 * item is skipped by the per-item catch without stopping the loop.
	 */
	private void parsingGroupAndChildren(JSONArray items) {
		
		for(int i=0; i<items.length(); i++) {
            try
            {
            	String category = items.getJSONObject(i).getString("category");
				// A blank category is filed under "Others".
				if (Util.N2E(category).trim().equals(""))
					category = "Others";
    			
            	String channel = items.getJSONObject(i).getString("ch_name");
    			String channelGuid = items.getJSONObject(i).getString("ch_guid");
            	
    			ExpandableChild child = new ExpandableChild();

    			child.setChannelName(channel);
    			child.setChannelGuid(channelGuid);
    			// Restores the saved selection; a channel with no saved entry starts unchecked.
    			child.setChecked((Boolean)ChildShare.getValue(channelGuid, false));
    			
    			boolean hasCategory = false;
    			int count = 0;
    			// Linear search by name: count ends at the matching index, or at mGroups.size()
    			// when no group matches.
    			while (count < mGroups.size()) {
    				if (mGroups.get(count).getCategoryName().equals(category)) {
    					hasCategory = true;
    					break;
    				}
    				
    				count++;
    			}
    			
				if (hasCategory) {
					mGroups.get(count).addChild(child);
				}
				else {
					ExpandableGroup group = new ExpandableGroup();
					
					// use the icon of the tab named like the category, if stored
					int index = 0;
					// index is the tab's position in the list, and the icon file name is "icon"
					// plus that index. If several tabs share the category name, the last one with
					// a decodable file sets the image.
					for (TabItemInfo info : TabManager.getTabItemInfoList()) {
						if (info.name.equals(category)) {
							if (FileManager.existFile(this, "icon" + index)) {
				        		Bitmap bmp = BitmapFactory.decodeFile(this.getFileStreamPath("icon"+index).getPath(), Util.getBitmapFactoryOption());
				        		if (bmp != null)
				        			group.setImgCategory(bmp);
				        	}
						}
						
						index++;
					}
					
					group.setCategoryName(category);
					group.addChild(child);
					// The group's check comes from its own saved entry and is not derived from its
					// children.
					group.setChecked((Boolean)GroupShare.getValue(category, false));
					
					mGroups.add(group);
				}
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
       }
	}
	
	/**
	 * Keeps the group check consistent after one channel is toggled. Checking sets the group only
	 * when every channel in it is now checked, and unchecking clears a checked group. Example: in
	 * a group of 3 with 2 checked, checking the third sets the group; unchecking any one then
	 * clears it. The list refreshes only when the group state changes.
	 */
	private void checkValidGroupCheck(int groupPosition, boolean isChecked) {
		if (isChecked) {
			boolean isAllChildSelected = true;
			for (int i=0; i<mGroups.get(groupPosition).getChild().size(); i++) {
				if (mGroups.get(groupPosition).getChild().get(i).isChecked() == false) {
					isAllChildSelected = false;
					break;
				}
			}
			
			// update check box, refresh expandable list view
			if (isAllChildSelected){
				mGroups.get(groupPosition).setChecked(isChecked);
				expandableAdapter.notifyDataSetChanged();
			}
		}
		else {
			if (mGroups.get(groupPosition).isChecked()) {
				mGroups.get(groupPosition).setChecked(isChecked);
				expandableAdapter.notifyDataSetChanged();
			}
		}
	}

	private class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		public MyExpandableListAdapter() {
			mInflater = LayoutInflater.from(SettingNotificationChannel.this);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).getChild().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return (long) childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ExpandableChild child = mGroups.get(groupPosition).getChild().get(childPosition);
			// A new row is inflated on every call and convertView is not reused, so each row is
			// built fresh from the model.
			View view = mInflater.inflate(R.layout.more_notification_children, parent, false);
			TextView textChannelName = (TextView)view.findViewById(R.id.textChannelName);
			textChannelName.setText(child.getChannelName());
			
			ImageView channelSelected = (ImageView)view.findViewById(R.id.channelSelected);
			
			boolean checked = child.isChecked();
			if (checked)
				channelSelected.setVisibility(View.VISIBLE);
			else 
				channelSelected.setVisibility(View.INVISIBLE);
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).getChild().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return (long) groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final ExpandableGroup group = mGroups.get(groupPosition);
			View view = mInflater.inflate(R.layout.more_notification_group, parent, false);
			if (group.getImgCategory() != null)  {
				WebImage imgCategory = (WebImage)view.findViewById(R.id.imgCategory);
				imgCategory.setImageBitmap(group.getImgCategory());
			}
			TextView textCategoryName = (TextView)view.findViewById(R.id.textCategoryName);
			textCategoryName.setText(group.getCategoryName());
			// The listener is attached after setChecked, so binding the saved state does not fire
			// it. A user tap sets every channel in the group and then the group flag.
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxCategory);
			checkBox.setChecked(group.isChecked());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setAllChildOfGroupViewCheck(groupPosition, isChecked);
					group.setChecked(isChecked);
				}
			});
			return view;
		}
		
		/**
		 * Sets every channel to match the group box. The list refreshes only when the group has at
		 * least one channel, which redraws the children's check images.
		 */
		private void setAllChildOfGroupViewCheck(int groupPosition, boolean isChecked) {
			boolean isChangeChild = false;
			for (int i=0; i<mGroups.get(groupPosition).getChild().size(); i++) {
				mGroups.get(groupPosition).getChild().get(i).setChecked(isChecked);
				isChangeChild = true;
			}
			
			// update check box, refresh expandable list view
			if (isChangeChild){
				notifyDataSetChanged();
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
