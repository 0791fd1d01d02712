/*
 * Shadows Activity so removeDialog dismisses the dialog before the usual removal. After that,
 * Host.dialog() no longer finds it showing.
 */
package com.welvivan.test;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's Activity as Android has it: removeDialog also dismisses the dialog (Robolectric's
 * ShadowActivity only forgets it). Named in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity {
	@Implementation
	protected void removeDialog(int id) {
		// An id never shown gives null, and then only the usual removal runs.
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
