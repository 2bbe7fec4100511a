/*
 * Tests the connection life cycle as shown in the title bar. It covers connecting from the
 * launcher, the periodic handshake, disconnecting and reconnecting by tapping the bar's state
 * text, a single retry after a lost link, and stopping everything when the activity is destroyed.
 * Results are judged from the bar's texts and from the frames the attached Instrument has
 * received.
 */
package com.hc.NC3035;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Instrument;

public class ConnectionTest extends AppTest {

    @Test
    public void connectsFromTheLauncherAndShakesHandsEveryHalfSecond() throws Exception {
        Instrument instrument = attach(10);
        BluetoothSocket socket = socket();
        // Holds the app's connect call so the CONNECTING state and visible loading indicator can
        // be checked before the link is up.
        shadowOf(socket).blockConnect();
        launch();
        assertEquals("TTR_Tester", title().getText().toString());
        assertEquals("CONNECTING", right().getText().toString());
        assertEquals(View.VISIBLE, loading().getVisibility());
        shadowOf(socket).unblockConnect();
        waitFor(() -> right().getText().toString().equals("CONNECTED"));
        assertEquals(View.GONE, loading().getVisibility());
        assertEquals("CONNECTED", text(R.id.set_state));
        int before = instrument.count('0');
        // At one handshake per half second, 2.1 s gives about four. The range 3 to 5 allows for
        // timer phase at the start and end of the window.
        idle(2100);
        int shakes = instrument.count('0') - before;
        assertTrue("handshakes in 2.1 s: " + shakes, shakes >= 3 && shakes <= 5);
    }

    @Test
    public void disconnectsAndReconnectsByHand() throws Exception {
        Instrument instrument = attach(10);
        launchConnected();
        right().performClick();
        assertEquals("DISCONNECT", right().getText().toString());
        assertEquals("DISCONNECT", text(R.id.set_state));
        idle(600);
        // Frames are counted only after 600 ms so any send already in flight has arrived. None may
        // follow in the next 1.1 s.
        int sent = instrument.frames.size();
        idle(1100);
        assertEquals(sent, instrument.frames.size());

        // Resets the shadow device state so the next attach and the reconnect work on a new
        // socket.
        ShadowBluetoothDevice.reset();
        Instrument again = attach(10);
        right().performClick();
        assertEquals("CONNECTING", right().getText().toString());
        waitFor(() -> right().getText().toString().equals("CONNECTED"));
        waitFor(() -> again.count('0') >= 2);
    }

    @Test
    public void retriesOnceAfterALostLinkThenGivesUp() throws Exception {
        attach(10);
        launchConnected();
        BluetoothSocket socket = socket();
        // Closing the feeder ends the app's input stream, as a lost link would.
        shadowOf(socket).getInputStreamFeeder().close();
        idle(300);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the looper clock by just under two seconds after the loss, and the bar must
        // still show CONNECTED, so the app's reaction waits about two seconds.
        looper.idleFor(Duration.ofMillis(1990));
        assertEquals("CONNECTED", right().getText().toString());
        while (right().getText().toString().equals("CONNECTED")) looper.runOneTask();
        // Stepping one task at a time in the loop above lets the short CONNECTING state of the
        // single retry be seen before it ends in DISCONNECT.
        assertEquals("CONNECTING", right().getText().toString());
        waitFor(() -> right().getText().toString().equals("DISCONNECT"));
        // The toast text is the device name followed directly by the message, with no separator.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(NAME + "connection failed."));
    }

    @Test
    public void leavingStopsPollingAndClosesTheLink() throws Exception {
        Instrument instrument = attach(10);
        launchConnected();
        BluetoothSocket socket = socket();
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity must close the socket it shares with the test.
        assertFalse(socket.isConnected());
        idle(600);
        int sent = instrument.frames.size();
        idle(1100);
        assertEquals(sent, instrument.frames.size());
    }
}
