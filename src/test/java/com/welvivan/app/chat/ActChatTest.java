package com.welvivan.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.welvivan.app.R;
import com.welvivan.app.navi.ActTabNavigation;
import com.welvivan.tab.TabItemInfo;
import com.welvivan.tab.TabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActChatTest {
	private void assertReloadsOn(Activity activity, String action) {
		WebView web = (WebView) activity.findViewById(R.id.webView);
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void chatTabOpens() {
		ActTabNavigation.clearTab();
		ActTabNavigation.mapTabIndex.put("Chat", 0);
		TabManager.addTabItemInfo(new TabItemInfo("Chat", "", TabItemInfo.TAB_TYPE.CHAT, TabItemInfo.TAB_STYLE.LIST));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActChat.class);
		intent.putExtra("title", "Chat");
		intent.putExtra("tab_name", "Chat");
		intent.putExtra("banner", "");
		intent.putExtra("banneraction", "");
		intent.putExtra("WHICHTAB", 0);
		ActChat chat = Robolectric.buildActivity(ActChat.class, intent).setup().get();

		assertFalse(chat.isFinishing());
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
