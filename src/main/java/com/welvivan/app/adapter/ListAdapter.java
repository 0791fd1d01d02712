/*
 * Array adapter over JSON rows that serves each row from a per-position view cache instead of
 * inflating views. Subclasses fill the cache with setReusableView. getView only looks views up and
 * asks the owner, through a Handler, to load more rows when the last row of a long enough list is
 * shown. DataSetChanged optionally clears the cache and calls a category-reset hook before
 * notifying.
 */
package com.welvivan.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.welvivan.app.Common;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @brief 资源适配器，如果返回的所有内容为null,可以考虑是加载的时候，没有赋给listItems
 */
public class ListAdapter extends ArrayAdapter<JSONObject> {
	protected int resource = 0;
	/**
	 * Cached row views, keyed by the position turned into a string, for example "0" or "1".
	 */
	protected HashMap<String, View> mapView = new HashMap<String, View>();
	protected String url = null;

	protected Handler handlerMessage = null;
	
	public ListAdapter(Context context, int layoutId, List<JSONObject> list, Handler handler) {
		super(context, layoutId, list);
		resource = layoutId;
		handlerMessage = handler;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView = null;
    	try {				
    		/* 检查是否需要加载更多列表项 */
    		if(!Common.NETWORK_NOT_CONNECTED &&getCount() > 9 && position == getCount()-1 && handlerMessage != null ){
    			handlerMessage.sendMessage(Message.obtain(handlerMessage, 3));
    		}
    	    // convertView is not used; a position with no cached view returns null.
    	    itemView = (LinearLayout)getReusableView(position);
    	} catch (Exception e) {
    		// Errors are logged and the method returns null.
    		Log.e(getClass().getName(), e.toString());
		}
        return itemView;
    }
	
	/**
	 * 能重用的View,将被自动缓存
	 * @param position
	 * @return
	 */
	protected View getReusableView(int position) {
	    return mapView.get(Integer.toString(position));
	}
	
	/**
	 * 设置可重用的View
	 * @param position
	 * @param view
	 */
	protected void setReusableView(int position, View view) {
		mapView.put(Integer.toString(position), view);
    }
	
	/**
     * 通知Adapter在数据集改变后更新适配器缓存的View
     *
     * @param resetCacheTabIndex 是否将导航索引保存的Tab全部复位
     */
	public void DataSetChanged(boolean resetCacheTabIndex) {
		if(resetCacheTabIndex) {
			resetChannelCategory();
			// Clearing the cache makes getReusableView return null until setReusableView is called
			// again for each position. With false, the old views stay cached even though the data
			// changed.
			resetAdapterCachingView();
		}        
        
        notifyDataSetChanged();
    }
	
	/**
	 * 重置分类列表
	 */
	protected void resetChannelCategory(){}
	
	/**
     * 重置adapter所缓存的view
     */
	private void resetAdapterCachingView(){
		mapView.clear();
	}
}
