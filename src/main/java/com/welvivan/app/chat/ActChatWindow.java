/*
 * Activity for one conversation. It loads the chat host's page for the current member and the
 * friend named by the title extra, and stores that name in the static m_friendName so other code
 * can tell which friend is on screen. A receiver registered in onCreate and removed in onDestroy
 * reloads the page on CHAT_WINDOW, or moves this activity to the front on CHAT_WINDOW_FOREGROUND.
 */
package com.welvivan.app.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.welvivan.app.R;

/**
 * Chat with one friend (extra "title"): the chat host's page of the conversation with that member.
 * While it is on top GCMActionService broadcasts CHAT_WINDOW (refresh) and, when the app is in the
 * background, CHAT_WINDOW_FOREGROUND (bring it to the front).
 */
public class ActChatWindow extends Activity implements View.OnClickListener
{
	public static final String CHAT_WINDOW = "Message.ChatWindow";
	public static final String CHAT_WINDOW_FOREGROUND = "Message.Foreground.ChatWinow";

	// compared with the push "title" by GCMActionService
	public static String m_friendName = null;

	private Button btnBack;
	private WebView webView;

	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(CHAT_WINDOW_FOREGROUND)) {
				Intent front = new Intent(context, ActChatWindow.class);
				// REORDER_TO_FRONT brings an existing instance forward instead of stacking a
				// second window.
				front.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(front);
			} else {
				webView.reload();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_window);

		m_friendName = getIntent().getStringExtra("title");
		((TextView)findViewById(R.id.textBarTitle)).setText(m_friendName);

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		webView = (WebView)findViewById(R.id.webView);
		// Uri.encode escapes the name, so spaces or non-ASCII letters stay within one path
		// segment.
		webView.loadUrl(ActChat.TALK_URL + ActChat.user(this) + "/" + Uri.encode(m_friendName));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHAT_WINDOW);
		intentFilter.addAction(CHAT_WINDOW_FOREGROUND);
		this.registerReceiver(chatReceiver, intentFilter);
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is removed before the activity is torn down, so no broadcast reloads a
		// destroyed WebView.
		this.unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if(btnBack == v) {
			finish();
			// Zero for both animations closes the window without a transition.
			overridePendingTransition(0,0);
		}
	}
}
