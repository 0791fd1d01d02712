/*
 * Wraps a WebView chat screen as a fragment. FragmentChat stores the channel id and hands out an
 * inner DetailChat, which builds the view and loads the chat page for that id, either as the
 * logged-in user or as a guest. JavaScript alerts become native dialogs. Load errors and a special
 * error-scheme URL show a message and close the screen. Tapping the input box opens a compose
 * dialog when logged in, or a login screen otherwise; a successful login reloads the page as that
 * user. Every close path removes the fragment, then notifies closeFragmentListener if it is set.
 */
package com.welvivan.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.navi.TransparentLoginDialog;

import java.net.URLDecoder;

public class FragmentChat extends FragmentView {
	/**
	 * Base of the chat page; onCreateView and onActivityResult append the channel id and then
	 * either the user id or "guest" as path segments.
	 */
	private final String CHAT_URL = "http://chat2.vendor.example/chat/";

	private String mChGuid;
	private DetailChat fragmentDetailChat;

	/**
	 * The inner fragment is created up front; as an inner class it reads mChGuid from this
	 * instance, so one FragmentChat serves one channel.
	 */
	public FragmentChat(String chGuid) {
		fragmentDetailChat = new DetailChat();
		mChGuid = chGuid;
	}

	@Override
	public Fragment getFragment() {
		return fragmentDetailChat;
	}

	public class DetailChat extends Fragment {
		private ImageButton imgClose;
		private ProgressBar chatProgress;
		private EditText editText;
		private WebView web;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_chat, null);

			web = (WebView) view.findViewById(R.id.webView);
			editText = (EditText) view.findViewById(R.id.editText);
			imgClose = (ImageButton) view.findViewById(R.id.imgClose);
			chatProgress = (ProgressBar) view.findViewById(R.id.chatProgress);

			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setLoadsImagesAutomatically(true);
			web.getSettings().setDomStorageEnabled(true);
			web.setVerticalScrollbarOverlay(true);
			// Confirming the JsResult at once and returning true lets the page's script continue,
			// and WebView does not show its own alert.
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					Common.alertDialogOkMessage_Show(message, getActivity());
					result.confirm();
					return true;
				}

			});

			web.setWebViewClient(new WebViewClient() {
				// A load error hides the spinner, shows the error description and closes the
				// screen the same way the close button does.
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					chatProgress.setVisibility(ProgressBar.INVISIBLE);
					Common.alertDialogOkMessage_Show(description, getActivity(), false);
					getFragmentManager().beginTransaction().remove(DetailChat.this).commit();

					if (closeFragmentListener != null) {
						closeFragmentListener.onCloseFragment();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Spinner visibility doubles as a busy flag: the input box ignores taps while
					// it is visible.
					try {
						chatProgress.setVisibility(ProgressBar.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					try {
						chatProgress.setVisibility(ProgressBar.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops WebView from loading the URL itself, so an error-scheme
					// URL is never loaded.
					boolean result = true;
					final String DEFAULT_URL_ERROR = "vp://app.vendor.example/error";

					// Example: with query code=1&msg=Hi%21, the text after '?' splits into code=1
					// and msg=Hi%21. Only the second pair is read; its key is msg, so a dialog
					// titled "Hi!" appears and OK closes the screen. A single-pair query throws an
					// index exception that the catch swallows, so nothing is shown.
					if (url.startsWith(DEFAULT_URL_ERROR)) {
						try {
							String[] paramter = url.split("\\?");
							if (paramter.length > 1) {
								paramter = paramter[1].split("&")[1].split("=");
								if (paramter[0].equals("msg")) {
									new AlertDialog.Builder(getActivity()).setTitle(URLDecoder.decode(paramter[1])).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getFragmentManager().beginTransaction().remove(DetailChat.this).commit();

											if (closeFragmentListener != null) {
												closeFragmentListener.onCloseFragment();
											}
										}
									}).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any other URL is loaded in this same WebView instead of being handed to
						// another app.
						view.loadUrl(url);
						result = false;
					}

					return result;
				}
			});

			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_UP is consumed, so the EditText never handles the release and a
					// tap opens a dialog instead of typing in place; other actions return false
					// and reach the EditText normally.
					boolean result = true;

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						if (chatProgress.getVisibility() == ProgressBar.INVISIBLE) {
							// The release counts only if it lands strictly inside the view, so
							// dragging off the box and letting go does nothing.
							if (event.getX() < v.getWidth() && event.getY() < v.getHeight() && event.getX() > 0 && event.getY() > 0) {
								if (Util.isLogin(getActivity())) {
									showDialog();
								} else {
									Intent intent = new Intent(getActivity(), TransparentLoginDialog.class);
									// The login result returns through onActivityResult, which
									// reloads the chat as the new user.
									startActivityForResult(intent, Common.REQ_LOGIN);
								}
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

			imgClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The page's removeguest function runs before the fragment is removed, while
					// the WebView is still attached.
					web.loadUrl("javascript:removeguest();");

					getFragmentManager().beginTransaction().remove(DetailChat.this).commit();

					if (closeFragmentListener != null) {
						closeFragmentListener.onCloseFragment();
					}
				}
			});

			// The page URL is chosen at view creation: logged-in users get their cookie user id as
			// the last segment, and others get guest.
			if (Util.isLogin(getActivity())) {
				String userId = Util.getCookieUserID(getActivity());

				web.loadUrl(CHAT_URL + mChGuid + "/" + userId);
			} else {
				web.loadUrl(CHAT_URL + mChGuid + "/guest");
			}

			return view;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a login-success result for REQ_LOGIN reloads the chat with the user id that is
			// now available; every path, that one included, still passes the result to super.
			switch (resultCode) {
			case Common.RES_LOGIN_SUCCESS:
				switch (requestCode) {
				case Common.REQ_LOGIN:
					String userId = Util.getCookieUserID(getActivity());

					web.loadUrl(CHAT_URL + mChGuid + "/" + userId);

					super.onActivityResult(requestCode, resultCode, data);
					return;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

		private void showDialog() {
			// A new dialog is made per tap; the entered text arrives in onFinishEditDialog and
			// goes into the page as a mobilechat call.
			FragmentDialog editNameDialog = FragmentDialog.newInstance(0, true);

			editNameDialog.setEditCommentOkListener(new FragmentDialog.EditCommentOkListener() {

				@Override
				public void onFinishEditDialog(String message) {
					// escape the text for use inside a JavaScript string literal
					String escaped = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					// Example: it's becomes it\'s, so the quote does not end the literal; a null
					// message concatenates as the word null.
					web.loadUrl("javascript:mobilechat('" + escaped + "');");
				}
			});

			editNameDialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}
}
