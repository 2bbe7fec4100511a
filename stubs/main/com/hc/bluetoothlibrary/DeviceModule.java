/*
 * Stand-in for the maker's Bluetooth library (com.hc.bluetoothlibrary), replaced here: one remote
 * device as the app holds it.
 */
package com.hc.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;

public class DeviceModule {
    private final BluetoothDevice mDevice;

    public DeviceModule(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }
}
