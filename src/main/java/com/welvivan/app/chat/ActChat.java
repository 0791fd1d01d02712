/*
 * Tab screen that shows the conversation list of the signed-in member, or of guest, in a WebView
 * and keeps it current. onCreate loads the list and registers a receiver that reloads it on the
 * CHAT_LIST broadcast; tapping chatList loads the list again. Links that begin with CONVERSATION
 * are caught and open ActChatWindow with the link's title parameter, while every other link loads
 * inside the WebView.
 */
package com.welvivan.app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.navi.ActTabNavigation;

/**
 * CHAT tab: the chat bar of the navigation and the member's conversation list, a page of the chat
 * host that FragmentChat uses. GCMActionService's CHAT_LIST broadcast reloads it; a conversation
 * tapped on it opens ActChatWindow.
 */
public class ActChat extends ActTabNavigation
{
	public static final String CHAT_LIST = "Message.ChatList";
	/** TALK_URL + user: the conversation list; + "/" + member name: the conversation with that member. */
	static final String TALK_URL = "http://chat2.vendor.example/talk/";
	/** The list page's link to a conversation: CONVERSATION + "?title=" + member name. */
	static final String CONVERSATION = "vp://app.vendor.example/talk";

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

		// A restored instance whose saved state has PAUSE set to true skips this whole setup, so
		// webView stays null.
		if(savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) == false) {
			layoutChat.setVisibility(View.VISIBLE);

			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.layout_chat, layoutContent);
			webView = (WebView)findViewById(R.id.webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load any other link itself. Returning true
					// consumes the conversation link, so only the native window opens.
					if (!url.startsWith(CONVERSATION)) {
						return false;
					}
					Intent intent = new Intent(ActChat.this, ActChatWindow.class);
					// For example, CONVERSATION + "?title=abc" gives the extra title "abc".
					intent.putExtra("title", Uri.parse(url).getQueryParameter("title"));
					startActivity(intent);
					return true;
				}
			});
			webView.loadUrl(TALK_URL + user(this));

			this.registerReceiver(chatListReceiver, new IntentFilter(CHAT_LIST));
		}
	}

	/** The member on the chat pages, as FragmentChat has it: the login id, or "guest". */
	static String user(Context context)
	{
		return Util.isLogin(context) ? Util.getCookieUserID(context) : "guest";
	}

	@Override
	public void onClick(View v)
	{
		// Reloads the list from its start, whatever page the WebView has navigated to.
		if (v == chatList) {
			webView.loadUrl(TALK_URL + user(this));
		} else {
			super.onClick(v);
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
