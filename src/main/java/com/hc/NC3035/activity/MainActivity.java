/*
 * The launcher: lists the phone's paired Bluetooth devices by name. A tap connects to that device
 * through HoldBluetooth and opens CommunicationActivity.
 */
package com.hc.NC3035.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hc.NC3035.R;
import com.hc.NC3035.activity.single.HoldBluetooth;
import com.hc.basiclibrary.ioc.ViewById;
import com.hc.basiclibrary.viewBasic.BasActivity;
import com.hc.bluetoothlibrary.DeviceModule;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BasActivity {
    @ViewById(R.id.device_list)
    private ListView mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initAll() {
        // The bonded set is copied into a list once, and the names are added in the same order.
        // Row i of the list therefore shows devices.get(i), which the click handler below relies
        // on when it maps a tapped position back to a device.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) names.add(device.getName());
        mDeviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        mDeviceList.setOnItemClickListener((parent, view, position, id) -> {
            // connect returns at once and opens the link on its own thread. So
            // CommunicationActivity starts before the link is up and learns the outcome from the
            // listener registered with HoldBluetooth.setOnReadListener.
            HoldBluetooth.getInstance().connect(new DeviceModule(devices.get(position)));
            startActivity(new Intent(this, CommunicationActivity.class));
        });
    }
}
