/*
 * One message of a page: text to show in a list, or bytes to send to a module.
 */
package com.hc.NC3035.recyclerData.itemHolder;

import com.hc.bluetoothlibrary.DeviceModule;

public class FragmentMessageItem {
    private final String mData;
    private final byte[] mByteData;
    private final DeviceModule mModule;

    public FragmentMessageItem(String data, String time, boolean isMy, DeviceModule module, boolean isShow) {
        mData = data;
        mByteData = null;
        mModule = module;
    }

    public FragmentMessageItem(boolean isHex, byte[] byteData, String time, boolean isMy, DeviceModule module, boolean isShow) {
        mData = null;
        mByteData = byteData;
        mModule = module;
    }

    public String getData() {
        return mData;
    }

    public byte[] getByteData() {
        return mByteData;
    }

    public DeviceModule getModule() {
        return mModule;
    }
}
