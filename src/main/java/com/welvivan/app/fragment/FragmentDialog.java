/*
 * Dialog fragment with one text field. OK passes the text to the listener, if one is set, and
 * closes; the negative button only closes. newInstance stores the style in the arguments so it
 * survives the fragment being recreated, and onCreate applies it before the view is built.
 */
package com.welvivan.app.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welvivan.app.R;

/**
 * Text entry dialog of the chat and comment fragments. OK hands the text to the listener.
 */
public class FragmentDialog extends DialogFragment {
	public interface EditCommentOkListener {
		void onFinishEditDialog(String text);
	}

	/**
	 * May stay null; OK then only closes the dialog.
	 */
	private EditCommentOkListener editCommentOkListener;
	private EditText editComment;

	/**
	 * @param style DialogFragment style (0: STYLE_NORMAL)
	 * @param isChat true from the chat, false from the comments; both dialogs are the same
	 */
	public static FragmentDialog newInstance(int style, boolean isChat) {
		FragmentDialog dialog = new FragmentDialog();

		Bundle args = new Bundle();
		args.putInt("style", style);
		// The framework keeps arguments when it recreates the fragment, which it does not do for
		// fields.
		dialog.setArguments(args);

		return dialog;
	}

	public void setEditCommentOkListener(EditCommentOkListener listener) {
		editCommentOkListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme of 0 keeps the default theme for the chosen style.
		setStyle(getArguments().getInt("style"), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_comment_item, container, false);

		editComment = (EditText) view.findViewById(R.id.editComment);

		view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editCommentOkListener != null) {
					// The text is passed exactly as typed, possibly empty; any check is up to the
					// listener.
					editCommentOkListener.onFinishEditDialog(editComment.getText().toString());
				}
				dismiss();
			}
		});

		view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
