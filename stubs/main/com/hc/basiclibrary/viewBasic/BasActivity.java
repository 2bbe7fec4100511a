/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: the base activity.
 * setContentView injects the annotated views and click methods, then calls initAll().
 */
package com.hc.basiclibrary.viewBasic;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.hc.basiclibrary.ioc.ViewInjector;

public abstract class BasActivity extends FragmentActivity {
    private Context mContext = this;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewInjector.inject(this, getWindow().getDecorView());
        initAll();
    }

    public abstract void initAll();

    public void setContext(Context context) {
        mContext = context;
    }

    public void log(String text) {
        Log.d(getClass().getSimpleName(), text);
    }

    // Safe from any thread: the toast is shown on the main thread.
    public void toast(final String text, final int duration) {
        runOnUiThread(() -> Toast.makeText(mContext, text, duration).show());
    }
}
