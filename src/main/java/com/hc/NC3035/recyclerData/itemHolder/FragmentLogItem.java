/*
 * One log line for the log page: its tag, text and level.
 */
package com.hc.NC3035.recyclerData.itemHolder;

public class FragmentLogItem {
    private final String mTag;
    private final String mData;
    private final String mLevel;

    public FragmentLogItem(String tag, String data, String level) {
        mTag = tag;
        mData = data;
        mLevel = level;
    }
}
