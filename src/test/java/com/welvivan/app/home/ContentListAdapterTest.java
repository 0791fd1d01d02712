package com.welvivan.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.content.ActPictureView;
import com.welvivan.app.navi.ActListNavigation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The content list of ActContent: its rows, a thumbnail tap and a delete tap in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentListAdapterTest {

	/** ActContent fed with items as a content.php reply would bring them; it loads nothing itself. */
	public static class Screen extends ActContent {
		int deleted = -1;

		void feed(String item) throws Exception {
			listItems.add(new JSONObject(item));
			handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.LIST_CHANGE, 1, 0));
		}

		@Override
		protected void onDeleteStorageList(int position) {
			deleted = position;
		}
	}

	@Test
	public void rowsThumbnailTapAndDelete() throws Exception {
		Config.station = new JSONObject("{\"st_guid\":\"s1\",\"ver\":\"1\"}");
		Common.NETWORK_NOT_CONNECTED = false;
		Screen screen = Robolectric.buildActivity(Screen.class, new Intent().putExtra("title", "News").putExtra("tab_name", "News")).setup().get();
		screen.feed("{\"ct_guid\":\"c1\",\"ct_type\":\"picture\",\"ct_name\":\"Harbour\",\"ct_pubDate\":\"2024.05.01\",\"ct_thumbnail_middle\":\"\","
				+ "\"data\":[{\"type\":\"picture\",\"url\":\"http://www.appserver.example/p1.jpg\"}]}");
		screen.feed("{\"ct_guid\":\"c2\",\"ct_type\":\"text\",\"ct_name\":\"Notice\",\"ct_pubDate\":\"2024.05.02\",\"ct_thumbnail_middle\":\"\",\"data\":[]}");
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) screen.findViewById(R.id.layout_contentList);
		ContentListAdapter adapter = (ContentListAdapter) list.getAdapter();
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals("Harbour", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("2024.05.01", ((TextView) row.findViewById(R.id.textDate)).getText().toString());
		View textRow = adapter.getView(1, null, list);
		assertEquals("Notice", ((TextView) textRow.findViewById(R.id.textTitle)).getText().toString());
		assertNull(textRow.findViewById(R.id.imgCtThumb));

		row.findViewById(R.id.imgCtThumb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActPictureView.class.getName(), started.getComponent().getClassName());
		assertEquals("http://www.appserver.example/p1.jpg", started.getStringExtra("picture_url"));

		// The arrow deletes only in edit mode.
		row.findViewById(R.id.btn_arrow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, screen.deleted);
		adapter.changeLinkView(true);
		row.findViewById(R.id.btn_arrow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, screen.deleted);
	}
}
