/*
 * The app's local storage; the test page creates it with its context.
 */
package com.hc.NC3035.storage;

import android.content.Context;

public class Storage {
    private final Context mContext;

    public Storage(Context context) {
        mContext = context;
    }
}
