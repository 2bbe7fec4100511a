/*
 * Holds the app's classic Bluetooth (SPP) links. connect opens an RFCOMM socket off the main
 * thread and then reads it in a loop on that thread; every listener call runs on the main thread.
 * A link lost without tempDisconnect is closed and reported through errorDisconnect.
 */
package com.hc.NC3035.activity.single;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.hc.bluetoothlibrary.DeviceModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HoldBluetooth {
    /**
     * The well-known Serial Port Profile service UUID, so the RFCOMM socket reaches the device's
     * serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static HoldBluetooth mHoldBluetooth;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One open socket per connected module, keyed by DeviceModule, so lookups depend on
     * DeviceModule's equals and hashCode. It is a concurrent map because connect threads add
     * entries and read threads remove them, while main-thread callers remove and list them.
     */
    private final Map<DeviceModule, BluetoothSocket> mSockets = new ConcurrentHashMap<>();
    /**
     * A single listener serves every link, and every posted callback dereferences it, so it must
     * be set before connect is called.
     */
    private OnReadDataListener mListener;

    public interface OnReadDataListener {
        void readData(String mac, byte[] data);

        void reading(boolean isStart);

        void connectSucceed();

        void errorDisconnect(DeviceModule deviceModule);

        void readNumber(int number);

        void readLog(String className, String data, String lv);
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two instances.
     */
    public static synchronized HoldBluetooth getInstance() {
        if (mHoldBluetooth == null) mHoldBluetooth = new HoldBluetooth();
        return mHoldBluetooth;
    }

    public void setOnReadListener(OnReadDataListener listener) {
        mListener = listener;
    }

    /**
     * Each call starts a new thread, so only that thread blocks on socket.connect. If connecting
     * fails, errorDisconnect is posted and nothing enters mSockets.
     */
    public void connect(final DeviceModule module) {
        new Thread(() -> {
            BluetoothSocket socket;
            try {
                socket = module.getDevice().createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e) {
                mHandler.post(() -> mListener.errorDisconnect(module));
                return;
            }
            // The socket is registered before connectSucceed is posted, so sendData already finds
            // it when the listener reacts.
            mSockets.put(module, socket);
            mHandler.post(() -> mListener.connectSucceed());
            // The connecting thread stays in read until the link ends.
            read(module, socket);
        }).start();
    }

    private void read(final DeviceModule module, BluetoothSocket socket) {
        // Each read takes at most 1024 bytes, so one device message may reach readData split over
        // several calls or joined with the next.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int length;
            // The loop stops at end of stream (-1). The IOException thrown when the socket is
            // closed leaves the loop the same way.
            while ((length = in.read(buffer)) > 0) {
                // The bytes are copied because buffer is overwritten by the next read before the
                // posted callback runs.
                final byte[] data = Arrays.copyOf(buffer, length);
                mHandler.post(() -> mListener.readData(module.getMac(), data));
            }
        } catch (IOException e) {
            // the link is lost as at end of stream
        }
        // A link closed on purpose has already left mSockets and is not reported.
        if (mSockets.remove(module, socket)) {
            // remove(module, socket) succeeds only while this exact socket is still registered. A
            // link closed by tempDisconnect, or replaced by a newer connect of the same module, is
            // therefore not reported.
            close(socket);
            mHandler.post(() -> mListener.errorDisconnect(module));
        }
    }

    /**
     * Writes block the calling thread. A module with no open socket is skipped without notice, and
     * write errors are only printed.
     */
    public void sendData(DeviceModule module, byte[] data) {
        BluetoothSocket socket = mSockets.get(module);
        if (socket == null) return;
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the socket first makes the reader thread's conditional remove fail, so the close
     * that ends its read produces no errorDisconnect.
     */
    public void tempDisconnect(DeviceModule module) {
        BluetoothSocket socket = mSockets.remove(module);
        if (socket != null) close(socket);
    }

    public List<DeviceModule> getConnectedArray() {
        // Returns a copy, so later connects and disconnects do not change the returned list.
        return new ArrayList<>(mSockets.keySet());
    }

    public List<DeviceModule> getmAllBluetoothManage() {
        return getConnectedArray();
    }

    public void disconnectArray(List<DeviceModule> modules) {
        for (DeviceModule module : modules) tempDisconnect(module);
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
