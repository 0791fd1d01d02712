/*
 * Shows one channel's program schedule for a single day in a transparent dialog activity that is
 * started with the schedule JSON text and the on-air program id as intent extras. onCreate calls
 * setSchedule to find the on-air program, then makeScheduleListItems to build the rows with that
 * program first, then setScheduleDesign to build the header and bind the list. The left and right
 * buttons move mDate by one day, and getSchedule fetches that day on a worker thread. Results come
 * back through mHandler, which shows or hides the progress overlay and rebuilds the list on the
 * thread that owns the handler. setSchedule must run before makeScheduleListItems because the list
 * reads mCurrentSchedule, and mChIdx is set only by setSchedule but is sent with every fetch.
 */
package com.welvivan.app.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.app.adapter.ListAdapter;
import com.welvivan.app.home.ScheduleListAdapter;
import com.welvivan.app.navi.TransparentBaseDialog;
import com.welvivan.net.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransparentScheduleDialog extends TransparentBaseDialog implements View.OnClickListener{

    /**
     * Intent extra keys: SCHEDULE holds the schedule as JSON text, and CURRENT_ONAIR_ID holds the
     * id of the program now on air.
     */
    public static final String SCHEDULE = "SCHEDULE";
    public static final String CURRENT_ONAIR_ID = "CURRENT_ONAIR_ID";
    
	/**
	 * Date string of the first channel. It is shown as the title and must parse as yyyy.MM.dd for
	 * the day buttons to work.
	 */
	private String 				  mDate;
	private String                mCurrentOnAirID;
	/**
	 * Channel index from the schedule's ch_idx. It is read only when an on-air id is known and is
	 * sent as ch_idx on each day request.
	 */
	private String                mChIdx;
	/**
	 * Program whose id matches mCurrentOnAirID, or null. When it is set it becomes row 0, ahead of
	 * the full program list, so that program appears twice.
	 */
	private JSONObject            mCurrentSchedule;
	private Context 			  mContext;
	private ArrayList<JSONObject> mSchedule_listItems;
	private ListView viewList;
	private ImageButton SbtnLeft;
	private ImageButton SbtnRight;
	private TextView title;
	private ScheduleListAdapter   adapter;
	
	/**
	 * Handler code for a fetched schedule. Code 0 is used for the progress overlay.
	 */
	private final int CHAGE_SCHEDULE = 2;
	/**
	 * 60*60*24*1000 = 86,400,000 ms, one day in milliseconds.
	 */
	private long ONEDAY = 60*60*24*1000;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mContext = this;        
		Intent intent = getIntent();
		String strSchedule = intent.getStringExtra(TransparentScheduleDialog.SCHEDULE);
		mCurrentOnAirID = intent.getStringExtra(TransparentScheduleDialog.CURRENT_ONAIR_ID);
		
		// Any exception while parsing or building the view logs and closes the dialog.
		try {
			JSONObject json = new JSONObject(strSchedule);
			
			// false keeps the intent's on-air id, unless it is blank, in which case the feed's
			// onair value is used instead.
			this.setSchedule(json, false);  // current on air program is in the schedule?
			this.makeScheduleListItems(strSchedule);
			this.setScheduleDesign();
			
		} catch (Exception e) {
		    Log.d(this.getClass().getName(), "Schedule json is null");
			finish();
		}
	}
	
	public void onClick(View v) {
		if (v == SbtnLeft) {	// previous day
			
			// The parsed mDate is moved back by 86,400,000 ms, formatted again and has its dots
			// removed, giving the eight-digit yyyyMMdd form that the request expects. A parse
			// failure only prints the trace, and nothing is fetched.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd"); 
			try {
				Date date = sdf.parse(mDate);
				date.setTime(date.getTime()-ONEDAY);
				this.getSchedule(sdf.format(date).replace(".", ""));	
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		} else if (v == SbtnRight) {	// next day
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd"); 
			try {
				Date date = sdf.parse(mDate);
				date.setTime(date.getTime()+ONEDAY);
				this.getSchedule(sdf.format(date).replace(".", ""));	
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Inserts the program at the index and stamps it with nowProgramID, so each row carries the
	 * on-air id for the adapter. Exceptions are swallowed.
	 */
	private void insertListItem( int index, JSONObject program ) {
		try {
			mSchedule_listItems.add(index, program);
			program.put("nowProgramID", mCurrentOnAirID);
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Rebuilds the row list from the first channel and also sets mDate. If parsing fails before
	 * the new list is created, the previous list stays in place.
	 */
	private void makeScheduleListItems(String strSchedule) {
		JSONArray array;	
		try {
			JSONObject json = new JSONObject(strSchedule);
			JSONArray channels = json.getJSONArray("channels");
			mDate = channels.getJSONObject(0).getString("date"); 
			array = channels.getJSONObject(0).getJSONArray("program");
			
			mSchedule_listItems = new ArrayList<JSONObject>();
				
			// Example: three programs and a matched current program give four rows, with the
			// current program at 0 and the programs at 1 to 3.
			if (mCurrentSchedule == null) {
				for (int i = 0; i < array.length(); i++) {
					insertListItem( i, array.getJSONObject(i) );
				}
			}
			
			else {	//현재 프로그램 정보를 가장 앞에 넣는다.
				insertListItem( 0, mCurrentSchedule );
			
				for (int i = 0; i < array.length(); i++) {
					insertListItem( i+1, array.getJSONObject(i) );
				}
			}
				
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Puts the schedule_list layout into the dialog through setContainer, sets up the header, then
	 * adds a white ListView bound to mSchedule_listItems.
	 */
	private void setScheduleDesign() {
		View view = setContainer(R.layout.schedule_list);
		try {
			title = (TextView)view.findViewById(R.id.SDateTitleText);
			title.setText(mDate);
			
			SbtnLeft = (ImageButton)view.findViewById(R.id.SbtnLeft);
			if (SbtnLeft != null) {
				// The buttons sit on either side of the title with a 15dp gap, converted to
				// pixels.
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)SbtnLeft.getLayoutParams();
				rl.setMargins(0, 0, Util.dip2px(this, 15), 0);
				rl.addRule(RelativeLayout.LEFT_OF,title.getId());
				SbtnLeft.setOnClickListener(this);
			}
			
			SbtnRight = (ImageButton)view.findViewById(R.id.SbtnRight);
			if (SbtnRight != null) {
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)SbtnRight.getLayoutParams();
				rl.setMargins(Util.dip2px(this, 15), 0, 0, 0);
				rl.addRule(RelativeLayout.RIGHT_OF,title.getId());
				SbtnRight.setOnClickListener(this);
			}
			
			LinearLayout layoutUpDown = (LinearLayout)view.findViewById(R.id.layoutUpDown);
			layoutUpDown.setVisibility(View.GONE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// This step is outside the try, so the list is still built if the header setup throws.
		LinearLayout layout_sheduleList = (LinearLayout)view.findViewById(R.id.layout_sheduleList);
		viewList = new ListView(this);
		// A cache colour hint of 0 is transparent, so the white background shows while the list
		// scrolls.
		viewList.setCacheColorHint(0);
		viewList.setBackgroundColor(Color.WHITE);
		layout_sheduleList.addView(viewList);
		
		adapter = new ScheduleListAdapter(this, R.layout.schedule_item, mSchedule_listItems, null, true);
		viewList.setAdapter(adapter);
		(  (ListAdapter)viewList.getAdapter()  ).notifyDataSetChanged();
	}
	
	/**
	 * Picks the on-air id and finds its program in the first channel's program array.
	 */
	private void setSchedule( JSONObject json, boolean useCurrentOnAirPID ) {
		try {
		    JSONArray channels = json.getJSONArray("channels");
		    JSONObject schedule = channels.getJSONObject(0);
		    
			// With useCurrentOnAirPID true, as on the fetch path, the feed's onair value always
			// replaces the id. Otherwise it replaces the id only when the id is blank.
			if(useCurrentOnAirPID || Util.TrimOrEmpty(mCurrentOnAirID).equals(""))
				mCurrentOnAirID = schedule.getString("onair");
			
			if( !Util.TrimOrEmpty(mCurrentOnAirID).equals("") ) {
			    int scheduleLength = schedule.getJSONArray("program").length();
				mCurrentSchedule = null;
				// Linear scan by id in which the first match wins. With no match, mCurrentSchedule
				// stays null.
				for( int i=0; i<scheduleLength; i++ ) {
					if( schedule.getJSONArray("program").getJSONObject(i).getString("id").equals( mCurrentOnAirID ) ) {
						mCurrentSchedule = schedule.getJSONArray("program").getJSONObject(i);
						break;
					}
				}
				
				mChIdx = schedule.getString("ch_idx");
			}
			else
				mCurrentSchedule = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the shared list and the adapter, and drops the adapter so that the handler creates a
	 * new one.
	 */
	private void removeSchedule() {
		mSchedule_listItems.clear();
		adapter.clear();
		adapter = null;
	}
	
	
	/**
	 * Fetches the schedule for a date given as yyyyMMdd. The network call runs off the UI thread,
	 * and the results go back through mHandler.
	 */
	private void getSchedule(final String date) {
		new Thread(new Runnable() {
			public void run() {

				// what=0 with arg1=1 shows the progress overlay. The message at the end sends
				// arg1=0 to hide it, including when the response is null or fails to parse.
				mHandler.sendMessage(Message.obtain(mHandler, 0, 1, 0));
				
				HashMap<String, String> m_hmap;
				m_hmap = new HashMap<String, String>();
				m_hmap.put("ver", "2");
				m_hmap.put("ch_idx", mChIdx);
				m_hmap.put("date", date);
				m_hmap.put("in_program", "true");

				// Cookies from the stored login are attached to the request.
				Cookie[] cookie = Util.parseCookieString(Util.getCookie(
						getApplicationContext(), URL.GROUP_LOGIN_FOR_APP), ".streamhub.example");

				String ret = HttpRequest.getString(mContext, "https://api.streamhub.example/live_schedule.php",
						HttpRequest.Method.GET, m_hmap, false, false, cookie);

				JSONObject schedule;
				if (ret != null) {
					try {
						schedule = new JSONObject(ret);
						// true adopts the fetched feed's onair id. This updates the fields on the
						// worker thread before the handler rebuilds the list.
						setSchedule( schedule, true ); // on air program is in the schedule?
						
						// The raw text is sent, and makeScheduleListItems parses it again on the
						// handler's thread.
						mHandler.sendMessage(Message.obtain(mHandler, CHAGE_SCHEDULE, ret));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mHandler.sendMessage(Message.obtain(mHandler, 0, 0, 0)); 				

			}
		}).start();
	}
			
	/**
	 * The handler is created with no looper argument while the activity is constructed, so it
	 * binds to that thread's looper.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:	// transparent progress on/off
				if(1 == msg.arg1)
					Common.showTransparentDialog(mContext, true);
				else
					Common.showTransparentDialog(mContext, false);
				break;
			case CHAGE_SCHEDULE:
				{	
					// The old rows are cleared first. makeScheduleListItems then creates a new
					// list, which the new adapter wraps.
					removeSchedule();
					makeScheduleListItems((String)msg.obj);

					adapter = new ScheduleListAdapter(mContext, R.layout.schedule_item, mSchedule_listItems, null, true);
					viewList.setAdapter(adapter); 
					(  (ListAdapter)viewList.getAdapter()  ).notifyDataSetChanged();
					
					// mDate was just updated by makeScheduleListItems.
					title.setText(mDate);
				}
				break;
			default:
				break;
			}
		}
	};
	
	
}
