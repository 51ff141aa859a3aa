package com.garrotia.android.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothChatFragment fragment;

    private void launch(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (BluetoothChatFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startListensAndShowsNotConnected() {
        launch(true);
        assertEquals(1, fragment.chatService.getState());
        assertEquals(activity.getString(R.string.title_not_connected), activity.getActionBar().getSubtitle());
    }
}
