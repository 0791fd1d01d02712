/*
 * Turns a list of JSON channel entries into cover-flow item views and caches each built view by
 * its position so later calls return it instead of rebuilding. When the last position is requested
 * while the network flag reports a connection and more pages remain, it posts a MORE message to
 * the handler given at construction. Pagination state is driven from outside through setTotalPage,
 * nextPage and resetPage. DataSetChanged(true) makes getView bypass the cache until it is called
 * again with false.
 */
package com.welvivan.app.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.navi.ActCoverFlowNavigation;
import com.welvivan.control.WebImage;
import com.welvivan.module.FileManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CoverFlowAdapter extends ArrayAdapter<JSONObject> {
    private LayoutInflater  inflater;
    /**
     * Keyed by the position as a string; entries stay until resetPage, so a position keeps its
     * first-built view even if the entry at that position changes.
     */
    private HashMap<String, View> mapView = new HashMap<String, View>();
    private Handler handlerMessage = null;

    /**
     * While true, getView skips the cache and builds a fresh view, which then replaces the cached
     * one for that position.
     */
    private boolean refresh = false;
    //for Pagination
    private int totalPage = 0;
    /**
     * Starts at 1 and is compared with totalPage; with totalPage left at 0 the MORE message is
     * never sent.
     */
    private int currentPage = 1;

    public CoverFlowAdapter(Context context, List<JSONObject> objects, Handler handler) {
        super(context, 0, objects);
        handlerMessage = handler;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setTotalPage(int totalPageNum) {
        totalPage = totalPageNum;
    }

    public void nextPage() {
        currentPage++;
    }

    public void resetPage() {
        // The cache is cleared with the counter so positions of a fresh first page don't return
        // views built from the old entries.
        mapView.clear();
        currentPage = 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layoutItem = null;

        try {
            // request the next page when the last item is shown
            if (Common.NETWORK_NOT_CONNECTED == false) {
                if (currentPage < totalPage) {
                    // With 20 items, only position 19 triggers this, and it fires on every getView
                    // call for that position, since it runs before the cache lookup.
                    if (position == getCount() - 1) {
                        if (Common.NETWORK_NOT_CONNECTED == false) {
                            if (handlerMessage != null) {
                                Message msg = Message.obtain(handlerMessage, ActCoverFlowNavigation.MORE);
                                handlerMessage.sendMessage(msg);
                            }
                        }
                    }
                }
            }

            if (refresh == false) {
                layoutItem = (LinearLayout) getReusableView(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on a cache miss, while refresh is set, or when the lookup threw.
        if (layoutItem == null) {
            try {
                layoutItem = new LinearLayout(getContext());

                // get selected entry
                final JSONObject item = getItem(position);
                // Inflated with attachToRoot true, so the item layout becomes a child of the new
                // LinearLayout, which is what gets returned and cached.
                inflater.inflate(R.layout.coverflow_item, layoutItem, true);
                WebImage webImage = (WebImage) layoutItem.findViewById(R.id.webImage);
                webImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(Util.dip2px(getContext(), 120), Util.dip2px(getContext(), 120));
                webImage.setLayoutParams(params);
                webImage.setBackgroundResource(R.drawable.rounded_corner);
                // A placeholder read from app file storage is shown until the remote image loads;
                // it is skipped when the file is absent or fails to decode.
                if (FileManager.existFile(getContext(), "default_img_80x60")) {
                    Bitmap bmp = BitmapFactory.decodeFile(getContext().getFileStreamPath("default_img_80x60").getPath(), Util.getBitmapFactoryOption());
                    if (bmp != null) {
                        webImage.setImageBitmap(bmp);
                    }
                }

                // The rounded background is cleared once loading finishes, whatever the success
                // flag.
                webImage.listener = new WebImage.WebImageListener() {
                    @Override
                    public void onLoadCompleted(WebImage v, boolean s) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                };

                // Kept in its own try so a missing thumbnail key doesn't stop the live badge below
                // from being set.
                try {
                    webImage.load(item.getString("ch_thumb_300"), true, true, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Only the two live channel types get the badge, at alpha 160 of 255; the icon
                // depends on live_on trimmed equalling "true".
                if (item.getString("ch_type").equals("live_video") || item.getString("ch_type").equals("live_audio")) {
                    ImageView imgLive = (ImageView) layoutItem.findViewById(R.id.imgLive);
                    imgLive.setAlpha(160);
                    imgLive.setVisibility(View.VISIBLE);
                    if (Util.TrimOrEmpty(item.getString("live_on")).equals("true")) {
                        imgLive.setImageResource(R.drawable.icon_live);
                    } else {
                        imgLive.setImageResource(R.drawable.icon_live_off);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The view is cached even if building it failed partway, so that partial view is
            // returned for this position later.
            setReusableView(position, layoutItem);
        }

        return layoutItem;
    }

    protected View getReusableView(int position) {
        return mapView.get(Integer.toString(position));
    }

    protected void setReusableView(int position, View view) {
        mapView.put(Integer.toString(position), view);
    }

    /**
     * The flag stays as set until the next call, so every getView in between follows it.
     */
    public void DataSetChanged(boolean restart) {
        if (restart) {
            refresh = true;
        } else {
            refresh = false;
        }
        this.notifyDataSetChanged();
    }

}
