/*
 * Base class for the app's Robolectric tests. Before each test it pairs one Bluetooth device named
 * NAME. Subclasses attach an Instrument to that device's socket and launch the app by tapping the
 * device in MainActivity's list, as a user would. Because HoldBluetooth reads on a background
 * thread and posts to the main thread, the waiting helpers alternate real sleeps with draining the
 * main looper. The remaining helpers reach into CommunicationActivity's title bar and text views,
 * and any launched activity is torn down after each test.
 */
package com.hc.NC3035;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.NC3035.activity.CommunicationActivity;
import com.hc.NC3035.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.Instrument;

/** Pairs the stand-in instrument and starts the app from its launcher, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String NAME = "TTR-1";
    protected BluetoothDevice device;
    protected ActivityController<CommunicationActivity> controller;
    protected CommunicationActivity activity;

    @Before
    public void pair() {
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        // Making it the only bonded device puts it at row 0 of MainActivity's list, which launch
        // taps.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void leave() {
        // Tests that destroy the activity themselves set controller to null so it is not torn down
        // twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The device's socket: Robolectric hands the app and the test the same one. */
    protected BluetoothSocket socket() throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Attaches a stand-in instrument to the device's socket, as the phone's link would. */
    protected Instrument attach(int capacity) throws Exception {
        ShadowBluetoothSocket link = shadowOf(socket());
        // The Instrument reads what the app writes from the sink and writes into the feeder the
        // app reads. The capacity limits how many results it stores, as the attach(1) save test
        // relies on.
        return new Instrument(link.getOutputStreamSink(), link.getInputStreamFeeder(), capacity).start();
    }

    protected void launch() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.device_list);
        // Checks that the launcher row shows the paired name before tapping it.
        assertEquals(NAME, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Robolectric records started activities instead of launching them, so the recorded Intent
        // is passed to buildActivity.
        controller = Robolectric.buildActivity(CommunicationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    protected void launchConnected() {
        launch();
        // Connected means the bar's right-hand text reads CONNECTED.
        waitFor(() -> right().getText().toString().equals("CONNECTED"));
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Allows fifteen seconds of wall-clock time, checking about every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(10);
        }
    }

    /**
     * Runs pending main-looper tasks, sleeps so background threads can progress, then runs what
     * they posted meanwhile.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String start) {
        // Checks for null first because no toast may have been shown yet.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    private View bar(int index) {
        // Child 0 of the bar's first child is the title, child 1 the loading indicator, and child
        // 2 the state text that tests also click to connect or disconnect.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.communication_name)).getChildAt(0)).getChildAt(index);
    }

    protected TextView title() {
        return (TextView) bar(0);
    }

    protected View loading() {
        return bar(1);
    }

    protected TextView right() {
        return (TextView) bar(2);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
