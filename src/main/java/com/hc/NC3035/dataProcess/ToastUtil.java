/*
 * Keeps one shared toast so repeated messages replace the text on screen instead of queuing new
 * toasts; missToast cancels it and drops the reference.
 */
package com.hc.NC3035.dataProcess;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast myToast;

    public static void showToast(Context context, String slogan, int time) {
        // 如果吐司还是空的则创建吐司
        if (myToast == null) {
            myToast = Toast.makeText(context, slogan, time);
        } else {
            myToast.setText(slogan);// 如果吐司不为空则直接修改吐司显示内容
            myToast.setDuration(time);
        }
        myToast.show();
    }

    public static void missToast(Context context) {
        // 如果吐司不为空则取消显示并释放
        if (myToast != null) {
            myToast.cancel();
            // Clearing the field makes the next showToast build a fresh toast.
            myToast = null;
        }
    }
}
