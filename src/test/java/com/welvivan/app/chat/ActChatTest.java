package com.welvivan.app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.welvivan.app.R;
import com.welvivan.gcm.GCMActionService;
import com.welvivan.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActChatTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void assertReloadsOn(Activity activity, String action) {
		WebView web = (WebView) activity.findViewById(R.id.webView);
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	/** The tap on a message notification (GCMActionService) opens the CHAT tab; its chat list follows the service's broadcast. */
	@Test
	public void messagePushOpensTheChatTab() {
		Host host = Host.start().tap("News");
		context.startService(new Intent(context, GCMActionService.class).putExtra("type", "messageNotification").putExtra("title", "Mira"));
		ActChat chat = host.settle().top(ActChat.class);

		assertEquals(View.VISIBLE, chat.findViewById(R.id.layoutChat).getVisibility());
		assertReloadsOn(chat, ActChat.CHAT_LIST);
	}

	@Test
	public void chatWindowOpensForAFriend() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActChatWindow.class);
		intent.putExtra("title", "friend");
		ActChatWindow window = Robolectric.buildActivity(ActChatWindow.class, intent).setup().get();

		assertEquals("friend", ActChatWindow.m_friendName);
		assertReloadsOn(window, ActChatWindow.CHAT_WINDOW);
	}
}
