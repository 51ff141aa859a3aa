/*
 * Exercises the chat app end to end under Robolectric. Each test launches MainActivity, takes the
 * BluetoothChatFragment from the container, and acts as the peer: it feeds frames into a shadow
 * socket's input and reads the app's frames from its output sink. The service works on its own
 * threads, so await() alternates short sleeps with idling the main looper until a condition holds.
 * Frames follow the service's format, a four-byte length and then the bytes, with a "256" frame
 * before each text and a size frame before each file.
 */
package com.garrotia.android.bluetoothchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Drives the app from MainActivity, with Robolectric's Bluetooth shadows as the radio and the test
 * as the peer at the other end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {

    /**
     * A well-formed 17-character address, so DeviceListActivity's cut of the last 17 characters
     * returns it whole.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The remote device for ADDRESS; launch() names it "Peer", the name the app shows in its
     * toasts and subtitles.
     */
    private final BluetoothDevice peer = adapter.getRemoteDevice(ADDRESS);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothChatFragment fragment;

    private void launch(boolean bluetoothOn) {
        // Bluetooth is set on or off before the activity is built, because the fragment checks it
        // while starting up.
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf(peer).setName("Peer");
        // The audio, network and storage permissions are granted up front, so the permission
        // checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (BluetoothChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Delivers messages the service posted while starting, such as the state change, so that
        // the subtitle shows them.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the service's threads work, until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 300 times with 10 ms sleeps, about three seconds, before the final assert
        // fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A last idle delivers any message posted after the final check; if the condition still
        // does not hold, the assert fails the test.
        idle();
        assertTrue(condition.call());
    }

    private void awaitState(int state) throws Exception {
        // Reads the fragment's chatService directly, which is null until Bluetooth is on, so this
        // is called only after the service exists.
        await(() -> fragment.chatService.getState() == state);
    }

    private CharSequence subtitle() {
        return activity.getSupportActionBar().getSubtitle();
    }

    /** The peer connects to the listening service; returns the app's end of the socket. */
    private ShadowBluetoothSocket connectPeer() throws Exception {
        // The accept thread keeps the server socket in its closeable field.
        Object acceptThread = ReflectionHelpers.getField(fragment.chatService, "acceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "closeable");
        // deviceConnected hands a socket to the pending accept() and returns it; its shadow
        // exposes both directions of the stream.
        ShadowBluetoothSocket socket = shadowOf(shadowOf(server).deviceConnected(peer));
        // State 3 is set once connected() has replaced the accept thread with a connected thread.
        awaitState(3);
        return socket;
    }

    private static void frame(DataOutputStream out, byte[] bytes) throws Exception {
        // writeInt is big-endian, so for example "256" goes out as 0, 0, 0, 3 and then its three
        // bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Reads what the app wrote, which is all there already: a read past it would wait forever. */
    private static byte[] readFrame(DataInputStream in) throws Exception {
        // The length and the body must already be buffered, or readInt and readFully would block
        // the test thread with nothing left to write them.
        assertTrue(in.available() >= 4);
        byte[] bytes = new byte[in.readInt()];
        assertTrue(in.available() >= bytes.length);
        in.readFully(bytes);
        return bytes;
    }

    private void sendFromPeer(ShadowBluetoothSocket socket, String text) throws Exception {
        // What is fed here is what the app's read loop sees: the "256" frame sets its text flag,
        // and the next frame becomes a received text.
        DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
        frame(out, "256".getBytes());
        frame(out, text.getBytes());
        // Rows are counted first, because the text reaches the adapter through the handler on the
        // main looper, after the read thread gets it.
        int count = fragment.messageAdapter.getCount();
        await(() -> fragment.messageAdapter.getCount() == count + 1);
    }

    private String lastHeader() {
        MessageAdapter messages = fragment.messageAdapter;
        // The header of the newest row, which is "me", the peer's name, or " " when the name is
        // hidden.
        return messages.getSenderName(messages.getItemAt(messages.getCount() - 1));
    }

    @Test
    public void startListensAndShowsNotConnected() {
        launch(true);
        assertNotNull(activity.findViewById(R.id.in));
        // State 1 means listening, since start() ran when the fragment came up with Bluetooth on.
        assertEquals(1, fragment.chatService.getState());
        assertEquals(activity.getString(R.string.title_not_connected), subtitle());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        launch(false);
        // With Bluetooth off, the fragment asks for it to be enabled and creates no service until
        // the result comes back.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertNull(fragment.chatService);

        controller.pause();
        // The result arrives between pause and resume, and by resume the service exists and
        // listens.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(1, fragment.chatService.getState());

        // Each start asks again while Bluetooth is off; each request is answered once.
        controller.pause().stop().restart().resume();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A refusal toasts and finishes the activity.
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectItemPicksADeviceAndConnects() throws Exception {
        launch(true);
        // Bonded devices are set before the device list is built, because its onCreate reads them
        // only once.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        shadowOf(activity).clickMenuItem(R.id.secure_connect_scan);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // The device list is built from the intent the fragment started, and a tap on the first
        // row returns the peer's address.
        DeviceListActivity deviceList = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView devices = deviceList.getListView();
        assertEquals("Peer\n" + ADDRESS, devices.getItemAtPosition(0));
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(deviceList).getResultCode());

        ShadowBluetoothSocket socket = shadowOf(peer.createRfcommSocketToServiceRecord(null));
        // blockConnect holds the app's connect(), so the connecting subtitle, state 2, can be
        // checked before unblockConnect lets it reach state 3.
        socket.blockConnect();
        // Feeds the device list's result to the activity, which passes it on to the fragment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(deviceList).getResultIntent());
        idle();
        assertEquals(activity.getString(R.string.title_connecting), subtitle());
        socket.unblockConnect();
        awaitState(3);
        assertEquals("connected to Peer", subtitle());
        assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
        // The first menu item changes to the connected icon.
        assertEquals(R.drawable.ic_bluetooth_connected_ufo_green_24dp, shadowOf(
                shadowOf(activity).getOptionsMenu().getItem(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void peerConnectsToTheListeningService() throws Exception {
        launch(true);
        connectPeer();
        assertEquals("connected to Peer", subtitle());
        assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsTypedTextToThePeer() throws Exception {
        launch(true);
        EditText input = activity.findViewById(R.id.edit_text_out);
        input.setText("offline");
        activity.findViewById(R.id.button_send).performClick();
        // Before any connection, a send only toasts not_connected.
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

        DataInputStream sink = new DataInputStream(connectPeer().getOutputStreamSink());
        input.setText("");
        activity.findViewById(R.id.button_send).performClick();
        // An empty text sends nothing: the sink stays empty.
        assertEquals(0, sink.available());

        input.setText("hello");
        activity.findViewById(R.id.button_send).performClick();
        // Each text goes out as two frames, the "256" marker and then the text.
        assertEquals("256", new String(readFrame(sink)));
        assertEquals("hello", new String(readFrame(sink)));
        assertEquals("", input.getText().toString());
        input.setText("again");
        // Enter in the input field sends as well, with both the down and the up event dispatched.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("256", new String(readFrame(sink)));
        assertEquals("again", new String(readFrame(sink)));
        idle();
        // Both sent texts become rows of this device's own, because write() posts each successful
        // send back through the handler as message 3.
        assertEquals(2, fragment.messageAdapter.getCount());
        assertEquals("me", lastHeader());
        assertTrue(fragment.messageAdapter.getItemAt(0).isMine());
    }

    @Test
    public void receivedTextsShowTheSenderOncePerRun() throws Exception {
        launch(true);
        ShadowBluetoothSocket socket = connectPeer();
        sendFromPeer(socket, "hi");
        assertEquals("Peer", lastHeader());
        assertEquals("hi", fragment.messageAdapter.getItemAt(0).getText());
        // While the screen is interactive, a received text plays no ringtone.
        assertNull(fragment.ringtone);

        // Every media source gets a 1000 ms duration, so the shadow player can prepare the
        // ringtone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        sendFromPeer(socket, "again");
        // A second text in a row from the same sender hides the name behind " ", and with the
        // screen off a ringtone is created.
        assertEquals(" ", lastHeader());
        assertNotNull(fragment.ringtone);

        EditText input = activity.findViewById(R.id.edit_text_out);
        input.setText("mine");
        activity.findViewById(R.id.button_send).performClick();
        idle();
        // A text of this device's own in between makes the next received text show the sender's
        // name again.
        sendFromPeer(socket, "back");
        assertEquals("Peer", lastHeader());
    }

    @Test
    public void talkButtonRecordsAndSendsTheFile() throws Exception {
        launch(true);
        pressTalk();
        // Pressing talk while only listening leaves state 1 and toasts not_connected.
        assertEquals(1, fragment.chatService.getState());
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

        DataInputStream sink = new DataInputStream(connectPeer().getOutputStreamSink());
        byte[] voice = new byte[600];
        voice[599] = 7;
        // 600 bytes with a non-zero last byte are written where the app reads its recording, so a
        // short read would show.
        Files.write(new File(Environment.getExternalStorageDirectory(), "recording.3gp").toPath(), voice);
        pressTalk();
        // The size goes first as the text "600", then the whole file as one frame, and nothing
        // follows it.
        assertEquals("600", new String(readFrame(sink)));
        assertArrayEquals(voice, readFrame(sink));
        assertEquals(0, sink.available());
    }

    private void pressTalk() {
        android.view.View talk = activity.findViewById(R.id.spark_button);
        // A down and then an up touch on the talk button.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void receivedVoiceIsStoredAndPlayed() throws Exception {
        launch(true);
        ShadowBluetoothSocket socket = connectPeer();
        File received = new File(Environment.getExternalStorageDirectory(), "recording2.3gp");
        // Gives the shadow player a 1000 ms duration for the file the app writes received voice
        // to, so that it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] voice = new byte[2500];
        for (int i = 0; i < voice.length; i++) {
            // Each byte holds its index cut to a byte, so any bytes that are lost or reordered
            // fail the comparison.
            voice[i] = (byte) i;
        }
        DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
        // The "2500" size frame puts the read loop into file mode until 2500 bytes have arrived.
        frame(out, "2500".getBytes());
        // Sends 1024, 1024 and 452 bytes in three frames; the file is complete on the third, when
        // its size reaches 2500.
        for (int offset = 0; offset < voice.length; offset += 1024) {
            out.writeInt(Math.min(1024, voice.length - offset));
            out.write(voice, offset, Math.min(1024, voice.length - offset));
        }
        // The player field is set once the fragment has stored and started the received file.
        await(() -> ReflectionHelpers.getField(fragment, "player") != null);
        assertArrayEquals(voice, Files.readAllBytes(received.toPath()));
        MediaPlayer player = ReflectionHelpers.getField(fragment, "player");
        assertTrue(player.isPlaying());
        // Moving the clock two seconds, past the 1000 ms duration, lets playback finish, and the
        // released player ends in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void connectItemDisconnectsWhenConnected() throws Exception {
        launch(true);
        connectPeer();
        shadowOf(activity).clickMenuItem(R.id.secure_connect_scan);
        // While connected, the connect item disconnects, and the service goes back to listening.
        awaitState(1);
        assertEquals(activity.getString(R.string.title_not_connected), subtitle());
        assertEquals(R.drawable.ic_bluetooth_disabled_accent_24dp, shadowOf(
                shadowOf(activity).getOptionsMenu().getItem(0).getIcon()).getCreatedFromResId());
        // Later the latest toast is still the connect one: stop() ended the connected thread
        // first, so failed() ignores its read error.
        Thread.sleep(100);
        idle();
        assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peerDisconnectAndLostConnectionListenAgain() throws Exception {
        launch(true);
        connectPeer();
        // Takes the connected activity through stop and restart before the disconnect broadcast
        // arrives.
        controller.pause().stop().restart().resume();
        int toasts = ShadowToast.shownToastCount();
        // An ACL disconnect makes the app toast once and listen again; the toast count shows
        // exactly one new toast.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertEquals(1, fragment.chatService.getState());
        assertEquals("Device Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // Closing the feeder ends the app's read with an IOException, and failed() toasts and
        // starts listening again.
        connectPeer().getInputStreamFeeder().close();
        awaitState(1);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());

        // A loss that comes after the screen is gone is not shown.
        ShadowBluetoothSocket socket = connectPeer();
        // The activity is destroyed before the loss; the service still returns to listening.
        controller.pause().stop().destroy();
        socket.getInputStreamFeeder().close();
        awaitState(1);
    }

    @Test
    public void failedConnectIsToldAndListensAgain() throws Exception {
        launch(true);
        // The peer's socket is closed beforehand, so the app's connect() fails and failed() toasts
        // and listens again.
        peer.createRfcommSocketToServiceRecord(null).close();
        Intent result = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS);
        // onActivityResult is called directly, as if a device pick had returned.
        fragment.onActivityResult(1, Activity.RESULT_OK, result);
        await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        awaitState(1);
    }

    @Test
    public void discoverableItemAsksOnlyWhenNotDiscoverable() {
        launch(true);
        shadowOf(activity).clickMenuItem(R.id.discoverable);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // The discoverable request asks for 300 seconds.
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(activity).clickMenuItem(R.id.discoverable);
        // When already discoverable, the item starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
