/*
 * Checks the chat screens: tapping a message push lands on the chat tab, and a text sent to a
 * friend appears on the chat list page, whose link opens the chat window for that conversation.
 * Both tests end with assertReloadsOn, which sends the screen's broadcast action and expects its
 * WebView to reload exactly once; page() fetches what the WebView last loaded so the test can
 * search it.
 */
package com.welvivan.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.friend.MembersTest;
import com.welvivan.app.navi.LoginTest;
import com.welvivan.test.Host;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActChatTest {
	/**
	 * The broadcast goes out from the screen itself, and the main looper is idled so the receiver
	 * runs; a missing receiver, or one that reloads twice, fails the count of 1.
	 */
	private void assertReloadsOn(Activity activity, String action) {
		WebView web = (WebView) activity.findViewById(R.id.webView);
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	/** The tap on a member's message notification opens the CHAT tab; its chat list follows the service's broadcast. */
	@Test
	public void messagePushOpensTheChatTab() throws Exception {
		Host host = Host.start().tap("News");
		// The push's scheme names the talk target; notification() then taps the posted
		// notification.
		host.push("{\"title\":\"Mira\",\"msg\":\"See you\",\"scheme\":\"vp://app.vendor.example/talk?title=Mira\"}");
		ActChat chat = host.notification().top(ActChat.class);

		assertEquals(View.VISIBLE, chat.findViewById(R.id.layoutChat).getVisibility());
		assertReloadsOn(chat, ActChat.CHAT_LIST);
	}

	/** A member's text to a friend is on the Chat tab's list page; its link opens the chat window on that conversation. */
	@Test
	public void chatTabListsAConversationAndOpensItsWindow() throws Exception {
		Host host = LoginTest.login(Host.start().tap("More").tap("Login"), "tester", "tester123").tap("Members");
		// Logs in, sends a text through the slider position that leads to the message screen, and
		// dismisses the confirmation with OK.
		MembersTest.write(MembersTest.send(host, 209), "See you at the harbour", "Tester").tap("OK");

		host.tap("Chat");
		assertEquals("http://chat2.vendor.example/talk/tester", shadowOf(host.web()).getLastLoadedUrl());
		// Leaving for another page and tapping the chat list button must load the list page again.
		host.link("http://www.mediahub.example/files/page.html").tap(R.id.chatList);
		assertEquals("http://chat2.vendor.example/talk/tester", shadowOf(host.web()).getLastLoadedUrl());
		// Finds the conversation's anchor in the served page; group 1 is its href, which is
		// followed next.
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">Mira Jansen</a>: See you at the harbour").matcher(page(host));
		assertTrue(link.find());
		ActChatWindow window = host.link(link.group(1)).top(ActChatWindow.class);
		assertEquals("Mira Jansen", ((TextView) window.findViewById(R.id.textBarTitle)).getText().toString());
		assertTrue(page(host).contains("Tester: See you at the harbour"));
		assertReloadsOn(window, ActChatWindow.CHAT_WINDOW);
	}

	/** The page the shown WebView loaded, as the stand-in serves it. */
	private static String page(Host host) throws Exception {
		// Fetches the last loaded address over java.net and decodes it as UTF-8, so the test reads
		// the same page the screen asked for.
		return new String(new URL(shadowOf(host.web()).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
