package com.welvivan.app.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.welvivan.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailListAdapterTest {

	@Test
	public void albumGridCellsAndTap() {
		ArrayList<String> thumbs = new ArrayList<String>(Arrays.asList("http://www.appserver.example/t1.jpg", "http://www.appserver.example/t2.jpg"));
		ArrayList<String> album = new ArrayList<String>(Arrays.asList("http://www.appserver.example/a1.jpg", "http://www.appserver.example/a2.jpg"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActAlbumThumbnail.class)
				.putStringArrayListExtra("thumbnailList", thumbs).putStringArrayListExtra("albumList", album);
		ActivityController<ActAlbumThumbnail> controller = Robolectric.buildActivity(ActAlbumThumbnail.class, intent).setup();

		GridView grid = (GridView) controller.get().findViewById(R.id.gridThumbnail);
		ThumbnailListAdapter adapter = (ThumbnailListAdapter) grid.getAdapter();
		assertEquals(2, adapter.getCount());
		View cell = adapter.getView(1, null, grid);
		assertEquals(thumbs.get(1), cell.findViewById(R.id.img_thumb).getTag());

		grid.performItemClick(cell, 1, 1);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ActAlbumView.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("index", -1));

		controller.destroy();
	}
}
