/*
 * Shows a four-stop slider that picks what to send (video, picture, text or an existing picture)
 * and a record button that acts on that choice. Touches on the slider line move the knob and, on
 * release, snap it to a stop and store the choice in select_send_index, which onClick later reads.
 * Text opens ActMessage at once, and the other choices go through Util.CallLocalIntent. The picked
 * file then comes back through onActivityResult, which opens ActMessage for it. The thumb, id,
 * name and ChannelPost extras read in onCreate are passed on to every ActMessage launch.
 */
package com.welvivan.app.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;

public class TransparencySend extends Activity implements View.OnClickListener, View.OnTouchListener {
    private LinearLayout layout_close1;
    private LinearLayout layout_close2;
    private ImageView bg_record_slider;
    private ImageView btn_record;
    private ImageView img_slider_line;
    private ImageView btnslide;

    /**
     * Copied from the launching intent and forwarded unchanged to ActMessage, both from onClick
     * and from onActivityResult.
     */
    private String thumb;
    private String id;
    private String name;
    private boolean isChannelPost;

    /**
     * Set by ACTION_DOWN on the slider line and cleared by ACTION_UP, so ACTION_MOVE drags the
     * knob only during a gesture that began on that view.
     */
    private boolean TouchMoving = false;
    /**
     * Holds video until a release on the slider picks another stop, so pressing record without
     * touching the slider uses the video path.
     */
    private Util.SEND_TYPE select_send_index = Util.SEND_TYPE.SELECT_VIDEO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_background);

        Intent intent = getIntent();
        thumb = intent.getStringExtra("thumb");
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        // Defaults to false when the extra is absent.
        isChannelPost = intent.getBooleanExtra("ChannelPost", false);

        layout_close1 = (LinearLayout) findViewById(R.id.layout_close1);
        layout_close1.setOnClickListener(this);
        layout_close2 = (LinearLayout) findViewById(R.id.layout_close2);
        layout_close2.setOnClickListener(this);

        bg_record_slider = (ImageView) findViewById(R.id.Sbg_record_slider);
        // Both slider views are registered, but onTouch handles only img_slider_line and returns
        // false for the background, so touches there are not consumed.
        bg_record_slider.setOnTouchListener(this);
        btn_record = (ImageView) findViewById(R.id.Sbtn_record);
        btn_record.setOnClickListener(this);
        img_slider_line = (ImageView) findViewById(R.id.Simg_slider_line);
        img_slider_line.setOnTouchListener(this);
        // The knob has no listener of its own; it is moved only through scrollTo calls in onTouch.
        btnslide = (ImageView) findViewById(R.id.Sbtnslide);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean bRet = true;

        // The coordinate is relative to the touched view, so the stop thresholds below are in that
        // view's pixels.
        int x = (int) event.getX();

        if (v == img_slider_line) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The position is clamped to 5..310 before snapping, so a release past either
                    // end lands on the first or last stop.
                    if (x > 310)
                        x = 310;
                    else if (x < 5)
                        x = 5;

                    // Snaps to the nearest of four stops: x=130 falls in 57..154 and becomes 108
                    // (picture); x=260 goes to the else branch and becomes 310 (existing picture).
                    // 154 itself still counts as picture.
                    if (x < 57) {
                        x = 5;
                        select_send_index = Util.SEND_TYPE.SELECT_VIDEO;
                    } else if (x >= 57 && x <= 154) {
                        x = 108;
                        select_send_index = Util.SEND_TYPE.SELECT_PICTURE;
                    } else if (x > 154 && x < 259) {
                        x = 209;
                        select_send_index = Util.SEND_TYPE.SELECT_TEXT;
                    } else {
                        x = 310;
                        select_send_index = Util.SEND_TYPE.SELECT_EXSITING_PICTURE;
                    }

                    // A negative scroll offset draws the knob image shifted right by x pixels
                    // inside its view.
                    btnslide.scrollTo(-x, 0);
                    TouchMoving = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (TouchMoving == true) {
                        if (x > 310)
                            x = 310;
                        else if (x < 5)
                            x = 5;

                        btnslide.scrollTo(-x, 0);
                    }

                    break;

                case MotionEvent.ACTION_DOWN:
                    TouchMoving = true;

                    if (x > 310)
                        x = 310;
                    else if (x < 5)
                        x = 5;

                    btnslide.scrollTo(-x, 0);
                    break;
            }
        } else
            bRet = false;

        // Returning true for the slider line consumes ACTION_DOWN, which keeps the following MOVE
        // and UP events coming to this listener.
        return bRet;
    }

    @Override
    public void onClick(View v) {
        if (btn_record == v) {
            // Only text skips the picker; every other choice goes through CallLocalIntent, and its
            // result returns through onActivityResult with one of the REQ_ codes.
            switch (select_send_index) {
                case SELECT_TEXT: {
                    Intent intent = new Intent(TransparencySend.this, ActMessage.class);
                    // Index 3 marks text, alongside 1 (video), 2 (picture) and 4 (existing
                    // picture) set in onActivityResult.
                    intent.putExtra("index", 3);

                    intent.putExtra("thumb", thumb);
                    intent.putExtra("id", id);
                    intent.putExtra("name", name);
                    intent.putExtra("ChannelPost", isChannelPost);

                    // Request code 0, so ActMessage's RES_ADD_CONTENTS reply comes back through
                    // the second branch of onActivityResult.
                    startActivityForResult(intent, 0);
                    break;
                }
                default:
                    Util.CallLocalIntent(this, select_send_index);
            }

        } else if (layout_close1 == v || layout_close2 == v) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if ((requestCode == Common.REQ_EXSITING_PICTURE_SELECT || requestCode == Common.REQ_PICTURE_SELECT || requestCode == Common.REQ_VIDEO_SELECT)
                    && resultCode != RESULT_CANCELED) {
                Intent intent = new Intent(TransparencySend.this, ActMessage.class);
                if (requestCode == Common.REQ_EXSITING_PICTURE_SELECT)
                    intent.putExtra("index", 4);
                else if (requestCode == Common.REQ_PICTURE_SELECT)
                    intent.putExtra("index", 2);
                else if (requestCode == Common.REQ_VIDEO_SELECT)
                    intent.putExtra("index", 1);

                // A null name ends the method here, before the composer starts and before
                // super.onActivityResult is reached.
                String szFileName = Util.GetLocalIntent(TransparencySend.this, data, requestCode);

                if (szFileName == null)
                    return;

                intent.putExtra("FILENAME", szFileName);
                // The same resolved value is sent under both keys.
                intent.putExtra("FILEPATH", szFileName);

                intent.putExtra("thumb", thumb);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("ChannelPost", isChannelPost);

                startActivityForResult(intent, 0);
            } else if (resultCode == Common.RES_ADD_CONTENTS) {
                setResult(Common.RES_ADD_CONTENTS);
                finish();
            }

            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
