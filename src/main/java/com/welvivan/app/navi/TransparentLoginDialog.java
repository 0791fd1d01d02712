/*
 * Login screen shown as a dialog. The sign-in button starts a background thread that posts the
 * typed id and password, parses the JSON reply, and reports back through the main-thread handler.
 * The thread sends three messages in order: progress on, progress off, then the result. Success
 * sets the activity result and closes without animation; failure shows an alert.
 */
package com.welvivan.app.navi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.URL;
import com.welvivan.app.Util;
import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Login popup. Posts user_id and password to URL.LOGIN_DOMAIN; HttpRequest keeps the reply's
 * cookies. Result code "000" returns Common.RES_LOGIN_SUCCESS, anything else shows an alert.
 */
public class TransparentLoginDialog extends TransparentBaseDialog
{
	/**
	 * These are what codes for the handler. Code 0 is taken by the progress dialog, so these start
	 * at 1.
	 */
	private final int LOGIN_SUCCESS = 1;
	private final int LOGIN_FAIL = 2;

	private EditText editUser;
	private EditText editPass;
	private Button btnSignup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setDialogTitle(R.string.login);

		View view = setContainer(R.layout.signup);
		editUser = (EditText)view.findViewById(R.id.editUser);
		editPass = (EditText)view.findViewById(R.id.editPass);
		btnSignup = (Button)view.findViewById(R.id.btnSignup);
		btnSignup.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(btnSignup == v)
			login(editUser.getText().toString(), editPass.getText().toString());
		else
			super.onClick(v);
	}

	/**
	 * The request runs off the main thread because HttpRequest.getString returns only after the
	 * reply arrives. Views are touched only through the handler.
	 */
	private void login(final String user, final String pass)
	{
		new Thread(new Runnable() {
			public void run() {
				// what 0 with arg1 1 turns the transparent progress dialog on.
				handler.sendMessage(Message.obtain(handler, 0, 1, 0));

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user_id", user);
				params.put("password", pass);

				String result = HttpRequest.getString(TransparentLoginDialog.this, URL.LOGIN_DOMAIN, HttpRequest.Method.POST, params, false, false);

				// Starts as a failure, so a reply that does not parse reports LOGIN_FAIL with an
				// empty message; the handler shows that as the connection-failure alert.
				int what = LOGIN_FAIL;
				String msg = "";
				try {
					JSONObject json = new JSONObject(result);
					if(HttpRequest.getWelvivanAPI2ResultCode(json).equals("000"))
						what = LOGIN_SUCCESS;
					else
						msg = HttpRequest.getWelvivanAPI2ResultMSG(json);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// arg1 0 closes the progress dialog before the result message is handled.
				handler.sendMessage(Message.obtain(handler, 0, 0, 0));
				handler.sendMessage(Message.obtain(handler, what, msg));
			}
		}).start();
	}

	/**
	 * Created while the activity is being constructed, so handleMessage runs on that thread and
	 * may touch views and finish the activity.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:	// transparent progress on/off
				Common.showTransparentDialog(TransparentLoginDialog.this, 1 == msg.arg1);
				break;
			case LOGIN_SUCCESS:
				setResult(Common.RES_LOGIN_SUCCESS);
				finish();
				overridePendingTransition(0,0);
				break;
			case LOGIN_FAIL:
				// the server's message, or "connection failed" when there is none
				if(Util.TrimOrEmpty((String)msg.obj).equals(""))
					Common.alertDialogOkMessage_Show(R.string.fail_connection, TransparentLoginDialog.this);
				else
					Common.alertDialogOkMessage_Show((String)msg.obj, TransparentLoginDialog.this);
				break;
			}
		}
	};
}
