/*
 * Shows the chat screen: the layout supplies a container, and the first creation places a
 * BluetoothChatFragment in it.
 */
package com.garrotia.android.bluetoothchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: shows the chat fragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment by itself, so adding only here
        // keeps a single copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BluetoothChatFragment())
                    .commit();
        }
    }
}
