/*
 * Lets the user write a message to a recipient or channel, optionally with a picture or video
 * attachment, and sends it to an upload server. The intent extras set the recipient, the header
 * and the send type in onCreate. The send button checks the input and starts UploadTask, which
 * first asks the upload service for a server address. Text is then posted directly, while
 * attachments go through an HttpFileUploader that is started when progress dialog 0 is shown.
 * Every outcome comes back to uploadHandler on the UI thread; a successful response ends the
 * activity with RES_ADD_CONTENTS.
 */
package com.welvivan.app.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.control.WebImage;
import com.welvivan.net.HttpFileUploader;
import com.welvivan.net.HttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ActMessage extends Activity {

    /**
     * Keys of the intent extras read in onCreate. NAME and THUMB fill the header, ID becomes
     * send_id, INDEX picks the send type (1 video, 2 picture, 3 text, 4 existing picture), and
     * FILENAME and FILEPATH name the attachment.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String THUMB = "thumb";
    public static final String INDEX = "index";
    public static final String FILENAME = "FILENAME";
    public static final String FILEPATH = "FILEPATH";

    /**
     * Boolean extra. When true the message goes to a channel (ch_type G with ch_idx), otherwise to
     * one recipient (ch_type L with sendto).
     */
    public static final String CHANNELPOST = "ChannelPost";

    private Context m_context;
    private Button lButton = null;
    private Button rButton = null;

    private WebImage image = null;
    private TextView ToName = null;

    private EditText FMessageEdit = null;
    private EditText EditFFrom = null;

    /**
     * Set only for INDEX values 1 to 4, and it picks the action string that the send button passes
     * to UploadTask.
     */
    private Util.SEND_TYPE sendType;

    private TextView TextViewFWith = null;
    private ImageView ImageViewFWith = null;

    private String send_id = null;

    private String fileName = null;
    private String filePath = null;

    /**
     * These are written by the click listener and by UploadTask's background thread, and read on
     * the UI thread. m_url must be set before message 7 is handled, because onPrepareDialog
     * submits to it.
     */
    String m_message = null;
    String m_name = null;
    String m_url = null;

    /**
     * Created in UploadTask for attachment sends and submitted in onPrepareDialog. Completion,
     * failure or cancellation resets it and sets it to null.
     */
    private HttpFileUploader fileUploader = null;

    private boolean channelPost;

    /**
     * Builds the horizontal progress dialog for id 0 and returns null for any other id. The
     * handler's PROGRESS_SETUP and PROGRESS_CHANGE messages drive the bar through the
     * progressDialog field.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog dialog = null;
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(m_context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.setMessage("Upload...");
                // Cancelling the dialog stops the running upload and drops the uploader, so a
                // later send must build a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Common.alertDialogOkMessage_Show(R.string.cancel_upload, (Activity) m_context);
                        if (fileUploader != null) {
                            fileUploader.stopUpload();
                            fileUploader.Reset();
                            fileUploader = null;
                        }
                    }
                });
                dialog = progressDialog;
                break;

        }

        return dialog;

    }

    /**
     * This runs on every showDialog(0), so each display resets the bar and starts a new submit
     * with the current fileUploader and m_url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 0:
                try {
                    progressDialog.setProgress(0);
                    fileUploader.Submit(uploadHandler, m_url);
                } catch (Exception e) {
                    e.printStackTrace();
                    // As a failed upload does: the bar goes and the failure is shown.
                    uploadHandler.sendMessage(Message.obtain(uploadHandler, HttpFileUploader.PROGRESS_DISMISSION));
                    uploadHandler.sendMessage(Message.obtain(uploadHandler, HttpFileUploader.UPLOAD_FAILED));
                }

                break;
            default:
                break;
        }
    }

    public void onError(String errorMessage) {
        Common.alertDialogOkMessage_Show(errorMessage, this);
    }

    /**
     * Returns true only when the body parses as JSON and its "success" string equals "true". For
     * example, {"success":"false"}, a body that is not JSON, or a body without the key all give
     * false.
     */
    private boolean checkResponse(String result) {

        boolean ret = false;

        try {

            JSONObject root = new JSONObject(result);

            if (root.getString("success").compareTo("true") == 0) {
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Created in onCreateDialog and updated from uploadHandler. It is only valid while dialog 0
     * exists.
     */
    private ProgressDialog progressDialog;

    /**
     * Created with the activity, so it runs on the UI thread. Both the background task and the
     * uploader report here, and messages from one sender are handled in the order they were sent.
     */
    private final Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the bar's maximum for PROGRESS_SETUP and its current value for
                // PROGRESS_CHANGE.
                case HttpFileUploader.PROGRESS_SETUP:
                    progressDialog.setMax(msg.arg1);
                    break;
                case HttpFileUploader.PROGRESS_CHANGE:
                    progressDialog.setProgress(msg.arg1);
                    break;
                case HttpFileUploader.PROGRESS_DISMISSION:
                    // Removing the dialog, rather than dismissing it, makes the next showDialog(0)
                    // build it again through onCreateDialog.
                    removeDialog(0);
                    break;
                case HttpFileUploader.UPLOAD_COMPLETED:

                    // Text sends never create an uploader, so only attachment sends release one
                    // here.
                    if (sendType != Util.SEND_TYPE.SELECT_TEXT) {
                        if (fileUploader != null) {
                            fileUploader.Reset();
                            fileUploader = null;
                        }
                    }

                    if (checkResponse((String) msg.obj)) {
                        makeAlert(R.string.check_message);
                    } else {
                        onError("transfer failed");
                    }
                    break;
                case HttpFileUploader.UPLOAD_FAILED:

                    if (sendType != Util.SEND_TYPE.SELECT_TEXT) {
                        if (fileUploader != null) {
                            fileUploader.Reset();
                            fileUploader = null;
                        }
                    }

                    onError("transfer failed");
                    break;
                // Sent by UploadTask: arg1 0 shows the transparent blocking dialog while the
                // server is contacted, and any other value hides it.
                case 6:
                    if (msg.arg1 == 0) {
                        Common.showTransparentDialog(m_context, true);
                    } else {
                        Common.showTransparentDialog(m_context, false);
                    }
                    break;

                // Sent after the uploader is fully built and m_url is set. showDialog(0) leads to
                // onPrepareDialog, which starts the upload.
                case 7:
                    showDialog(0);
            }

        }
    };

    /**
     * Shows a success notice. Its OK button hides the keyboard, reports RES_ADD_CONTENTS to the
     * caller and closes the activity.
     */
    private void makeAlert(int message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        endDialog();
                        setResult(Common.RES_ADD_CONTENTS);
                        ((Activity) m_context).finish();

                    }

                }
                ).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = this;

        setContentView(R.layout.send_message);

        FMessageEdit = (EditText) findViewById(R.id.FMessageEdit);

        EditFFrom = (EditText) findViewById(R.id.EditFFrom);

        ToName = (TextView) findViewById(R.id.TextViewFTo);

        image = (WebImage) findViewById(R.id.WebImageF);

        lButton = (Button) findViewById(R.id.btnFLeft);
        rButton = (Button) findViewById(R.id.btnFRight);

        TextViewFWith = (TextView) findViewById(R.id.TextViewFWith);
        ImageViewFWith = (ImageView) findViewById(R.id.ImageViewFWith);

        // Forces the soft keyboard open as the screen appears. endDialog hides it again before
        // leaving.
        InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_NOT_ALWAYS);

        Intent intent = getIntent();

        try {

            // Loads the thumbnail only when the extra is present and the image has not already
            // loaded one.
            if (intent.getStringExtra(THUMB) != null && !image.isLoad()) {
                image.load(intent.getStringExtra(THUMB));
            }
            if (intent.getStringExtra(NAME) != null) {
                ToName.setText(intent.getStringExtra(NAME));
            }

            send_id = intent.getStringExtra(ID);

            channelPost = intent.getBooleanExtra(CHANNELPOST, false);

            // Types 1, 2 and 4 read the attachment extras and show the "with" label and icon, a
            // movie icon for video and an image icon otherwise. Any other value leaves sendType
            // unset and shows no attachment.
            switch (intent.getIntExtra(INDEX, 0)) {
                case 1:
                    sendType = Util.SEND_TYPE.SELECT_VIDEO;
                    fileName = intent.getStringExtra(FILENAME);
                    filePath = intent.getStringExtra(FILEPATH);
                    TextViewFWith.setVisibility(View.VISIBLE);

                    ImageViewFWith.setImageResource(R.drawable.icon_movie);
                    ImageViewFWith.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    sendType = Util.SEND_TYPE.SELECT_PICTURE;
                    fileName = intent.getStringExtra(FILENAME);
                    filePath = intent.getStringExtra(FILEPATH);
                    TextViewFWith.setVisibility(View.VISIBLE);

                    ImageViewFWith.setImageResource(R.drawable.icon_image);
                    ImageViewFWith.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    sendType = Util.SEND_TYPE.SELECT_TEXT;
                    break;
                case 4:
                    sendType = Util.SEND_TYPE.SELECT_EXSITING_PICTURE;
                    fileName = intent.getStringExtra(FILENAME);
                    filePath = intent.getStringExtra(FILEPATH);
                    TextViewFWith.setVisibility(View.VISIBLE);

                    ImageViewFWith.setImageResource(R.drawable.icon_image);
                    ImageViewFWith.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
        }

        lButton.setVisibility(View.VISIBLE);

        // Leaves without setting a result, after hiding the keyboard.
        lButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endDialog();
                finish();
            }
        });

        rButton.setVisibility(View.VISIBLE);
        rButton.setBackgroundResource(R.drawable.btn_send);

        rButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both fields are trimmed before they are checked. For example, a message of "   "
                // becomes "" and is rejected, and the message is checked before the name.
                m_message = FMessageEdit.getText().toString().trim();
                m_name = EditFFrom.getText().toString().trim();

                if (m_message.compareTo("") == 0) {
                    onError("Please input your message");
                } else if (m_name.compareTo("") == 0) {
                    onError("Please input your name");
                } else {

                    // Both picture types share the "sendPicture" path, and UploadTask branches on
                    // these strings.
                    switch (sendType) {
                        case SELECT_PICTURE:
                        case SELECT_EXSITING_PICTURE:
                            new UploadTask().execute("sendPicture");
                            break;
                        case SELECT_VIDEO:
                            new UploadTask().execute("sendVideo");
                            break;
                        case SELECT_TEXT:
                            new UploadTask().execute("sendMessage");
                            break;
                        default:
                            break;
                    }
                }

            }
        });

    }

    /**
     * Hides the soft keyboard for both input fields. It is called before every exit from the
     * screen.
     */
    private void endDialog() {
        InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(FMessageEdit.getWindowToken(), 0);
        im.hideSoftInputFromWindow(EditFFrom.getWindowToken(), 0);
    }

    /**
     * Runs the network work off the UI thread and reports only through uploadHandler messages. It
     * never touches views directly and returns no value.
     */
    public class UploadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... param) {

            try {

                if (uploadHandler != null) {
                    // Shows the blocking overlay before any network call is made.
                    uploadHandler.sendMessage(Message.obtain(uploadHandler, 6, 0, 0));
                }

                //get upload url

                String content_param = "?user=" + Config.station.getString("user") + "&ver=1";

                String url = "https://www.upload-station.example/json/ipod_upload.php" + content_param;

                // A GET to the upload service with the station user. Its JSON reply supplies
                // server_address, server_cd and forwardingUrl for the send below.
                String result = HttpRequest.getString(m_context, url, HttpRequest.Method.GET, null, false, false);

                JSONObject root = new JSONObject(result);

                // Stored in a field rather than a local, because onPrepareDialog reads it on the
                // UI thread.
                m_url = root.getString("server_address");

                if (param[0].compareTo("sendPicture") == 0 || param[0].compareTo("sendVideo") == 0) {

                    // Encoded in place. The click listener reads m_message and m_name fresh from
                    // the fields on every press, so a retry is not encoded twice.
                    m_message = URLEncoder.encode(m_message, "UTF-8");

                    m_name = URLEncoder.encode(m_name, "UTF-8");

                    // The file field is uploadFile, and ct_type is picture for "sendPicture" and
                    // movie for "sendVideo". The upload itself does not start here.
                    fileUploader = new HttpFileUploader();

                    fileUploader.AddParameter("st_guid", Config.station.getString("st_guid"));
                    fileUploader.AddParameter("sender", m_name);
                    if (channelPost) {
                        fileUploader.AddParameter("ch_type", "G");
                        fileUploader.AddParameter("ch_idx", send_id);
                    } else {
                        fileUploader.AddParameter("ch_type", "L");
                        fileUploader.AddParameter("sendto", "@v:" + send_id);
                    }
                    fileUploader.AddParameter("message", m_message);
                    fileUploader.AddFile("uploadFile", fileName, filePath);

                    if (param[0].compareTo("sendPicture") == 0) {
                        fileUploader.AddParameter("ct_type", "picture");
                    } else {
                        fileUploader.AddParameter("ct_type", "movie");
                    }
                    fileUploader.AddParameter("app_type", Config.getAppTypeName());
                    fileUploader.AddParameter("ver", "1");
                    fileUploader.AddParameter("server_cd", root.getString("server_cd"));
                    fileUploader.AddParameter("forwardingUrl", root.getString("forwardingUrl"));
                    fileUploader.AddParameter("device", "android");

                    // The overlay is hidden first, so it is gone before message 7 shows the
                    // progress dialog.
                    if (uploadHandler != null) {
                        uploadHandler.sendMessage(Message.obtain(uploadHandler, 6, 1, 0));
                        uploadHandler.sendMessage(Message.obtain(uploadHandler, 7));
                    }

                } else if (param[0].compareTo("sendMessage") == 0) {

                    m_message = URLEncoder.encode(m_message, "UTF-8");

                    m_name = URLEncoder.encode(m_name, "UTF-8");

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("st_guid", Config.station.getString("st_guid"));
                    params.put("sender", m_name);

                    if (channelPost) {
                        params.put("ch_type", "G");
                        params.put("ch_idx", send_id);
                    } else {
                        params.put("ch_type", "L");
                        params.put("sendto", "@v:" + send_id);
                    }

                    params.put("message", m_message);
                    params.put("ct_type", "text");
                    params.put("app_type", Config.getAppTypeName());
                    params.put("ver", "1");
                    params.put("server_cd", root.getString("server_cd"));
                    params.put("forwardingUrl", root.getString("forwardingUrl"));
                    params.put("device", "android");

                    // The text path posts synchronously to m_url. The reply travels as msg.obj in
                    // UPLOAD_COMPLETED, so checkResponse decides between success and failure.
                    String sendMessage_result = HttpRequest.getString(getBaseContext(), m_url, HttpRequest.Method.POST, params, false, false);

                    if (uploadHandler != null) {
                        uploadHandler.sendMessage(Message.obtain(uploadHandler, 6, 1, 0));
                        uploadHandler.sendMessage(Message.obtain(uploadHandler, HttpFileUploader.UPLOAD_COMPLETED, sendMessage_result));
                    }

                }

            } catch (Exception e) {
                // Any network, JSON or encoding error, including a missing reply key, hides the
                // overlay and is reported as UPLOAD_FAILED.
                e.printStackTrace();
                if (uploadHandler != null) {
                    uploadHandler.sendMessage(Message.obtain(uploadHandler, 6, 1, 0));
                    uploadHandler.sendMessage(Message.obtain(uploadHandler, HttpFileUploader.UPLOAD_FAILED));
                }
            }
            return null;
        }

    }

}
