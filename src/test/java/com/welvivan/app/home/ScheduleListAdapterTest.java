package com.welvivan.app.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.media.TransparentScheduleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schedule dialog lists the on-air programme first and marks it wherever it appears.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListAdapterTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void onAirRowIsMarked() {
		String schedule = "{\"result\":{\"code\":\"000\",\"msg\":\"\"},\"channels\":[{\"ch_idx\":\"ch1\",\"date\":\"2024.05.01\",\"onair\":\"p2\","
				+ "\"timezone_current_date\":\"20240501213000\",\"program\":["
				+ "{\"id\":\"p1\",\"name\":\"Morning\",\"start\":\"09:00\",\"end\":\"10:00\",\"thumb\":\"\",\"desc\":\"\"},"
				+ "{\"id\":\"p2\",\"name\":\"Evening News\",\"start\":\"21:00\",\"end\":\"22:00\",\"thumb\":\"\",\"desc\":\"\"}]}]}";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentScheduleDialog.class)
				.putExtra(TransparentScheduleDialog.SCHEDULE, schedule).putExtra(TransparentScheduleDialog.CURRENT_ONAIR_ID, "p2");
		TransparentScheduleDialog dialog = Robolectric.buildActivity(TransparentScheduleDialog.class, intent).setup().get();

		ViewGroup layout = (ViewGroup) dialog.findViewById(R.id.layout_sheduleList);
		ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
		ScheduleListAdapter adapter = (ScheduleListAdapter) list.getAdapter();
		assertEquals(3, adapter.getCount());

		View first = adapter.getView(0, null, list);
		assertEquals("Evening News", text(first, R.id.text_title));
		assertEquals("21:00 ~ 22:00", text(first, R.id.text_time));
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgNow).getVisibility());
		View morning = adapter.getView(1, null, list);
		assertEquals("Morning", text(morning, R.id.text_title));
		assertEquals(View.GONE, morning.findViewById(R.id.imgNow).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(2, null, list).findViewById(R.id.imgNow).getVisibility());
	}
}
