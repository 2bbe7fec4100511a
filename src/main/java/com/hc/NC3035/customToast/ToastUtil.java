/*
 * Builds a toast for the given text and duration and sets its gravity with no x or y offset.
 */
package com.hc.NC3035.customToast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static Toast getToast(Context context, CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        return toast;
    }
}
