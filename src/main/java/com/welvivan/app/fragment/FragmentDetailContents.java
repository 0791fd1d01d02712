/*
 * Shows a content item's detail panel (channel thumbnail, name, date, counts, description) with
 * like and comment buttons, through an inner support Fragment that getFragment hands out. Button
 * taps and login results go to the DetailBtnClickListener given at construction. Its setProperty
 * is also called after a successful like or unlike request, so the host can reload and push fresh
 * data back through setContentsDesign. setContentsDesign reads the view holder built in
 * onCreateView, so it must only run after the view exists; the optional
 * CallBackOnCreateViewListener signals that moment. Like requests run on background threads and
 * switch a progress bar through view posts.
 */
package com.welvivan.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.app.navi.TransparentLoginDialog;
import com.welvivan.control.WebImage;
import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class FragmentDetailContents extends FragmentView {
	
	/**
	 * Created once with the outer object, and getFragment always returns this same instance.
	 */
	private DetailContents fragmentDetailContents = new DetailContents();
	private DetailBtnClickListener btnClickListener;
	private CallBackOnCreateViewListener onCreateViewListener;
	/**
	 * AUDIO makes the panel wrap its height, use the contentDetail background and hide the
	 * description; any other value, null included, keeps the inflated layout.
	 */
	private DETAIL_CONTENT_TYPE mContentType;
	
	public interface DetailBtnClickListener {
		public void btnLikeClick();
		public void btnCommentClick();
		public void setProperty();
	}

	public interface CallBackOnCreateViewListener {
		public void onCreateViewCalled();
	}
	
	public enum DETAIL_CONTENT_TYPE {
		VIDEO,
		AUDIO
	}
        
	/**
	 * The click listener is called without null checks in click handlers and request threads, so
	 * it must be non-null; the view-created callback may be null.
	 */
	public FragmentDetailContents(DetailBtnClickListener listner, CallBackOnCreateViewListener callBackOnCreateViewListener, DETAIL_CONTENT_TYPE type) {
		btnClickListener = listner;
		onCreateViewListener = callBackOnCreateViewListener;
		mContentType = type;
	}
	
	
	@Override
	public Fragment getFragment() {
		return fragmentDetailContents;
	}

	public class DetailContents extends Fragment {
		private String mCtGuid;
		/**
		 * Like state as text; only "true" or "false" after trimming starts a request, so any other
		 * value makes a tap only notify the listener.
		 */
		private String mLikeIt = "false";
		private ViewHolder holder;

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_detail_contents, null);
			holder = new ViewHolder();
			holder.layoutDetailContents = (LinearLayout) view.findViewById(R.id.layoutDetailContents);
			holder.imgChThumb = (WebImage) view.findViewById(R.id.imgChThumb);
			holder.textCtName = (TextView) view.findViewById(R.id.textCtName);
			holder.textDate = (TextView) view.findViewById(R.id.textDate);
			holder.textViewCount = (TextView) view.findViewById(R.id.textViewCount);
			holder.textLikeCount = (TextView) view.findViewById(R.id.textLikeCount);
			holder.textCommentCount = (TextView) view.findViewById(R.id.textCommentCount);
			holder.textChatCount = (TextView) view.findViewById(R.id.textChatCount);
			holder.btnLike = (Button) view.findViewById(R.id.btnLike);
			holder.btnComment = (Button) view.findViewById(R.id.btnComment);
			holder.detailProgress = (ProgressBar) view.findViewById(R.id.detailProgress);
			
			holder.scrollTextDesc = (ScrollView) view.findViewById(R.id.scrollTextDesc);
			holder.textDesc = (TextView) view.findViewById(R.id.textDesc);
			
			if(mContentType == DETAIL_CONTENT_TYPE.AUDIO) {
				holder.layoutDetailContents.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				holder.layoutDetailContents.setBackgroundColor(getResources().getColor(R.color.contentDetail));
				holder.scrollTextDesc.setVisibility(View.GONE);
			}
			
			holder.btnLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A logged-in tap notifies the host first and then sends the request that
					// flips the current state; a visible progress bar means a request is running,
					// so the tap is ignored rather than sent twice. Logged-out users get the login
					// dialog, whose result comes back in onActivityResult.
					if (Util.isLogin(getActivity())) {
						btnClickListener.btnLikeClick();
						if(Util.TrimOrEmpty(mLikeIt).equals("true")) { // 좋아요 상태에서 누른경우 : 좋아요 해제
							if(holder.detailProgress.getVisibility() != View.VISIBLE) {
								contentsUnlike();
							}
						} else if(Util.TrimOrEmpty(mLikeIt).equals("false")) { // 안좋아요 상태에서 누른경우 : 좋아요 등록
							if(holder.detailProgress.getVisibility() != View.VISIBLE) {
								contentsLike();
							}
						}
					} else {
						Intent intent = new Intent(getActivity(), TransparentLoginDialog.class);
						startActivityForResult(intent, Common.REQ_LOGIN_LIKE);
					}
				}
			});
			
			holder.btnComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnClickListener.btnCommentClick();
				}
			});
			
			// holder is already assigned at this point, so the host may call setContentsDesign
			// from this callback.
			if(onCreateViewListener != null) {
				onCreateViewListener.onCreateViewCalled();
			}
			
			return view;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a successful login started by the like button is handled, by asking the host to
			// refresh through setProperty; every other result goes to the default handling.
			switch(requestCode) {
			case Common.REQ_LOGIN_LIKE :
				switch(resultCode) {
				case Common.RES_LOGIN_SUCCESS :
					btnClickListener.setProperty();
					break;
				default :
					super.onActivityResult(requestCode, resultCode, data);
					break;
				}
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
		
		private class ViewHolder {
			LinearLayout layoutDetailContents;
			WebImage imgChThumb;
			TextView textCtName;
			TextView textDate;
			TextView textViewCount;
			TextView textLikeCount;
			TextView textCommentCount;
			TextView textChatCount;
			Button btnLike;
			Button btnComment;
			ProgressBar detailProgress;
			ScrollView scrollTextDesc;
			TextView textDesc;
		}
		
		/**
		 * Posts the change to the progress bar's own queue, so request threads can call it;
		 * INVISIBLE keeps the bar's layout space.
		 */
		private void showProgress(boolean isShow) {
			if(isShow) {
				holder.detailProgress.post(new Runnable() {
					@Override
					public void run() {
						holder.detailProgress.setVisibility(View.VISIBLE);
					}
				});
			}else {
				holder.detailProgress.post(new Runnable() {
					@Override
					public void run() {
						holder.detailProgress.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		
		/**
		 * On a new thread, shows progress and POSTs ver 1 and the current content id with the
		 * login-domain cookies. On result code "000" it calls setProperty on this background
		 * thread; any other code logs the server message. Network or JSON exceptions are printed
		 * and swallowed, and progress is hidden in every case. mLikeIt is not changed here, only
		 * by setContentsDesign.
		 */
		private void contentsLike() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
					
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("ver", "1");
						params.put("ct_idx", mCtGuid);
						
						Cookie[] cookie = Util.parseCookieString(Util.getCookie(getActivity(), URL.LOGIN_DOMAIN), ".sample-app.example");
						String result = HttpRequest.getString(getActivity(), "https://api.sample-app.example/like_add.php", HttpRequest.Method.POST, params, false, false, cookie);
						JSONObject jsonMessage = new JSONObject(result);
						if (HttpRequest.getWelvivanAPI2ResultCode(jsonMessage).equals("000")) {	// Success
							btnClickListener.setProperty();
						} else {
							Log.w(getClass().getName(), HttpRequest.getWelvivanAPI2ResultMSG(jsonMessage));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					showProgress(false);
				}
			}).start();
		}
		
		/**
		 * Same as contentsLike but against the delete endpoint, with the same parameters, cookies,
		 * success check and progress handling.
		 */
		private void contentsUnlike() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
					
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("ver", "1");
						params.put("ct_idx", mCtGuid);
						
						Cookie[] cookie = Util.parseCookieString(Util.getCookie(getActivity(), URL.LOGIN_DOMAIN), ".sample-app.example");
						String result = HttpRequest.getString(getActivity(), "https://api.sample-app.example/like_delete.php", HttpRequest.Method.POST, params, false, false, cookie);
						JSONObject jsonMessage = new JSONObject(result);
						if (HttpRequest.getWelvivanAPI2ResultCode(jsonMessage).equals("000")) {	// Success
							btnClickListener.setProperty();
						}else {
							Log.w(getClass().getName(), HttpRequest.getWelvivanAPI2ResultMSG(jsonMessage));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					showProgress(false);
				}
			}).start();
		}
		
		/**
		 * Applies only non-blank fields, so a partial info keeps earlier text on screen, and
		 * mCtGuid and mLikeIt keep their previous values. Needs holder, so only call it after
		 * onCreateView.
		 */
		public void setContentsDesign(DetailContentsInfo info) {
			if(!Util.TrimOrEmpty(info.mCtGuid).equals("")) {
				mCtGuid = info.mCtGuid;
			}
			if(!Util.TrimOrEmpty(info.mIsLike).equals("")) {
				mLikeIt = info.mIsLike;
			}
			if(!Util.TrimOrEmpty(info.mChThumb).equals("")) {
				holder.imgChThumb.load(info.mChThumb, true);
			}
			if(!Util.TrimOrEmpty(info.mCtName).equals("")) {
				holder.textCtName.setText(Util.TrimOrEmpty(info.mCtName));
			}
			if(!Util.TrimOrEmpty(info.mDate).equals("")) {
				holder.textDate.setText(Util.TrimOrEmpty(info.mDate));
			}
			if(!Util.TrimOrEmpty(info.mViewCount).equals("")) {
				holder.textViewCount.setText(Util.TrimOrEmpty(info.mViewCount));
			}
			if(!Util.TrimOrEmpty(info.mLikeCount).equals("")) {
				holder.textLikeCount.setText(Util.TrimOrEmpty(info.mLikeCount));
			}
			// The drawable is chosen again on every call from the possibly kept flag; for example,
			// a blank mIsLike after "true" keeps the liked background.
			if(Util.TrimOrEmpty(mLikeIt).equals("true")) {
				holder.btnLike.setBackgroundResource(R.drawable.btn_like_status);
			}else {
				holder.btnLike.setBackgroundResource(R.drawable.btn_like);
			}
			if(!Util.TrimOrEmpty(info.mCommentCount).equals("")) {
				holder.textCommentCount.setText(Util.TrimOrEmpty(info.mCommentCount));
			}
			if(!Util.TrimOrEmpty(info.mChatCount).equals("")) {
				try {
					// Shown only if it parses as an int: "12" is shown, but "12k", "99999999999"
					// (overflow) or " 12" (the raw value is parsed untrimmed) only log a warning
					// and keep the old text.
					Integer.parseInt(info.mChatCount);
					holder.textChatCount.setText(Util.TrimOrEmpty(info.mChatCount));
				}catch(NumberFormatException e) {
					Log.w(getClass().getName(), "chat count is not number");
				}
				
			}
			// Never set for AUDIO, whose description scroll view is hidden.
			if(!Util.TrimOrEmpty(info.mDesc).equals("") && mContentType != DETAIL_CONTENT_TYPE.AUDIO) {
				holder.textDesc.setText(Util.TrimOrEmpty(info.mDesc));
			}
			// The panel becomes visible only once data has been bound.
			holder.layoutDetailContents.setVisibility(View.VISIBLE);
		}
	}
}
