/*
 * Plain holder for one channel entry: a name, a guid and a checked flag that starts false. It has
 * only getters and setters.
 */
package com.welvivan.app.more;

public class ExpandableChild {
    private String  mChannelName;
    private String  mChannelGuid;
    private boolean mChecked = false;
    
    public String getChannelName() {
        return mChannelName;
    }
    
    public String getChannelGuid() {
        return mChannelGuid;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }
    
    public void setChannelGuid(String channelGuid) {
        mChannelGuid = channelGuid;
    }
    
    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
