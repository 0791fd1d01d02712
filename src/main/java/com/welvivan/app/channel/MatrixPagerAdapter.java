/*
 * Builds the pages of a ViewPager of channel icons from a list of channel JSON objects. Each page
 * layout holds up to four rows of four cells. instantiateItem hides the rows past iconsPerPage /
 * columns and the cells past the column count, then fills each visible cell whose item index
 * exists in the list. Initialize must set the page count and icons per page before the pager asks
 * for pages, since both start at zero. A tap on a filled cell reports its index on that page to
 * the delegate.
 */
package com.welvivan.app.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.navi.ActMatrixNavigation;
import com.welvivan.control.WebImage;
import com.welvivan.module.FileManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Pages of channel icons: a grid of 4 columns (16, 12 or 8 icons a page), or the 3x1 and 3x2
 * layouts of 1 and 2 columns in 3 rows. Page p shows items p * iconsPerPage onwards.
 */
public class MatrixPagerAdapter extends PagerAdapter {

	/**
	 * Receives the tapped cell's index within its page (row * columns + column), not its index in
	 * the whole list.
	 */
	public interface MatrixViewDelegate {
		void PageItemClick(int indexOnPage);
	}

	private static final int[] ROWS = {R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4};
	/**
	 * Cell ids indexed [row][column], matching ROWS. A layout that lacks an id gets a null lookup,
	 * and that cell is skipped.
	 */
	private static final int[][] CELLS = {
		{R.id.layoutIcon1_1, R.id.layoutIcon1_2, R.id.layoutIcon1_3, R.id.layoutIcon1_4},
		{R.id.layoutIcon2_1, R.id.layoutIcon2_2, R.id.layoutIcon2_3, R.id.layoutIcon2_4},
		{R.id.layoutIcon3_1, R.id.layoutIcon3_2, R.id.layoutIcon3_3, R.id.layoutIcon3_4},
		{R.id.layoutIcon4_1, R.id.layoutIcon4_2, R.id.layoutIcon4_3, R.id.layoutIcon4_4}};

	private Context m_context;
	private LayoutInflater inflater;
	/**
	 * This is the caller's list itself, so items added to it later show up once the pages are
	 * rebuilt.
	 */
	private ArrayList<JSONObject> m_items;
	private MatrixViewDelegate m_delegate = null;

	private int m_pageLayout = R.layout.channel_iconlayout;
	private int m_itemLayout = R.layout.channel_iconitem;
	/**
	 * Set to 4 for the default grid. The specific-type constructor sets 1 for icon_3x1 and 2 for
	 * any other type.
	 */
	private int m_columns = 4;
	/**
	 * Both counts stay 0 until Initialize is called, so getCount reports no pages before then.
	 */
	private int m_pageCount = 0;
	private int m_iconCount = 0;

	public MatrixPagerAdapter(Context context, ArrayList<JSONObject> items) {
		m_context = context;
		m_items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Uses the specific matrix layouts instead of the icon grid. Only the column count depends on
	 * the type.
	 */
	public MatrixPagerAdapter(Context context, ArrayList<JSONObject> items, ActMatrixNavigation.SPECIFIC_TYPE type) {
		this(context, items);
		m_pageLayout = R.layout.channel_specific_matrixlayout;
		m_itemLayout = R.layout.channel_specific_matrixitem;
		m_columns = (type == ActMatrixNavigation.SPECIFIC_TYPE.icon_3x1) ? 1 : 2;
	}

	public void addPageSlideViewDelegate(MatrixViewDelegate delegate) {
		m_delegate = delegate;
	}

	/**
	 * info: the page count, then the icons per page.
	 */
	public void Initialize(ArrayList<Integer> info) {
		// Index 0 is the page count and index 1 is the number of icons per page. A shorter list
		// throws here.
		m_pageCount = info.get(0);
		m_iconCount = info.get(1);
	}

	@Override
	public int getCount() {
		return m_pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, so pages made before more items arrived show
	 * them.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(m_pageLayout, container, false);
		// Integer division drops a partial row. For example, 12 icons in 4 columns gives 3 rows,
		// so the fourth row is hidden; 6 icons in 2 columns gives 3 rows with columns 3 and 4
		// hidden; 10 icons in 4 columns shows only 2 rows.
		int rows = m_iconCount / m_columns;

		for (int r = 0; r < ROWS.length; r++) {
			View row = page.findViewById(ROWS[r]);
			// Layouts with fewer than four rows lack some of these ids.
			if (row == null) {
				continue;
			}
			if (r >= rows) {
				row.setVisibility(View.GONE);
				continue;
			}
			for (int c = 0; c < CELLS[r].length; c++) {
				ViewGroup cell = (ViewGroup) page.findViewById(CELLS[r][c]);
				if (cell == null) {
					continue;
				}
				if (c >= m_columns) {
					cell.setVisibility(View.GONE);
				} else if (position * m_iconCount + r * m_columns + c < m_items.size()) {
					makeIcon(cell, m_items.get(position * m_iconCount + r * m_columns + c), r * m_columns + c);
				}
			}
		}

		// The page is added to the container and returned as the same object, which
		// isViewFromObject compares by identity.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Inflates the item layout into the cell, wires the tap, then fills the name, the thumbnail
	 * and the live badge in that order. A missing JSON key stops the filling at that point, and
	 * the rest of the cell keeps its inflated defaults.
	 */
	private void makeIcon(ViewGroup cell, JSONObject item, final int indexOnPage) {
		try {
			inflater.inflate(m_itemLayout, cell, true);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_delegate.PageItemClick(indexOnPage);
				}
			});

			((TextView) cell.findViewById(R.id.txtChannelName)).setText(item.getString("ch_name"));

			WebImage imgIcon = (WebImage) cell.findViewById(R.id.imgIcon);
			// The stored default image shows until the channel thumbnail loads.
			Bitmap bmp = null;
			if (FileManager.existFile(m_context, "default_img_80x60")) {
				bmp = BitmapFactory.decodeFile(m_context.getFileStreamPath("default_img_80x60").getPath(), Util.getBitmapFactoryOption());
			}
			if (bmp != null) {
				imgIcon.setImageBitmap(bmp);
			} else {
				imgIcon.setImageResource(R.drawable.img_default_57x57);
			}
			imgIcon.load(item.getString("ch_thumbnail"), true, true);

			// Only live video or audio channels show the badge, at alpha 160 of 255. The badge is
			// on when live_on trims to "true" and off otherwise.
			if (item.getString("ch_type").equals("live_video") || item.getString("ch_type").equals("live_audio")) {
				ImageView imgLive = (ImageView) cell.findViewById(R.id.imgLive);
				imgLive.setAlpha(160);
				imgLive.setVisibility(View.VISIBLE);
				if (Util.TrimOrEmpty(item.getString("live_on")).equals("true")) {
					imgLive.setImageResource(R.drawable.icon_live);
				} else {
					imgLive.setImageResource(R.drawable.icon_live_off);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
