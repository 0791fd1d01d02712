/*
 * Base activity for content detail screens: it reads one content item as JSON from the intent,
 * fills the shared header views, and provides a download flow that subclasses can trigger.
 * downloadAlert asks the user to confirm, then calls showDialog. The framework then calls
 * onCreateDialog, which builds the progress dialog, and onPrepareDialog, which starts an
 * HttpFileDownloader for downloadUrl. The downloader reports back through downloadHandler. When a
 * download completes, insertDownloadInfo runs on a worker thread and stores a copy of the item
 * JSON, with the local file path in place of the remote url, in DownloadDBConnector under ct_guid.
 */
package com.welvivan.app.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.navi.ActTabNavigation;
import com.welvivan.control.WebImage;
import com.welvivan.db.DownloadDBConnector;
import com.welvivan.net.HttpFileDownloader;
import com.welvivan.net.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ActDetailContent extends ActTabNavigation{
	// JSON keys
	public static final String ITEM   		= "item";
	public static final String CH_NAME  	= "ch_name";
	public static final String CH_GUID   	= "ch_guid";
	public static final String CH_THUMBNAIL = "ch_thumbnail";
	
	public static final String CT_NAME  	    = "ct_name";
	public static final String CT_DESC  	    = "ct_desc";
	public static final String CT_NO_TITLE  	= "ct_no_title";
	public static final String CT_GUID  	    = "ct_guid";
	public static final String CT_VIEWS  	    = "ct_views";
	public static final String CT_THUMBNAIL  	= "ct_thumbnail";
	public static final String CT_M_THUMBNAIL  	= "ct_thumbnail_middle";
	public static final String CT_PUBDATE       = "ct_pubDate";
	/**
	 * onCreate only recognises the values "text" and "html" for this key; any other value leaves
	 * descType unset.
	 */
	public static final String DESC_MIME        = "desc_mime";
	
	/**
	 * onPrepareDialog passes this to the downloader, and this class only reads it, so it must hold
	 * a URL before downloadAlert is used.
	 */
	protected String downloadUrl;
	
	protected WebView webDesc;
	protected TextView textDesc;
	
	/**
	 * Built in onCreateDialog and then driven by downloadHandler, so progress messages assume the
	 * dialog already exists.
	 */
	protected ProgressDialog progressDialog;
	protected HttpFileDownloader	fileDownloader;
	
	/**
	 * Parsed from the "item" extra; it stays null if the extra is missing or is not valid JSON,
	 * and then onCreate fills no views.
	 */
	protected JSONObject jsonItem;
	
	protected LinearLayout layout_detail_bar = null;
	protected LinearLayout layout_schedule_list = null;
	protected LinearLayout layout_detail_top_bar = null;
	
	protected String ch_guid = null;
	protected DESC_MIME_TYPE descType;
	
	protected ImageView left_playButton = null;
	protected ImageView left_downloadButton = null;
	
	protected ImageView center_playButton = null;
	
	protected ImageView right_playButton = null;
	protected ImageView right_downloadButton = null;
	
	protected WebImage imgCtThumb = null;
	private TextView textCtName = null;
	private TextView textDate = null;
	private TextView textViewCount = null;
	
	protected ImageView imgLiveOff = null;
	protected ImageView imgPrepare = null;
	
	/**
	 * Captured in onPrepareDialog before the download starts, and later used by the worker thread
	 * as the database key.
	 */
	protected String ct_guid;
	
	protected enum DESC_MIME_TYPE {
		TEXT, HTML
	}
	
	/**
	 * Must be set before a download completes, because switching on a null enum throws; only
	 * CT_VIDEO and CT_AUDIO cause a url to be rewritten.
	 */
	protected Common.CT_TYPE ct_type = null;
	protected boolean isStorageContentsList = false;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the activity (the UI
	 * thread), so messages from the downloader and from the insertDownloadInfo worker can touch
	 * dialogs here.
	 */
	protected final Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HttpFileDownloader.PROGRESS_SETUP:
					progressDialog.setMax(msg.arg1);
					break;
				case HttpFileDownloader.PROGRESS_CHANGE:
					progressDialog.setProgress(msg.arg1);
					break;
				// removeDialog discards the dialog, so the next showDialog goes through
				// onCreateDialog again and builds a fresh progressDialog.
				case HttpFileDownloader.PROGRESS_DISMISSION:
					removeDialog(HttpFileDownloader.PROGRESS_DIALOG);
					break;
				case HttpFileDownloader.FILE_EXIST:
					Common.alertDialogOkMessage_Show(R.string.downloaded, (Activity)m_context, false);
					break;
				case HttpFileDownloader.FILE_DOWNLOAD_COMPLETED:
					// msg.obj carries the local file path of the finished download.
					insertDownloadInfo((String)msg.obj);
					break;
				case HttpFileDownloader.TRANSPARENT_DIALOG:
					// arg1 == 0 : saving download info started, otherwise finished
					if(msg.arg1 == 0){
						Common.showTransparentDialog(m_context, true);
					}else{
						Common.showTransparentDialog(m_context, false);
					}
					break;
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case HttpFileDownloader.PROGRESS_DIALOG:
	        progressDialog = new ProgressDialog(m_context);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setCancelable(true);
	        progressDialog.setMessage("Download...");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Common.alertDialogOkMessage_Show(R.string.cancel_download, (Activity)m_context);
					fileDownloader.stopDownload();
				}
			});
	        
	        return progressDialog;
	    default:
	        return null;
	    }
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case HttpFileDownloader.PROGRESS_DIALOG:
				try{
					ct_guid = jsonItem.getString(CT_GUID);
					
					progressDialog.setProgress(0);
					fileDownloader = new HttpFileDownloader();
					fileDownloader.startDownload(downloadHandler, downloadUrl);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			break;
		}
	}
	
	/**
	 * OK leads to onCreateDialog and onPrepareDialog through showDialog; Cancel does nothing.
	 */
	protected void downloadAlert(){
		new AlertDialog.Builder(m_context).setTitle(R.string.check_download).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialog(HttpFileDownloader.PROGRESS_DIALOG);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 

			}
		}).show();
	}
	
	/**
	 * Edits json in place. It finds the first "data" entry whose type matches the content kind
	 * ("movie" for CT_VIDEO, "audio" for CT_AUDIO) and sets its url. For example, data
	 * [{type:"picture"},{type:"movie",url:remote}] with CT_VIDEO ends with the second entry's url
	 * equal to fileName.
	 */
	private void changeJsonHttpURLToLocalPath(String fileName, JSONObject json){
		switch(ct_type){
			case CT_VIDEO:
				try {
					for(int i=0;i<json.getJSONArray("data").length();i++){
						if(json.getJSONArray("data").getJSONObject(i).getString("type").compareTo("movie") == 0){
							json.getJSONArray("data").getJSONObject(i).put("url", fileName);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CT_AUDIO:
				try {
					for(int i=0;i<json.getJSONArray("data").length();i++){
						if(json.getJSONArray("data").getJSONObject(i).getString("type").compareTo("audio") == 0){
							json.getJSONArray("data").getJSONObject(i).put("url", fileName);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Works on a copy made by re-parsing toString, so jsonItem itself is left unchanged. It
	 * removes url and url_3g from every data entry. If "data" is missing, the copy comes back
	 * unchanged; if re-parsing fails, it returns null.
	 */
	private JSONObject clearJsonUrlValues(JSONObject json){
		JSONObject newJsonObject = null;
		try {
			newJsonObject = new JSONObject(json.toString());
			
			for(int i=0; i < newJsonObject.getJSONArray("data").length(); i++){
				newJsonObject.getJSONArray("data").getJSONObject(i).remove("url");
				newJsonObject.getJSONArray("data").getJSONObject(i).remove("url_3g");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newJsonObject;
	}
	
	private void insertDownloadInfo(final String localFilePath){
		// The database and JSON work run off the UI thread. They are bracketed by
		// TRANSPARENT_DIALOG messages with arg1 0 and then 1, so the handler shows the overlay and
		// then hides it.
		Thread targetThrede = new Thread(new Runnable() {
			public void run() {
				JSONObject newJsonObject = null;
				downloadHandler.sendMessage(Message.obtain(downloadHandler, HttpFileDownloader.TRANSPARENT_DIALOG, 0, 0));
				
				// If a record for this ct_guid already exists, it is reused, so local paths saved
				// by earlier downloads survive and only the matching entry is rewritten. Otherwise
				// the record starts from jsonItem with its remote urls stripped.
				InputStream in = DownloadDBConnector.getContentsInfo(m_context, ct_guid);
				if(in != null){
					String jsonString = HttpRequest.s2s(in);
					try {
						newJsonObject = new JSONObject(jsonString);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					newJsonObject =  clearJsonUrlValues(jsonItem);
				}
				changeJsonHttpURLToLocalPath(localFilePath, newJsonObject);
				InputStream newIn = new ByteArrayInputStream(newJsonObject.toString().getBytes());
	    		DownloadDBConnector.addContentsInfo(m_context, ct_guid, newIn);
	    		downloadHandler.sendMessage(Message.obtain(downloadHandler, HttpFileDownloader.TRANSPARENT_DIALOG, 1, 0));
			}
        });
		
		targetThrede.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A true "PAUSE" flag in the saved state skips all setup; each subclass repeats this check
		// after calling super.
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.getBoolean("PAUSE", false))
			return;
		try{
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.detail_content, layoutContent);
			
			imgCtThumb =(WebImage)findViewById(R.id.imgCtThumb);
			imgLiveOff = (ImageView)findViewById(R.id.imgLiveOff);
			textCtName = (TextView)findViewById(R.id.textCtName);
			textDate = (TextView)findViewById(R.id.textDate);
			textViewCount = (TextView)findViewById(R.id.textViewCount);
			layout_detail_bar = (LinearLayout)findViewById(R.id.layout_detail_bar);
			layout_detail_top_bar = (LinearLayout)findViewById(R.id.layout_detail_top_bar);
			
			imgPrepare = (ImageView)findViewById(R.id.imgPrepare);
			// Hidden by default.
			imgPrepare.setVisibility(View.GONE);
			
			Intent intent = getIntent();
			try {
				jsonItem = new JSONObject(intent.getStringExtra(ITEM));
				isStorageContentsList = intent.getBooleanExtra("STORAGE_CONTENT_LIST", false);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Each getString throws on a missing key, which is caught by the outer catch and stops
			// the remaining setup. For example, a missing ct_views leaves the view count blank and
			// descType unset.
			if(jsonItem != null){
				// Content picture image loading from an url thread..
				imgCtThumb.load(Util.S2Linux(jsonItem.getString(CT_M_THUMBNAIL)), true);
				
				// Content Name
				textCtName.setText(Util.S2Linux(jsonItem.getString(CT_NAME)));
				
				// pubDate
				textDate.setText(Util.S2Linux(jsonItem.getString(CT_PUBDATE)));
				
				textViewCount.setText("Views : "+Util.S2Linux(jsonItem.getString(CT_VIEWS)));
				
				ch_guid = Util.S2Linux(jsonItem.getString(CT_GUID));
				// A text description uses the channel name as the title; an HTML description uses
				// the content name.
				if(jsonItem.getString(DESC_MIME).compareTo("text") == 0){
					setTitle(Util.S2Linux(jsonItem.getString(CH_NAME)));
					descType = DESC_MIME_TYPE.TEXT;
				}
				else if(jsonItem.getString(DESC_MIME).compareTo("html") == 0){
					setTitle(Util.S2Linux(jsonItem.getString(CT_NAME)));
					descType = DESC_MIME_TYPE.HTML;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
