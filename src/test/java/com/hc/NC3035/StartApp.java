package com.hc.NC3035;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host (README: mvn -q test -Dtest=StartApp): pairs the
 * stand-in instrument, opens the launcher, taps the device and prints the communication screen
 * once it is connected. Left out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        attach(100);
        launchConnected();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
