package com.welvivan.app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.welvivan.app.R;
import com.welvivan.app.navi.ActTabNavigation;

/**
 * CHAT tab: the chat bar of the navigation and the chat content. GCMActionService's CHAT_LIST
 * broadcast reloads it.
 */
public class ActChat extends ActTabNavigation
{
	public static final String CHAT_LIST = "Message.ChatList";

	private WebView webView = null;

	private BroadcastReceiver chatListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			webView.reload();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) == false) {
			layoutChat.setVisibility(View.VISIBLE);

			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.layout_chat, layoutContent);
			webView = (WebView)findViewById(R.id.webView);

			this.registerReceiver(chatListReceiver, new IntentFilter(CHAT_LIST));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try {
			// not registered when onCreate was skipped (PAUSE)
			this.unregisterReceiver(chatListReceiver);
		} catch (Exception e) {}
	}
}
