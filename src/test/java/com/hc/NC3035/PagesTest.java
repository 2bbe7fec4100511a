/*
 * Tests the three-page navigation and the test page's wiring lists. Tab labels, tab images and
 * direct pager changes must each show their page, underline only that page's label, and set
 * exactly one of CommunicationActivity's static page flags. Choosing each test type must show or
 * hide the wiring and clock spinners and fill them from that type's string arrays.
 */
package com.hc.NC3035;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.hc.NC3035.activity.CommunicationActivity;

import org.junit.Test;

public class PagesTest extends AppTest {

    private void assertPage(int page) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.communication_fragment)).getCurrentItem());
        int[] labels = {R.id.test, R.id.read, R.id.set};
        for (int i = 0; i < labels.length; i++) {
            TextView label = activity.findViewById(labels[i]);
            // The underline bit is the one UnderlineTextView.setState sets, and it must be on
            // exactly for the current page's label.
            assertEquals("underline of tab " + i, i == page, (label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        }
        // Exactly one static page flag is true, the one matching the current page.
        assertEquals(page == 0, CommunicationActivity.mTestStatus);
        assertEquals(page == 1, CommunicationActivity.mReadStatus);
        assertEquals(page == 2, CommunicationActivity.mSetStatus);
    }

    @Test
    public void tabsImagesAndSwipesShowTheirPage() {
        launch();
        // Pairs of clicked view id and expected page. The order mixes labels and images and
        // reaches each page from different others.
        int[][] taps = {{R.id.read, 1}, {R.id.set, 2}, {R.id.test, 0}, {R.id.imageRead, 1}, {R.id.imageSet, 2},
                {R.id.imageTest, 0}, {R.id.imageSet, 2}, {R.id.read, 1}};
        for (int[] tap : taps) {
            activity.findViewById(tap[0]).performClick();
            // Clicks and page changes complete through main-looper tasks.
            idle(0);
            assertPage(tap[1]);
        }
        ViewPager pager = activity.findViewById(R.id.communication_fragment);
        for (int page : new int[]{2, 0, 1}) {
            // Changes the page through the pager itself, as a swipe does, rather than through a
            // tab.
            pager.setCurrentItem(page);
            idle(0);
            assertPage(page);
        }
    }

    private void assertLists(int visibility, int high, int low, int clock) {
        int[] views = {R.id.Spinner_ConnectHigh, R.id.Spinner_ConnectLow, R.id.Spinner_Clock};
        int[] arrays = {high, low, clock};
        assertEquals(visibility, activity.findViewById(R.id.TextView_wd).getVisibility());
        for (int i = 0; i < views.length; i++) {
            Spinner spinner = activity.findViewById(views[i]);
            assertEquals(visibility, spinner.getVisibility());
            // Contents of hidden spinners are not checked, so the zero array ids in the Single
            // rows are never read.
            if (visibility == View.GONE) continue;
            String[] shown = new String[spinner.getAdapter().getCount()];
            for (int k = 0; k < shown.length; k++) shown[k] = spinner.getAdapter().getItem(k).toString();
            // Each spinner must show exactly its resource array's strings, in order.
            assertArrayEquals(activity.getResources().getStringArray(arrays[i]), shown);
        }
    }

    @Test
    public void eachTestTypeShowsItsWiringAndClockLists() {
        launch();
        Spinner type = activity.findViewById(R.id.Spinner_TestModel);
        String[] types = new String[type.getAdapter().getCount()];
        for (int k = 0; k < types.length; k++) types[k] = type.getAdapter().getItem(k).toString();
        assertArrayEquals(new String[]{"Single", "Three", "Blind", "Z_type"}, types);
        // Each row gives the type position, the expected visibility, and the high, low and clock
        // array ids. Blind uses the second set of arrays, Z_type uses high list 3 with low and
        // clock lists 1, and Three uses the first set. Returning to Single in between checks that
        // the lists hide again.
        int[][] cases = {{0, View.GONE, 0, 0, 0},
                {2, View.VISIBLE, R.array.select_high_connect2, R.array.select_low_connect2, R.array.select_clock2},
                {3, View.VISIBLE, R.array.select_high_connect3, R.array.select_low_connect1, R.array.select_clock1},
                {0, View.GONE, 0, 0, 0},
                {1, View.VISIBLE, R.array.select_high_connect1, R.array.select_low_connect1, R.array.select_clock1}};
        for (int[] c : cases) {
            type.setSelection(c[0]);
            idle(0);
            assertLists(c[1], c[2], c[3], c[4]);
        }
    }
}
