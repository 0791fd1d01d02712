/*
 * Shows a paged grid of channel icons in a ViewPager, filled from a JSON list that worker threads
 * fetch over HTTP one page at a time. Worker threads do the request and parsing, then pass list
 * edits, redraws and dialog changes to the Handler built in onCreate, which runs them on the UI
 * thread in the order sent. init or search_init sets url and params, and setPerPageSlideCount
 * sizes the icon and HTTP pages before each first fetch. Swiping past the loaded items calls more.
 * An INIT fetch can chain an UPDATE that replaces the list and marks the tab refreshed. A tapped
 * icon is mapped back into listItems and opens a channel, HTML or live player screen by its
 * ch_type.
 */
package com.welvivan.app.navi;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvivan.app.ActMain;
import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.channel.ActChannel;
import com.welvivan.app.channel.ActChannelIcon;
import com.welvivan.app.channel.ActChannelSpecificMatrix;
import com.welvivan.app.channel.MatrixPagerAdapter;
import com.welvivan.app.home.ActHome;
import com.welvivan.app.home.ActHtml;
import com.welvivan.app.media.ActLiveAudioPlayer;
import com.welvivan.app.media.ActLiveVideoPlayer;
import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.control.PageSlideIndexView;
import com.welvivan.net.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief MatrixNavigation
 */
public abstract class ActMatrixNavigation extends ActTabNavigation implements
        IListView {

    /**
     * Layout variant read from the "specificType" intent extra; setPerPageSlideCount gives
     * icon_3x1 three icons per page and icon_3x2 six.
     */
    public enum SPECIFIC_TYPE {
        icon_3x1, icon_3x2
    }

    /**
     * Stays null when no "specificType" extra is given, and then the adapter is built without a
     * variant.
     */
    protected SPECIFIC_TYPE specificType;
    private ViewPager mPager;
    private MatrixPagerAdapter mAdapter;
    private PageSlideIndexView pageSlideIndexView;

    /**
     * Items backing the pager adapter, in display order; after onCreate they are only changed
     * inside runnables posted to handlerMessage, so edits happen on the UI thread.
     */
    protected ArrayList<JSONObject> listItems = new ArrayList<JSONObject>();
    /**
     * Same items keyed by getItemGuid; addListItem uses it to drop an item whose guid is already
     * shown.
     */
    protected HashMap<String, JSONObject> mapItems = new HashMap<String, JSONObject>();

    // setting
    protected String url = null;
    /**
     * Held by reference, so getChannelJson's page, cpp, device and app_type entries are written
     * into the caller's map on every fetch.
     */
    protected Map<String, String> params = null;

    // get total item
    private int totalItem = 0;

    // const : page position size with json
    private int PAGE_PER_ICON_COUNT = 0;
	/**
	 * PAGE_PER_ICON_COUNT is icons per pager page and HTTP_PAGE_PER_COUNT is items per HTTP page
	 * (sent as "cpp"); both stay 0 until setPerPageSlideCount runs.
	 */
	private int HTTP_PAGE_PER_COUNT = 0;

    // save page position for page slide
    private int MatrixPosition = 0;

    // parse paging information
    protected int httpCurrentPage = 1;
    /**
     * httpCurrentPage is the last HTTP page requested (more raises it, update resets it to 1);
     * httpTotalPage comes from the response's "totalPage".
     */
    protected int httpTotalPage = 1;

    // custom id(handler message)
    public final int LIST_CHANGE = 2;
    /**
     * Message ids for the Handler below, next to WAIT and INIT_LIST inherited from the parent
     * class.
     */
    public final int MORE = 3;
    public final int INIT_LIST_FINISH = 4;
    public final int AUTO_LIVE_RUN = 5;
    public final int EMPTY = 6; // empty

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Builds the Handler, pager and adapter only on a fresh start or when the saved state
        // lacks PAUSE set to true.
        if ((savedInstanceState == null)
                || !savedInstanceState.getBoolean("PAUSE", false)) {
            // Created on the UI thread, so messages and runnables sent from worker threads run
            // here one at a time in the order sent.
            handlerMessage = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Any exception while handling a message is printed and dropped, so one
                        // bad message does not end the activity.
                        switch (msg.what) {
                        case WAIT: // loading dialog
                            // arg1 of 1 shows the transparent loading dialog; any other value
                            // hides it.
                            if (1 == msg.arg1) {
                                Common.showTransparentDialog(m_context, true);
                            } else {
                                Common.showTransparentDialog(m_context, false);
                            }
                            break;
                        case INIT_LIST: // init
                            initThread();
                            break;
                        case LIST_CHANGE:
                            mAdapter.notifyDataSetChanged();
                            break;
                        case MORE:
                            more();
                            break;
                        case INIT_LIST_FINISH:
                            // Recomputes the page count from the server's totalItem before
                            // redrawing, so the pager can have more pages than the items loaded so
                            // far.
                            mAdapter.Initialize(getTotalPageIndex());
                            mAdapter.notifyDataSetChanged();
                            break;
                        case AUTO_LIVE_RUN:
                            // The map is the one AutoRunLive built, holding url, thumbnail,
                            // ct_name and ch_guid.
                            playAutoLiveRun((HashMap<String, String>) msg.obj);
                            break;

                        case EMPTY:
                            // arg1 of 1 shows the empty text in the main color and hides the pager
                            // and page index; any other value does the reverse.
                            if (1 == msg.arg1) {
                                ((TextView) findViewById(R.id.txtEmpty))
                                        .setTextColor(Color
                                                .parseColor(ActMain.mainColor));
                                ((TextView) findViewById(R.id.txtEmpty))
                                        .setVisibility(View.VISIBLE);
                                mPager.setVisibility(View.GONE);
                                pageSlideIndexView.setVisibility(View.GONE);
                            } else {
                                ((TextView) findViewById(R.id.txtEmpty))
                                        .setVisibility(View.GONE);
                                mPager.setVisibility(View.VISIBLE);
                                pageSlideIndexView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the pager layout into layoutContent from the parent class, so the lookups
            // below can find the pager and the index view.
            li.inflate(R.layout.layout_pager, layoutContent);

            mPager = (ViewPager) findViewById(R.id.pager);
            pageSlideIndexView = (PageSlideIndexView) findViewById(R.id.pageSlideIndexView);

            // Specific //
            String Type = getIntent().getStringExtra("specificType");
            // Any value other than "icon_3x1" gives icon_3x2.
            if (Type != null) {
                if (Type.equals("icon_3x1")) {
                    specificType = SPECIFIC_TYPE.icon_3x1;
                } else {
                    specificType = SPECIFIC_TYPE.icon_3x2;
                }

                // padding value
                float l_r = 35; /* default MDPI padding */
                // Density 1 keeps 35px side padding and no bottom padding; denser screens scale
                // both by getRatio and take back half the overshoot. Example 480x854: ratio 1.779,
                // overshoot width 89.3, side padding 62.3 - 44.7 = 17.6.
                float b = 0;
                if (1 < m_context.getResources().getDisplayMetrics().density) {
                    float ratio = getRatio();
                    l_r = (35 * ratio) - (getExtendedWidth() / 2);
                    l_r = 0 < l_r ? l_r : 0;
                    b = (67 * ratio) - (getExtendedHeight() / 2);
                    // A positive bottom value has the tab bar height taken off it; a non-positive
                    // one becomes 0.
                    b = 0 < b ? b - Config.tabbar_height : 0;
                }

                layoutContent.setPadding(0, 0, 0, (int) b);
                mPager.setPadding((int) l_r, 0, (int) l_r, 0);

                // The adapter is given listItems itself, so items added by posted runnables appear
                // after the next notifyDataSetChanged.
                mAdapter = new MatrixPagerAdapter(m_context, listItems,
                        specificType);
            } else
                mAdapter = new MatrixPagerAdapter(m_context, listItems);

            // selectedPosition is the index inside the current page; the page comes from
            // MatrixPosition.
            mAdapter.addPageSlideViewDelegate(new MatrixPagerAdapter.MatrixViewDelegate() {

                @Override
                public void PageItemClick(int selectedPosition) {
                    int pos = MatrixPosition;
                    int perPage = PAGE_PER_ICON_COUNT;

                    try {
                        // Example: page 2 with 6 icons per page and a tap on index 1 gives
                        // listItems index 13; an index past the loaded items throws and is caught
                        // below, so the tap does nothing.
                        int position = (pos * perPage) + selectedPosition;
                        JSONObject item = listItems.get(position);
                        ActChannel.ChannelType chType = getChannelType(item);
                        switch (chType) {
                        case GENERAL:

                            // A general channel with a non-blank url opens as an HTML page, and
                            // the break leaves the switch; a missing url key throws into the empty
                            // catch and falls through to the channel home.
                            try {
                                if (!Util
                                        .TrimOrEmpty(
                                                item.getString("url"))
                                        .equals("")) {
                                    startHtmlChannelsHome(item);
                                    break;
                                }
                            }
                            /* fall back to the channel home */catch (Exception e) {
                            }

                            startChannelsHome(item);
                            break;

                        case LIVE_VIDEO:

                            startLivePlayer(item, "video");
                            break;

                        case LIVE_AUDIO:

                            startLivePlayer(item, "audio");
                            break;

                        // These channel types always open their url in the HTML screen.
                        case FACEBOOK:
                        case TWITTER:
                        case RSS:

                            startHtmlChannelsHome(item);
                            break;

                        default:
                            break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // set Listener action
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                	// A forward swipe steps the index view and may fetch the next HTTP page; a
                	// backward swipe only steps the index. The index moves one step per selection
                	// whatever the distance.
                	if(MatrixPosition < position)
                    {      
                    	pageSlideIndexView.showNext();  
                    	if(checkMorePage(position))
                    		more();
                    }
                    else if(MatrixPosition > position)
                    {
                    	pageSlideIndexView.showPrevious();
                    }
                    // Set after the comparison above; PageItemClick reads it to find the shown
                    // page.
                    MatrixPosition = position;
                }
            });

            // Set last, after the delegate and the page listener are in place.
            mPager.setAdapter(mAdapter);
        }
    }

    /**
     * How far the 320-wide reference scaled by getRatio goes past the real screen width, or 0 when
     * it fits.
     */
    private float getExtendedWidth() {
        float ratio = getRatio();
        return 320 * ratio > Config.screen_width ? 320 * ratio
                - Config.screen_width : 0;
    }

    /**
     * Same as getExtendedWidth for the 480-high reference and the screen height.
     */
    private float getExtendedHeight() {
        float ratio = getRatio();
        return 480 * ratio > Config.screen_height ? 480 * ratio
                - Config.screen_height : 0;
    }

    /**
     * The larger of height/480 and width/320, never below 1.5. Example 480x854: 1.779 against 1.5
     * gives 1.779; 320x480 gives 1.0 each, so 1.5.
     */
    private float getRatio() {
        float h = Config.screen_height / 480.f; /* height*/
        float w = Config.screen_width / 320.f; /* width*/

        if (h > w) {
            if (h > 1.5) {
                return h;
            } else {
                return 1.5f;
            }
        } else {
            if (w > 1.5) {
                return w;
            } else {
                return 1.5f;
            }
        }
    }

    /**
     * "G", "live_video", "live_audio", "FB", "TT" and "RS" map to their types and any other code
     * to GENERAL; a missing or non-string ch_type leaves null.
     */
    private ActChannel.ChannelType getChannelType(JSONObject json) {
        ActChannel.ChannelType type = null;

        try {
            String chType = json.getString("ch_type");
            type = chType.equals("G") ? ActChannel.ChannelType.GENERAL
                    : chType.equals("live_video") ? ActChannel.ChannelType.LIVE_VIDEO
                            : chType.equals("live_audio") ? ActChannel.ChannelType.LIVE_AUDIO
                                    : chType.equals("FB") ? ActChannel.ChannelType.FACEBOOK
                                            : chType.equals("TT") ? ActChannel.ChannelType.TWITTER
                                                    : chType.equals("RS") ? ActChannel.ChannelType.RSS
                                                            : ActChannel.ChannelType.GENERAL;
        } catch (Exception e) {
        }

        return type;
    }

    /**
     * Needs ch_guid, ch_thumbnail, ch_name and st_name on the item plus st_guid on the station; if
     * any is missing, the empty catch skips the launch. "post" is optional and passed on as
     * possible_upload.
     */
    private void startChannelsHome(JSONObject item) {
        try {
            Intent intent = new Intent(this, ActHome.class);
            intent.putExtra("title", navigationBackup.title);
            intent.putExtra("parent_name", navigationBackup.title);
            intent.putExtra("tab_name",
                    navigationBackup.strTabName);
            intent.putExtra(
                    "st_guid",
                    Config.station
                            .getString("st_guid"));
            intent.putExtra("ch_type", "G");
            intent.putExtra("ch_guid",
                    item.getString("ch_guid"));
            intent.putExtra("home_type", "homeOfChannel");
            intent.putExtra("ch_thumbnail",
                    item.getString("ch_thumbnail"));
            intent.putExtra("ch_name",
                    item.getString("ch_name"));
            intent.putExtra("st_name",
                    item.getString("st_name"));

            String post = null;
            try {
                post = item.getString("post");
            } catch (Exception e) {
            }
            if (post != null) {
                intent.putExtra("possible_upload", post);
            }

            // Request code 0; overridePendingTransition(0, 0) turns off the switch animation.
            startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);

        } catch (Exception e) {
        }
    }

    /**
     * Needs url and ch_name on the item; a missing key stops the launch and prints the exception.
     */
    private void startHtmlChannelsHome(JSONObject item) {
        try {
            Intent intent = new Intent(this, ActHtml.class);
            intent.putExtra("linkUrl",
                    item.getString("url"));
            intent.putExtra("title",
                    item.getString("ch_name"));

            intent.putExtra("parent_name", navigationBackup.title);
            intent.putExtra("tab_name",
                    navigationBackup.strTabName);
            startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Common.S2CT turns "video" or "audio" into a content type; the player instance is made only
     * to get its class for the intent.
     */
    private void startLivePlayer(JSONObject item, String ct_type) {
        try {
            Activity activity = null;

            switch (Common.S2CT(ct_type)) {
            case CT_VIDEO:
                activity = new ActLiveVideoPlayer();
                break;
            case CT_AUDIO:
                activity = new ActLiveAudioPlayer();
                break;
            default:
                break;
            }
            Intent intent = new Intent(this, activity.getClass());
            intent.putExtra("tab_name",
                    navigationBackup.strTabName);
            intent.putExtra("parent_name", navigationBackup.title);
            intent.putExtra("ch_guid",
                    item.getString("ch_guid"));
            // The CHANNEL sender tells the player it was opened from a channel grid.
            intent.putExtra("SENDER",
                    ActLiveAudioPlayer.SENDER_TYPE.CHANNEL.value());
            startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // return TotalPageIndex, ContentCountPerPage
    public ArrayList<Integer> getTotalPageIndex() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        int totalPage = (int) Math.ceil((float) this.totalItem
                / (float) PAGE_PER_ICON_COUNT);
        pageSlideIndexView.setCount(totalPage);
        list.add(totalPage);
        list.add(PAGE_PER_ICON_COUNT);
        return list;

    }

    /**
     * Replaces params, adds mode=search, resizes pages, then fetches in the background with the
     * current httpCurrentPage and SEARCH handling.
     */
    public void search_init(String url, Map<String, String> params) {
        this.url = url;
        if (this.params != null) {
            this.params.clear();
            this.params = null;
        }
        this.params = params;

        // mode
        this.params.put("mode", "search");

        // Needed before the fetch, since getChannelJson sends HTTP_PAGE_PER_COUNT as cpp.
        setPerPageSlideCount();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (null != handlerMessage) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            WAIT, 1, 0));
                }
                getChannelJson(ActListNavigation.LIST_TYPE.SEARCH);
            }
        });
        t.start();
    }

    @Override
    public boolean init(String url, Map<String, String> params) {
        this.url = url;
        if (this.params != null) {
            this.params.clear();
            this.params = null;
        }
        this.params = params;

        if (!initBanner(this.params)) {
            initThread();
        }

        return true;
    }

    /**
     * Resizes pages just before fetching, since the size depends on BannerHeight, which the banner
     * setup can change.
     */
    private void initThread() {

        // set extra params
        setPerPageSlideCount();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (null != handlerMessage) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            WAIT, 1, 0));
                }
                getChannelJson(ActListNavigation.LIST_TYPE.INIT);
            }
        });
        t.start();
    }

    /**
     * Runs on a worker thread. It sends the current page and size, parses the reply, reads totals
     * for first loads, adds or replaces items through posted runnables, then sends redraw, empty
     * and dialog messages. The two HttpRequest flags differ by type: INIT (true, true), MORE and
     * SEARCH (false, false), UPDATE (false, true).
     */
    private void getChannelJson(ActListNavigation.LIST_TYPE whichMethod) {
        try {
            String strHttpResult = null;
            JSONObject json = null;
            JSONArray jsonItem = null;

            // page no and page per count
            params.put("page", Integer.toString(httpCurrentPage));
            params.put("cpp", Integer.toString(HTTP_PAGE_PER_COUNT));
            // set platform info.
            params.put("device", "android");
            params.put("app_type", Config.getAppTypeName());

            switch (whichMethod) {
            case INIT:
                strHttpResult = HttpRequest.getString(m_context, url,
                        HttpRequest.Method.GET, params, true, true);
                break;
            case MORE:
            case SEARCH:
                strHttpResult = HttpRequest.getString(m_context, url,
                        HttpRequest.Method.GET, params, false, false);
                break;

            case UPDATE:
                strHttpResult = HttpRequest.getString(m_context, url,
                        HttpRequest.Method.GET, params, false, true);
                break;
            }

            // An unreadable or null reply shows the empty view. A failed INIT while online retries
            // as UPDATE, which keeps the loading dialog up; any other case hides the dialog.
            try {
                json = new JSONObject(strHttpResult);
            } catch (Exception e) {
                handlerMessage
                        .sendMessage(Message.obtain(handlerMessage, LIST_CHANGE, 1, 0));
                handlerMessage.sendMessage(Message.obtain(handlerMessage, EMPTY, 1, 0));
                // FAILED AT INIT
                if (whichMethod.equals(ActListNavigation.LIST_TYPE.INIT)
                        && !Common.NETWORK_NOT_CONNECTED) {
                    update();
                } else {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0,
                            0));
                }
                return;
            }

            // INIT list
            if ((whichMethod == ActListNavigation.LIST_TYPE.INIT)
                    || (whichMethod == ActListNavigation.LIST_TYPE.UPDATE)
                    || (whichMethod == ActListNavigation.LIST_TYPE.SEARCH)) {
                // Totals are read only for whole-list loads; a MORE reply keeps the totals from
                // the first load.
                try {
                    this.httpTotalPage = Integer.parseInt(json
                            .getString("totalPage"));
                    totalItem = Integer.parseInt(json
                            .getString("totalItem"));
                    handlerMessage.sendMessage(Message.obtain(handlerMessage, EMPTY, 0,
                            0));
                } catch (Exception e) {
                    // Missing or non-numeric totals clear the list before showing the empty view,
                    // using the same retry rule as an unreadable reply.
                    clearList();
                    handlerMessage.sendMessage(Message.obtain(handlerMessage, LIST_CHANGE));
                    handlerMessage.sendMessage(Message.obtain(handlerMessage, EMPTY, 1, 0));
                    if (whichMethod.equals(ActListNavigation.LIST_TYPE.INIT)
                            && !Common.NETWORK_NOT_CONNECTED) {
                        update();
                    } else {
                        handlerMessage.sendMessage(Message.obtain(handlerMessage,
                                WAIT, 0, 0));
                    }
                    return;
                }
            }

            jsonItem = (JSONArray) json.get("items");
            if (whichMethod != ActListNavigation.LIST_TYPE.UPDATE) {
                // Each item goes through addListItem, so a guid already in the list is skipped.
                for (int i = 0; i < jsonItem.length(); i++) {
                    addListItem((JSONObject) jsonItem.get(i));
                }

                // If it's initialization process, refresh page.
                if ((whichMethod == ActListNavigation.LIST_TYPE.INIT)
                        || (whichMethod == ActListNavigation.LIST_TYPE.SEARCH)) {
                    // Sent after the add runnables were posted, so the adapter sees the new items
                    // when it rebuilds.
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            INIT_LIST_FINISH));
                    // The first INIT of a tab not yet refreshed, while online, chains an UPDATE
                    // and returns without hiding the dialog; the UPDATE thread shows it again and
                    // hides it when done.
                    if ((whichMethod == ActListNavigation.LIST_TYPE.INIT)
                            && !getTabRefresh(navigationBackup.tabIndex)
                            && !Common.NETWORK_NOT_CONNECTED) {
                        update();
                        return;
                    }
                }
                else if (whichMethod == ActListNavigation.LIST_TYPE.MORE) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            LIST_CHANGE));
                }

            } else {
                // An UPDATE rebuilds the whole list from this reply instead of adding to it.
                replaceListItem(jsonItem);

                boolean change = true;
                if (change) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            INIT_LIST_FINISH));
                }

                // Marks the tab refreshed, which for tab 0 on its first refresh also starts the
                // auto-run check.
                setTabRefresh(navigationBackup.tabIndex);
            }
            handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0,
                    0));
        } catch (Exception e) {
            // Printed, then the empty view is shown and the dialog hidden, as for an unreadable
            // reply.
            e.printStackTrace();
            // A response without an items array ends as an unreadable one does.
            handlerMessage.sendMessage(Message.obtain(handlerMessage, EMPTY, 1, 0));
            handlerMessage.sendMessage(Message.obtain(handlerMessage, WAIT, 0,
                    0));
        }
    }
    
    /**
     * True once the selected pager page reaches past the items the HTTP pages so far can hold.
     * Example: 6 icons and 36 per HTTP page on page 1: pageIndex 5 gives 36, not above 36;
     * pageIndex 6 gives 42 > 36, so fetch.
     */
    private boolean checkMorePage(int pageIndex)
    {
    	if((pageIndex+1) * PAGE_PER_ICON_COUNT > httpCurrentPage*HTTP_PAGE_PER_COUNT )
    	{
    		return true;
    	}
    	
    	return false;
    }

    @Override
    public boolean more() {
        // At or past the last server page nothing is fetched and false is returned.
        if (this.httpCurrentPage >= this.httpTotalPage) {
            return false;
        }
        // Raised before the thread starts, so a second call soon after asks for the page after
        // this one.
        this.httpCurrentPage++;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (null != handlerMessage) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            WAIT, 1, 0));
                }
                getChannelJson(ActListNavigation.LIST_TYPE.MORE);
            }
        });
        t.start();

        return true;
    }

    @Override
    public void update() {
        // A refresh starts again from page 1.
        this.httpCurrentPage = 1;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (null != handlerMessage) {
                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            WAIT, 1, 0));
                }
                getChannelJson(ActListNavigation.LIST_TYPE.UPDATE);
            }
        });
        t.start();
    }

    /**
     * @brief Refresh tab
     * @param int whichTab: 0 ~ 3
     */
    @Override
    public void setTabRefresh(int whichTab) {
        switch (whichTab) {
        case 0:
            // Auto-run is checked only on the first refresh of tab 0, while its flag is still
            // false.
            if(!ActMain.tab1_refresh){
                // AutoLiveRun on the first refresh of the first tab
                startAutoRun();
            }
            ActMain.tab1_refresh = true;
            break;
        case 1:
            ActMain.tab2_refresh = true;
            break;
        case 2:
            ActMain.tab3_refresh = true;
            break;
        case 3:
            ActMain.tab4_refresh = true;
            break;
        }

    }

    /**
     * @brief Select tab's refresh state
     * @param int whichTab: 0 ~ 3
     */
    @Override
    public boolean getTabRefresh(int whichTab) {
        // Reads the same ActMain flags; an index outside 0 to 3 reads as not refreshed.
        switch (whichTab) {
        case 0:
            if (ActMain.tab1_refresh)
                return true;
            break;
        case 1:
            if (ActMain.tab2_refresh)
                return true;
            break;
        case 2:
            if (ActMain.tab3_refresh)
                return true;
            break;
        case 3:
            if (ActMain.tab4_refresh)
                return true;
            break;
        }
        return false;
    }

    @Override
    public void startAutoRun() {

        // Runs AutoRunLive on its own thread, since it makes a network request.
        Thread t = new Thread(AutoRunLive);
        t.start();
    }

    /**
     * Asks the live content service for one auto_run item for this station. If the first item is
     * audio, it sends its url, thumbnail, names and guid to the Handler as AUTO_LIVE_RUN. Any
     * other type, an empty list or any failure only logs.
     */
    private Runnable AutoRunLive = new Runnable() {

        @Override
        public void run() {
            // check Auto run
            try {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("st_guid",
                        Config.station
                                .getString("st_guid"));
                params.put("mode", "auto_run");
                params.put("page", Integer.toString(1));
                params.put("cpp", Integer.toString(1));
                params.put("device", "android");
                params.put("app_type", Config.getAppTypeName());
                params.put("ver", "1");

                String http = HttpRequest.getString(m_context,
                        "http://www.station-app.example/json/liveContent.php", HttpRequest.Method.GET,
                        params, false, false);

                JSONObject obj = new JSONObject(http);
                JSONArray ja = (JSONArray) obj.get("items");

                JSONObject item = (JSONObject) ja.get(0);
                if (item.getString("ct_type").equals(
                        "audio")) {

                    HashMap<String, String> liveInfo = new HashMap<String, String>();
                    liveInfo.put("url",
                            item.getString("ct_url"));
                    liveInfo.put("thumbnail",
                            item.getString("ch_thumbnail"));
                    liveInfo.put("ct_name",
                            item.getString("ct_name"));
                    liveInfo.put("ch_guid",
                            item.getString("ch_guid"));

                    handlerMessage.sendMessage(Message.obtain(handlerMessage,
                            AUTO_LIVE_RUN, liveInfo));
                }

            } catch (Exception e) {
                Log.d(getPackageName(), "AutoRunLive faild");
            }
        }
    };

    /**
     * Runs on the UI thread from the Handler; resets the shared audio info before loading the new
     * stream into it, then starts live playback.
     */
    private void playAutoLiveRun(HashMap<String, String> info) {
        ServerAudioInfo.getInstance().resetAudioInfo();
        ServerAudioInfo.getInstance().setAudioInfo(info.get("url"),
                info.get("thumbnail"), info.get("ct_name"),
                info.get("ch_guid"), true);
        ActLiveAudioPlayer.playLive(m_context, null);
    }

    /**
     * The specific matrix uses 3 or 6 icons per page and six pager pages per HTTP page (18 or 36).
     * Other screens use 16, 12 or 8 icons by BannerHeight (0, the config banner height, anything
     * else) and three pager pages per HTTP page (48, 36, 24).
     */
    public void setPerPageSlideCount() {
        if (getClass().equals(ActChannelSpecificMatrix.class)) {
             
         try { 
             
             // A null specificType throws here into the empty catch, leaving both sizes as they
             // were.
             switch (specificType) {
             case icon_3x1:
                 PAGE_PER_ICON_COUNT = 3;
                 break;
             case icon_3x2:
                 PAGE_PER_ICON_COUNT = 6;
                 break;
             }
             HTTP_PAGE_PER_COUNT = PAGE_PER_ICON_COUNT
                         * 6;
               
               
         } catch (Exception e) {
         } 
        }
        else
        {
            
            if(this.BannerHeight == 0)          
                PAGE_PER_ICON_COUNT = 16;
            else if(this.BannerHeight == Config.banner_height)
                PAGE_PER_ICON_COUNT = 12;
             else          
                PAGE_PER_ICON_COUNT = 8;
                    
            HTTP_PAGE_PER_COUNT = PAGE_PER_ICON_COUNT*3; 
                                
        }
    }

    // getChannelJson calls these on its worker thread. The pager adapter reads the list, so it
    // changes on the UI thread, in the order asked and before the message that follows.
    private void clearList() {
        handlerMessage.post(new Runnable() {
            public void run() {
                // mapItems is cleared too, so items that come back later are not dropped as
                // duplicates.
                mapItems.clear();
                listItems.clear();
            }
        });
    }

    /**
     * Subclasses supply the key used to spot duplicates in the list.
     */
    abstract protected String getItemGuid(JSONObject item) throws JSONException;

    private void replaceListItem(final JSONArray jsonArray) {
        // The clear is posted first, so on the UI thread it runs before the items below are added.
        clearList();
        handlerMessage.post(new Runnable() {
            public void run() {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // No duplicate check here: a repeated guid puts both items in listItems,
                        // and mapItems keeps the later one. An item whose guid lookup throws is
                        // still listed.
                        listItems.add(jsonArray.getJSONObject(i));
                        mapItems.put(getItemGuid(jsonArray.getJSONObject(i)),
                                jsonArray.getJSONObject(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addListItem(final JSONObject json) {
        handlerMessage.post(new Runnable() {
            public void run() {
                try {
                    // push back
                    if (null == mapItems.get(getItemGuid(json))) {
                        listItems.add(json);
                        mapItems.put(getItemGuid(json), json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        try {
            // The search button goes through onSearchRequested, so its visibility check applies.
            if (btnSearchRight == v) {
                onSearchRequested();
            } else
                super.onClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Search starts only while the search button is shown; otherwise the request is refused.
        if (btnSearchRight.getVisibility() == View.VISIBLE)
            return super.onSearchRequested();
        else
            return false;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Only search intents are handled. The query is URL-encoded as UTF-8 for the keyword, kept
        // raw for the title, and opened as a search list in ActChannelIcon; if encoding fails, the
        // keyword is null.
        if (newIntent.getAction().equals(Intent.ACTION_SEARCH)) {
            String query = newIntent.getStringExtra(SearchManager.QUERY);

            String encodingQuery = null;
            try {
                encodingQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, ActChannelIcon.class);
            intent.putExtra("channelType", "specific_category");
            intent.putExtra("parent_name", navigationBackup.title);
            intent.putExtra("title", query);
            intent.putExtra("tab_name",
                    navigationBackup.strTabName);
            intent.putExtra("keyword", encodingQuery);
            intent.putExtra("START_MODE", "SEARCH_CONTENT_LIST");

            startActivityForResult(intent, 0);
        }
    }

}
