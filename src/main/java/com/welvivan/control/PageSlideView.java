/*
 * Has no fields or methods of its own.
 */
package com.welvivan.control;

/**
 * Holds only the slide type that PageSlideIndexView's delegate names; no code uses a value of it.
 */
public class PageSlideView {
	/**
	 * Declares no constants, so null is its only possible value.
	 */
	public enum SLIDE_TYPE {
	}
}
