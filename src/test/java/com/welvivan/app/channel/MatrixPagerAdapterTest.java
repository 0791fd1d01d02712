package com.welvivan.app.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.navi.ActMatrixNavigation;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The icon pages of ActMatrixNavigation: 20 channels make two pages of 16 without a banner, and a
 * tap on the first icon of page 2 opens channel 16.
 */
@RunWith(RobolectricTestRunner.class)
public class MatrixPagerAdapterTest {

	/** The icon screen fed with channelList.php items directly; it loads nothing itself. */
	public static class Screen extends ActMatrixNavigation {
		@Override
		protected String getItemGuid(JSONObject item) throws JSONException {
			return item.getString("ch_guid");
		}

		void feed(JSONObject item) {
			listItems.add(item);
		}
	}

	@Test
	public void pagesOfIcons() throws Exception {
		Screen screen = Robolectric.buildActivity(Screen.class, new Intent().putExtra("title", "Channels").putExtra("tab_name", "Channels")).setup().get();
		for (int i = 0; i < 20; i++) {
			screen.feed(new JSONObject().put("ch_guid", "ch" + i).put("ch_name", "Channel " + i).put("ch_type", "G")
					.put("ch_thumbnail", "").put("live_on", "false").put("url", "http://www.appserver.example/ch" + i));
		}
		screen.setPerPageSlideCount();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		MatrixPagerAdapter adapter = (MatrixPagerAdapter) pager.getAdapter();
		adapter.Initialize(new ArrayList<Integer>(Arrays.asList(2, 16)));
		adapter.notifyDataSetChanged();
		assertEquals(2, adapter.getCount());

		pager.setCurrentItem(1);
		View page = (View) adapter.instantiateItem(new FrameLayout(screen), 1);
		ViewGroup cell = (ViewGroup) page.findViewById(R.id.layoutIcon1_1);
		assertEquals("Channel 16", ((TextView) cell.findViewById(R.id.txtChannelName)).getText().toString());
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.layoutIcon1_4)).getChildCount());
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.layoutIcon2_1)).getChildCount());

		cell.performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActHtml.class.getName(), started.getComponent().getClassName());
		assertEquals("http://www.appserver.example/ch16", started.getStringExtra("linkUrl"));
	}
}
