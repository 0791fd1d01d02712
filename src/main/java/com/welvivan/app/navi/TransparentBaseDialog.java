/*
 * Base for dialog-style activities. onCreate inflates a frame holding a box with a title row, a
 * close button and a content container, which subclasses fill through setContainer. Subclasses
 * must call the padding, title and container setters only after super.onCreate, because the view
 * fields are looked up there. Tapping the close button finishes the activity without animation.
 */
package com.welvivan.app.navi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;

public class TransparentBaseDialog extends FragmentActivity implements View.OnClickListener
{
	private FrameLayout mLayout = null;
	private LinearLayout mLayoutBox = null;
	private LinearLayout mLayout_title = null;
	private TextView mTitle = null;
	private ImageButton mPopupClose = null; //X버튼
	private ViewGroup mCustom_container = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_dialog);

		mLayout = (FrameLayout)findViewById(R.id.layout); //뒤 레이아웃
		mLayoutBox = (LinearLayout)findViewById(R.id.layoutBox); //레이아웃 박스
        mPopupClose = (ImageButton)findViewById(R.id.popupClose); //액티비티 종료 버튼
        mPopupClose.setOnClickListener(this);
        mLayout_title = (LinearLayout)findViewById(R.id.layout_title);
        mTitle = (TextView)findViewById(R.id.title); //다이얼로그 타이틀
        mCustom_container = (ViewGroup)findViewById(R.id.custom_container); //내용
	}
	
	@Override
	protected void onDestroy()
	{
		Common.dismissTransparentDialog();
		super.onDestroy();
	}
	
	protected void setLayoutPadding(int left, int top, int right, int bottom)
	{
		mLayout.setPadding(left, top, right, bottom);
	}
	
	protected void setLayoutBoxPadding(int left, int top, int right, int bottom)
	{
		mLayoutBox.setPadding(left, top, right, bottom);
	}
	
	protected void setDialogTitle(String s)
	{
		// A title that Util.TrimOrEmpty reduces to an empty string leaves the title row untouched.
		// The resource-id version always shows the row.
		if(Util.TrimOrEmpty(s).equals("") == false) {
			mLayout_title.setVisibility(View.VISIBLE);
			mTitle.setText(s);
		}
	}
	
	protected void setDialogTitle(int id)
	{
		mLayout_title.setVisibility(View.VISIBLE);
		mTitle.setText(id);
	}
	
	/**
	 * Inflating with the container as root attaches the layout to it. The view returned is the
	 * container itself, not the inflated layout.
	 */
	protected View setContainer(int id)
	{
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return li.inflate(id, mCustom_container);
	}
	
	protected void setContainer(View v)
	{
		mCustom_container.addView(v);
	}
	
	// 클릭 전체 이벤트.
	@Override
	public void onClick(View v)
	{
		// Only the close button ends the dialog, and it does so without a transition animation.
		if(mPopupClose == v)
		{
			finish();
			overridePendingTransition(0,0);
		}
	}
}
