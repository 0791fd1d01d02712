/*
 * Shows a grid of album thumbnails passed in by the launching intent, and opens the full-size
 * viewer at the tapped position. onCreate reads the "thumbnailList" and "albumList" extras, binds
 * the thumbnails to a ThumbnailListAdapter and keeps albumList for onItemClick. onItemClick
 * forwards the whole albumList and the clicked position to ActAlbumView. onDestroy stops the
 * adapter's image loader thread before it clears and detaches the adapter.
 */
package com.welvivan.app.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welvivan.app.R;
import com.welvivan.app.navi.ActNavigation;

import java.util.ArrayList;

public class ActAlbumThumbnail extends ActNavigation implements AdapterView.OnItemClickListener {
	private GridView m_gridThumbnail;
	
	private ThumbnailListAdapter thumbnailAdapter;
	private ArrayList<String> albumList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup runs on a fresh start, or when the saved state has no true "PAUSE" flag; otherwise
		// the views and fields are left unset.
		if( savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
			setTitle("Photo Gallery");
		
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.album_thumbnail_view, layoutContent);
			btnBack.setVisibility(View.VISIBLE);
			
			/** thumbnailList, albumList intent extract **/
			Intent intent = getIntent();
			ArrayList<String> thumbnailList = intent.getExtras().getStringArrayList("thumbnailList");
			// The grid position is later used as an index into this list by the viewer, so the
			// thumbnails and album URLs must be in the same order.
			albumList = intent.getExtras().getStringArrayList("albumList");
			
			/** create thumbnail adapter **/
			thumbnailAdapter = new ThumbnailListAdapter(ActAlbumThumbnail.this, R.layout.image_item, thumbnailList);
			
			/** create thumbnail grid **/
			m_gridThumbnail = (GridView) this.findViewById(R.id.gridThumbnail);
			m_gridThumbnail.setOnItemClickListener(this);
			m_gridThumbnail.setAdapter(thumbnailAdapter);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The loader thread is stopped and dropped before the adapter is emptied, so image loading
		// ends together with the screen.
		thumbnailAdapter.imgLoader.stopThread();
		thumbnailAdapter.imgLoader = null;
		thumbnailAdapter.clear();
		m_gridThumbnail.setAdapter(null);

		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			/** parsing intent extras **/
			Bundle extras = new Bundle();
			extras.putSerializable("albumList", albumList);
			
			/** view AlbumView Activity intent setting **/
			Intent intent = new Intent(ActAlbumThumbnail.this, ActAlbumView.class);
			intent.putExtras(extras);
			// The viewer reads this with getIntExtra("index", 0) as its zero-based starting page.
			intent.putExtra("index", position);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
