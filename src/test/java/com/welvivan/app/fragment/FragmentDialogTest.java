package com.welvivan.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.welvivan.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentDialogTest {
	@Test
	public void okHandsTheTextToTheListener() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final String[] got = new String[1];

		FragmentDialog dialog = FragmentDialog.newInstance(0, false);
		dialog.setEditCommentOkListener(new FragmentDialog.EditCommentOkListener() {
			@Override
			public void onFinishEditDialog(String text) {
				got[0] = text;
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) dialog.getView().findViewById(R.id.editComment)).setText("hello there");
		dialog.getView().findViewById(R.id.btnPositive).performClick();

		assertEquals("hello there", got[0]);
	}
}
