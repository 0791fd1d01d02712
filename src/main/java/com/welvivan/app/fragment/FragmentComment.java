/*
 * Shows a paged comment list for one content id and lets a logged-in user add comments.
 * FragmentComment keeps the id and hands out an inner DetailComment, whose onCreate starts the
 * first page fetch on a background thread. Background threads never touch views; they send
 * messages to the handler, which toggles the spinner, shows the empty state, refreshes the adapter
 * and advances PAGE. A More footer fetches the next page until total_page is reached. A successful
 * post clears the list and reloads from page 1, and tapping the input box opens a compose dialog,
 * or first a login screen when not logged in.
 */
package com.welvivan.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.app.navi.TransparentLoginDialog;
import com.welvivan.net.HttpRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentComment extends FragmentView {
	private String mCt_guid;
	private DetailComment fragmentDetailComment;

	public FragmentComment(String ct_guid) {
		this.mCt_guid = ct_guid;

		fragmentDetailComment = new DetailComment();
	}

	@Override
	public Fragment getFragment() {
		return fragmentDetailComment;
	}

	public class DetailComment extends Fragment {
		/**
		 * These are handler message codes; code 0 is the spinner toggle (arg1 of 1 means visible,
		 * anything else hidden), so these start at 3 to stay distinct.
		 */
		private final int LIST_EMPTY = 3;
		private final int LIST_CHANGE = 4;
		private final int LIST_RESET = 5;

		/**
		 * Comments requested per page.
		 */
		private final int COUNT = 30;

		private CommentListAdapter listAdapter;

		private ViewHolder holder;

		private View mHeader;
		private View mFooter;

		/**
		 * Raw strings from the last successful list response; they are parsed or shown only when
		 * not blank.
		 */
		private String mTotalItem;
		private String mTotalPage;

		/**
		 * Next page number to request: starts at 1, goes up by one with each LIST_CHANGE and is
		 * reset to 1 by LIST_RESET.
		 */
		private int PAGE = 1;

		/**
		 * This list is shared with the adapter; it changes only on the handler thread, and the
		 * adapter is notified each time.
		 */
		private ArrayList<JSONObject> mJsonDataList;

		/**
		 * Created with no Looper argument, so it runs messages on the thread that constructs
		 * DetailComment; every view and list change goes through it.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// An exception in any case is printed and the message dropped, so the rest of that
				// case, such as PAGE++, does not run.
				try {
					switch (msg.what) {
					case 0:
						if (1 == msg.arg1) {
							holder.commentProgress.setVisibility(View.VISIBLE);
						} else {
							holder.commentProgress.setVisibility(View.INVISIBLE);
						}
						break;
					case LIST_EMPTY:
						setEmptyView();
						break;
					case LIST_CHANGE:
						// The header text and the choice between the empty view and the list come
						// only from the first page; later pages just grow the list.
						if (PAGE == 1) {
							if (Util.TrimOrEmpty(mTotalItem).equals("") || mJsonDataList.isEmpty()) {
								setEmptyView();
							} else {
								((TextView) mHeader).setText("Comments (" + mTotalItem + ")");

								holder.txtEmpty.setVisibility(View.GONE);
								holder.listComment.setVisibility(View.VISIBLE);
							}
						}

						listAdapter.notifyDataSetChanged();

						// Example: with total_page "3", loading page 1 moves PAGE to 2, page 2
						// moves it to 3, and page 3 meets 3 <= 3, which removes More before PAGE
						// becomes 4.
						if (!Util.TrimOrEmpty(mTotalPage).equals("") && Integer.parseInt(mTotalPage) <= PAGE) {
							holder.listComment.removeFooterView(mFooter);
						}

						PAGE++;
						break;
					case LIST_RESET:
						// Sent after a successful post: clears the list and the page counter, then
						// fetches page 1 again.
						PAGE = 1;
						mJsonDataList.clear();
						listAdapter.notifyDataSetChanged();
						getCommentThread();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mJsonDataList = new ArrayList<>();

			// The first page is fetched once per fragment instance, not per view, so recreating
			// the view keeps the loaded list.
			getCommentThread();

			Log.d("test", "onCreate");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d("test", "onCreateView");

			View view = inflater.inflate(R.layout.fragment_comment, null);

			holder = new ViewHolder();
			holder.listComment = (ListView) view.findViewById(R.id.listComment);
			holder.txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
			holder.editText = (EditText) view.findViewById(R.id.editText);
			holder.btnClose = (ImageButton) view.findViewById(R.id.imgClose);
			holder.commentProgress = (ProgressBar) view.findViewById(R.id.commentProgress);

			holder.btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction().remove(DetailComment.this).commit();

					if (closeFragmentListener != null) {
						closeFragmentListener.onCloseFragment();
					}
				}
			});

			/**
			 * More 버튼
			 */
			mFooter = new Button(getActivity());
			((TextView) mFooter).setText("More");
			((TextView) mFooter).setGravity(Gravity.CENTER);
			// The More footer requests whatever page PAGE holds at the time.
			mFooter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getCommentThread();
				}
			});
			mFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			/**
			 * 코멘트 total comment 수
			 */
			mHeader = new TextView(getActivity());
			((TextView) mHeader).setGravity(Gravity.CENTER_VERTICAL);
			((TextView) mHeader).setTypeface(null, Typeface.BOLD);
			((TextView) mHeader).setTextColor(Color.WHITE);
			((TextView) mHeader).setTextSize(Util.sp2px(getActivity(), 12));
			((TextView) mHeader).setPadding(Util.dip2px(getActivity(), 8), Util.dip2px(getActivity(), 15), Util.dip2px(getActivity(), 8), Util.dip2px(getActivity(), 15));

			// As in the chat input, only a release inside the box is consumed, and only while the
			// spinner is hidden, so no request is already running when the dialog opens.
			holder.editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (holder.commentProgress.getVisibility() == ProgressBar.INVISIBLE) {
							if (event.getX() < v.getWidth() && event.getY() < v.getHeight() && event.getX() > 0 && event.getY() > 0) {
								if (Util.isLogin(getActivity())) {
									showCommentDialog();
								} else {
									Intent intent = new Intent(getActivity(), TransparentLoginDialog.class);
									// After login, onActivityResult opens the compose dialog
									// directly.
									startActivityForResult(intent, Common.REQ_LOGIN);
								}
							}
						}
						break;
					default:
						result = false;
					}

					return result;
				}
			});

			listAdapter = new CommentListAdapter(getActivity(), R.layout.list_comment_item, mJsonDataList, handler);
			// The header and footer are added before setAdapter is called, which older Android
			// ListView versions require.
			holder.listComment.addHeaderView(mHeader);
			holder.listComment.addFooterView(mFooter);

			holder.listComment.setAdapter(listAdapter);
			// Position 0 is the header, so this selects the first comment row.
			holder.listComment.setSelection(holder.listComment.getHeaderViewsCount());
			holder.listComment.setScrollbarFadingEnabled(true);
			holder.listComment.setCacheColorHint(Color.TRANSPARENT);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d("test", "onResume");
		}

		@Override
		public void onPause() {
			super.onPause();
			Log.d("test", "onPause");
		}

		@Override
		public void onStop() {
			super.onStop();
			Log.d("test", "onStop");
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			Log.d("test", "onDestroyView");
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.d("test", "onDestroy");
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a login-success result for REQ_LOGIN opens the compose dialog; every path still
			// passes the result to super.
			switch (resultCode) {
			case Common.RES_LOGIN_SUCCESS:
				switch (requestCode) {
				case Common.REQ_LOGIN:
					showCommentDialog();

					super.onActivityResult(requestCode, resultCode, data);
					return;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

		private void showCommentDialog() {
			FragmentDialog editNameDialog = FragmentDialog.newInstance(0, false);

			editNameDialog.setEditCommentOkListener(new FragmentDialog.EditCommentOkListener() {
				@Override
				public void onFinishEditDialog(String comment) {
					postComment(comment);
				}
			});

			editNameDialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}

		private void postComment(final String comment) {
			// Runs on a background thread: spinner on, POST with the URL-encoded text and the
			// login-domain cookies, then spinner off whatever the outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendMessage(Message.obtain(handler, 0, 1, 0));

					HashMap<String, String> params = new HashMap<String, String>();

					params.put("ver", "1");
					params.put("ct_idx", mCt_guid);
					params.put("comment", URLEncoder.encode(comment));

					Cookie[] cookies = Util.parseCookieString(Util.getCookie(getActivity(), URL.LOGIN_DOMAIN), ".vendor.example");

					String resultString = HttpRequest.getString(getActivity(), "https://api.vendor.example/cmt_add.php", HttpRequest.Method.POST, params, false, false, cookies);

					try {
						JSONObject json = new JSONObject(resultString);
						String resultCode = HttpRequest.getWelvivanAPI2ResultCode(json);

						// Code "000" reloads the list from page 1 so the new comment appears;
						// "305" sends the user to the login screen; any other code logs the server
						// message and shows a toast on the handler thread.
						if (resultCode.equals("000")) {
							handler.sendMessage(Message.obtain(handler, LIST_RESET));
						} else if (resultCode.equals("305")) {
							Intent intent = new Intent(getActivity(), TransparentLoginDialog.class);
							startActivityForResult(intent, Common.REQ_LOGIN);
						} else {
							Log.e(this.getClass().getName(), HttpRequest.getWelvivanAPI2ResultMSG(json));
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), R.string.fail_connection, Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					handler.sendMessage(Message.obtain(handler, 0, 0, 0));
				}
			}).start();
		}

		/**
		 * Called on the fetch thread; rows are copied into a local list and appended on the
		 * handler thread. This post is queued before getCommentThread sends LIST_CHANGE, so the
		 * rows are already in mJsonDataList when LIST_CHANGE checks isEmpty.
		 */
		private void addCommentData(JSONObject json) {
			try {
				JSONArray jsonComment = json.getJSONArray("comment");

				if (jsonComment.length() > 0) {
					final ArrayList<JSONObject> page = new ArrayList<JSONObject>();
					for (int inx = 0; inx < jsonComment.length(); inx++) {
						page.add(jsonComment.getJSONObject(inx));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							mJsonDataList.addAll(page);
							listAdapter.notifyDataSetChanged();
						}
					});
				} else {
					// An empty or missing comment array shows the empty view; getCommentThread
					// still sends LIST_CHANGE afterwards.
					handler.sendMessage(Message.obtain(handler, LIST_EMPTY));
				}
			} catch (Exception e) {
				handler.sendMessage(Message.obtain(handler, LIST_EMPTY));
			}
		}

		/**
		 * Fetches the current page of comments.
		 *
		 * @return the raw response
		 */
		private String getComment() {
			// Sends ver, ct_idx, COUNT and the current PAGE as a GET with no cookies; PAGE is read
			// here, so each fetch asks for whatever page is next at that moment.
			HashMap<String, String> param = new HashMap<String, String>();

			param.put("ver", "1");
			param.put("ct_idx", mCt_guid);
			param.put("count", Integer.toString(COUNT));
			param.put("page", Integer.toString(PAGE));

			return HttpRequest.getString(this.getActivity(), "http://api.vendor.example/cmt_list.php", HttpRequest.Method.GET, param, false, false);
		}

		/**
		 * get Comment Thread
		 */
		private void getCommentThread() {
			// On a non-"000" code the fetch shows the empty view, hides the spinner and stops.
			// Otherwise it appends the rows, stores the totals, then sends LIST_CHANGE and hides
			// the spinner. A parse failure only hides the spinner, so PAGE does not advance.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendMessage(Message.obtain(handler, 0, 1, 0));

					String result = getComment();
					JSONObject json;

					try {
						json = new JSONObject(result);

						if (!HttpRequest.getWelvivanAPI2ResultCode(json).equals("000")) {
							Log.e(this.getClass().getName(), HttpRequest.getWelvivanAPI2ResultMSG(json));

							handler.sendMessage(Message.obtain(handler, LIST_EMPTY));
							handler.sendMessage(Message.obtain(handler, 0, 0, 0));

							return;
						}

						addCommentData(json);

						// Read after addCommentData; a missing total_item or total_page throws and
						// skips LIST_CHANGE, though the rows were already queued for adding.
						mTotalItem = json.getString("total_item");
						mTotalPage = json.getString("total_page");
					} catch (Exception e) {
						e.printStackTrace();

						handler.sendMessage(Message.obtain(handler, 0, 0, 0));

						return;
					}

					handler.sendMessage(Message.obtain(handler, LIST_CHANGE));
					handler.sendMessage(Message.obtain(handler, 0, 0, 0));
				}
			}).start();
		}

		/**
		 * Hides the whole list, including its header and More footer, and shows the empty text.
		 */
		private void setEmptyView() {
			holder.listComment.setVisibility(View.GONE);
			holder.txtEmpty.setVisibility(View.VISIBLE);
		}

		/**
		 * Views looked up once in onCreateView and reused by the listeners and the handler.
		 */
		private class ViewHolder {
			ListView listComment;
			TextView txtEmpty;
			EditText editText;
			ImageButton btnClose;
			ProgressBar commentProgress;
		}
	}
}
