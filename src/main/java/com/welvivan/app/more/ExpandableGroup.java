/*
 * Mutable holder for one category of an expandable list: its name, an optional icon bitmap, a
 * checked flag and its child channels. The child list starts empty, and getChild returns that same
 * list, so changes made through it and through addChild affect one list.
 */
package com.welvivan.app.more;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a category's name, icon, checked state and channels. The icon is null until set.
 */
public class ExpandableGroup {
    /**
     * Null until setCategoryName is called.
     */
    private String  mCategoryName;
    private Bitmap  mImgCategory = null;
    private boolean mChecked = false;
    private List<ExpandableChild> mChild = new ArrayList<ExpandableChild>();
    
    public String getCategoryName() {
        return mCategoryName;
    }
    
    public Bitmap getImgCategory() {
        return mImgCategory;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public List<ExpandableChild> getChild() {
        return mChild;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }
    
    public void setImgCategory(Bitmap imgCategory) {
        mImgCategory = imgCategory;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /**
     * Appends one channel.
     */
    public void addChild(ExpandableChild child) {
        mChild.add(child);
    }
}
