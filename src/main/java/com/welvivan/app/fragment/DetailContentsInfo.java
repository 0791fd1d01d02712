/*
 * Plain holder of the detail screen's values. Every value, counts and the like flag included, is
 * kept as a string, and the class does no checks of its own.
 */
package com.welvivan.app.fragment;

/**
 * What the detail fragment shows; a null or empty field leaves its view unchanged.
 */
public class DetailContentsInfo {
	public String mCtGuid;
	public String mChThumb;
	public String mCtName;
	public String mDate;
	public String mViewCount;
	public String mDesc;
	public String mLikeCount;
	public String mCommentCount;
	public String mIsLike;
	public String mChatCount;
}
