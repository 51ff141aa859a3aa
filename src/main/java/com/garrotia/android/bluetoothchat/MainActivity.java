package com.garrotia.android.bluetoothchat;

import android.os.Bundle;

/**
 * The launcher: shows the chat fragment.
 */
public class MainActivity extends android.support.v7.app.c {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new BluetoothChatFragment())
                    .commit();
        }
    }
}
