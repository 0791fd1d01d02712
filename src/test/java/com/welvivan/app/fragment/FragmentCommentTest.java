package com.welvivan.app.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.test.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentCommentTest {
	@BeforeClass
	public static void server() throws Exception {
		TestServer.ensureRunning();
	}

	@Test
	public void commentListShowsComments() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentComment("ct_radio_live").getFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.listComment);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		TextView header = (TextView) adapter.getView(0, null, list);
		// the header reads "Comments (n)" once the first page is in
		for (int i = 0; i < 150 && !header.getText().toString().startsWith("Comments"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(adapter.getWrappedAdapter().getCount() > 0);
		View row = adapter.getView(1, null, list);
		assertFalse(((TextView) row.findViewById(R.id.txtUserName)).getText().toString().isEmpty());
		String comment = ((TextView) row.findViewById(R.id.txtComment)).getText().toString();
		assertFalse(comment.isEmpty());
	}
}
