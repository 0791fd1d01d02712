/*
 * Abstract wrapper that hands out one Fragment through getFragment and keeps a close listener for
 * subclasses to call. The listener is null until it is set.
 */
package com.welvivan.app.fragment;

import android.support.v4.app.Fragment;

/**
 * Wraps one fragment of the player screens. The fragment calls closeFragmentListener after it
 * removes itself.
 */
public abstract class FragmentView {
	public interface CloseFragmentListener {
		public void onCloseFragment();
	}

	protected CloseFragmentListener closeFragmentListener = null;

	public abstract Fragment getFragment();

	public void setCloseFragmentListner(CloseFragmentListener listener) {
		closeFragmentListener = listener;
	}
}
