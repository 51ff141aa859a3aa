/*
 * Lets the user pick a Bluetooth device from a list. onCreate fills the list with the bonded
 * devices, then registers a receiver and starts discovery, so each device found is appended as it
 * arrives. A tap cancels discovery and returns the address cut from the tapped row. onDestroy
 * cancels discovery and unregisters the receiver that onCreate registered, so those two calls have
 * to stay paired.
 */
package com.garrotia.android.bluetoothchat;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and the ones that discovery finds, each as its name and address. A
 * tapped device comes back as RESULT_OK with its address under EXTRA_DEVICE_ADDRESS; Back leaves
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devices;

    /**
     * Runs for each ACTION_FOUND broadcast, the only action its filter admits, and appends the
     * device carried in EXTRA_DEVICE.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows are plain strings in the form name, newline, address; the tap handler relies on
        // this form.
        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(devices);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            add(device);
        }
        // The receiver is registered before discovery starts, so no device found early is missed.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        Utils.requestPermissionIfNeeded(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetoothAdapter.startDiscovery();
    }

    private void add(BluetoothDevice device) {
        devices.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Discovery is stopped here as well as in onDestroy, so it does not keep running while the
        // caller connects.
        bluetoothAdapter.cancelDiscovery();
        // The address is the last 17 characters of the row.
        String row = devices.getItem(position);
        // For example, the row "Peer\n00:11:22:33:AA:BB" yields 00:11:22:33:AA:BB. The name part
        // is dropped whatever it is, even when it prints as null.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS,
                row.substring(row.length() - 17)));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }
}
