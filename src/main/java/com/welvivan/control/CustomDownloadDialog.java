/*
 * Shows a full-window, translucent, untitled dialog that reports a batch download: a message, the
 * number of the file being fetched, the total file count, a percent label and a progress bar. The
 * views exist only after onCreate inflates the layout, so each setter checks its view for null and
 * drops any value sent before the dialog is created.
 */
package com.welvivan.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvivan.app.R;

//다중 다운로드 다이얼로그
public class CustomDownloadDialog  extends Dialog {
		
	/**
	 * Set by the two-argument constructor and shown once in onCreate; setMessage writes straight
	 * to the view and does not update this field.
	 */
	private String mMessage;
	private TextView txtMsg;
	private TextView txtDownloadingCount;
	private TextView txtDownloadTotalCount;
	private TextView txtDownloadPercent;
	
	private ProgressBar downloadProgress;
	
	public CustomDownloadDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public CustomDownloadDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view lookup below depends on this layout; the counters start at one of one, the
		// percent label at zero and the bar empty.
		setContentView(R.layout.dialog_multi_download);
		
		txtMsg = (TextView)findViewById(R.id.txtMsg);
		txtMsg.setText(mMessage);
		
		txtDownloadingCount = (TextView)findViewById(R.id.txtDownloadingCount);
		txtDownloadingCount.setText("1");
		
		txtDownloadTotalCount = (TextView)findViewById(R.id.txtDownloadTotalCount);
		txtDownloadTotalCount.setText("1");
		
		txtDownloadPercent = (TextView)findViewById(R.id.txtDownloadPercent);
		txtDownloadPercent.setText("0");
		
		downloadProgress = (ProgressBar)findViewById(R.id.downloadProgress);
		downloadProgress.setProgress(0);
		
	}
	
	public void setMessage(String msg) {
		if(txtMsg != null) {
			txtMsg.setText(msg);
		}
	}
	
	public void setDownloadingCount(String downloadCount) {
		if(txtDownloadingCount != null) {
			txtDownloadingCount.setText(downloadCount);
		}
	}
	
	public void setDownloadTotalCount(String downloadTotalCount) {
		if(txtDownloadTotalCount != null) {
			txtDownloadTotalCount.setText(downloadTotalCount);
		}
	}

	public void setDownloadPercent(String percent) {
		if(txtDownloadPercent != null) {
			txtDownloadPercent.setText(percent);
		}
	}
	
	/**
	 * Sets the bar's maximum, so setDownloadProgress values must use the same unit, e.g. max 2000
	 * with progress 500 draws a quarter-full bar.
	 */
	public void setFileSize(int total) {
		if(downloadProgress != null) {
			downloadProgress.setMax(total);
		}
	}
	
	public void setDownloadProgress(int current) {
		if(downloadProgress != null) {
			downloadProgress.setProgress(current);
		}
	}
	
	public int getFileSize() {
		if(downloadProgress != null) {
			return downloadProgress.getMax();
		}
		return 0;
	}
	
}
