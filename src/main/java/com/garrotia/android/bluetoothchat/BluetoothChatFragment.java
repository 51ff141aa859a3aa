/*
 * Runs a two-device Bluetooth chat screen that sends typed text and push-to-talk voice clips
 * through a BluetoothChatService and shows what comes back in a list. The lifecycle sets things up
 * in order: onCreate gets the local adapter, onCreateView and onViewCreated bind the views, and
 * onStart either asks the user to turn Bluetooth on or calls setupChat, which creates the message
 * adapter, the input listeners and the service. The service reports back through the handler
 * field, whose message codes drive the list, the action-bar subtitle, the menu icon and playback
 * of received audio. The handler writes the connected flag and connectedDeviceName; the options
 * menu and the sender-header logic read them. A broadcast receiver registered in onStart and
 * removed in onDestroy resets the service when any Bluetooth ACL link drops.
 */
package com.garrotia.android.bluetoothchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;
import com.garrotia.android.common.logger.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BluetoothChatFragment extends Fragment
{

    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_DISCOVERABLE = 12;
    /**
     * Created without an explicit Looper, so messages from the service are dispatched on the
     * thread that constructed the fragment and may touch the views directly.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message inputMessage) {

            // getActivity() is read once per message, because the fragment can be detached between
            // messages and later calls here would then see null.
            FragmentActivity activity = getActivity();
            ChatMessage tempChatMessage;
            // Once the host activity is finishing or gone, messages are not shown; only the
            // subtitle is reset.
            if(activity != null && !activity.isFinishing()){

                String recordedHeader;

                switch (inputMessage.what) {

                    // A message written by this device
                    case 3:

                        // The outgoing text arrives as raw bytes and is decoded with the platform
                        // default charset, the same one sendMessage used to encode it.
                        byte[] writeBuf = (byte[]) inputMessage.obj;
                        String writeMessage = new String(writeBuf);

                        // The literal header "me" and the true flag mark the entry as local;
                        // received entries use the remote name or a blank header with false.
                        MessageHeader writeMessageHeader = new MessageHeader("me", "secondary_color");
                        tempChatMessage = new ChatMessage(writeMessage, writeMessageHeader, true);
                        messageAdapter.add(tempChatMessage);
                        // Selecting the last index scrolls the list so the newest entry stays
                        // visible.
                        messageList.setSelection(messageList.getCount() - 1);
                        break;

                    // A message received from the remote device
                    case 2:
                        // Play a notification sound when the screen is off
                        if (android.os.Build.VERSION.SDK_INT < 20) {
                            // isScreenOn is used below API 20 and isInteractive from API 20 on;
                            // both branches play the default notification sound only when the
                            // device is not interactive, and any failure is just printed so the
                            // message is still shown.
                            if (!powerManager.isScreenOn()) {
                                try {
                                    Uri notification = RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    ringtone = RingtoneManager.getRingtone(getContext(),
                                            notification);
                                    ringtone.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {

                            if (!powerManager.isInteractive()) {
                                try {
                                    Uri notification = RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    ringtone = RingtoneManager.getRingtone(getContext(),
                                            notification);
                                    ringtone.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }


                        // For this code obj is a String, unlike codes 3 and 22, which carry byte
                        // arrays; a different payload type would throw ClassCastException here.
                        String readMessage = (String) inputMessage.obj;

                        // Only when the list is non-empty is delimiter replaced by the sender name
                        // of the newest entry; with an empty list it keeps its old value, which
                        // after a new connection is the reset value "_+_".
                        int messageCount = messageAdapter.getCount();
                        if (messageCount > 0) {
                            ChatMessage lastMessage = messageAdapter
                                    .getItemAt(messageCount - 1);
                            delimiter = messageAdapter.getSenderName(lastMessage);
                        }

                        // Show the sender name only when the previous message came from someone else
                        if (delimiter.equals(connectedDeviceName)
                                || delimiter.equals(" ")) {
                            // Consecutive messages from the remote side get a blank header.
                            // Example: right after connecting, delimiter is "_+_", which matches
                            // neither test, so the first received line shows the device name; if
                            // the next entry is also received and its sender name is that device
                            // name or " ", the header becomes " ".
                            recordedHeader = " ";
                        } else {
                            recordedHeader = connectedDeviceName;

                        }

                        MessageHeader readMessageHeader = new MessageHeader(recordedHeader, "secondary_color");

                        tempChatMessage = new ChatMessage(readMessage, readMessageHeader, false);
                        messageAdapter.add(tempChatMessage);
                        messageList.setSelection(messageList.getCount() - 1);
                        break;

                    // Name of the connected device
                    case 4:
                        // The stored name feeds both the "Connected to" toast and the subtitle set
                        // when state 3 arrives, so the subtitle shows whatever name was last
                        // stored here.
                        connectedDeviceName = inputMessage.getData().getString(
                                "device_name");
                        if (null != activity) {
                            Toast.makeText(activity,
                                    "Connected to " + connectedDeviceName,
                                    Toast.LENGTH_SHORT).show();


                        }
                        break;

                    case 5:

                        if (null != activity) {
                            Toast.makeText(activity,
                                    inputMessage.getData().getString("toast"),
                                    Toast.LENGTH_SHORT).show();
                        }

                        break;

                    // Connection state change
                    case 1:

                        // arg1 carries the service state; 3, 2, and 0 or 1 are handled, and any
                        // other value changes nothing.
                        switch (inputMessage.arg1) {

                            // Connected
                            case 3:
                                setSubtitle(getString(
                                        R.string.title_connected_to,
                                        connectedDeviceName));
                                // menu stays null until onCreateOptionsMenu runs, so a state
                                // change that comes before the menu exists only updates the
                                // subtitle.
                                if (menu != null) {
                                    menu.getItem(0)
                                            .setIcon(
                                                    ContextCompat.getDrawable(
                                                            getContext(),
                                                            R.drawable.ic_bluetooth_connected_ufo_green_24dp));
                                }


                                // Clearing the list and resetting delimiter on each new connection
                                // makes the first received message of the session show the sender
                                // name again.
                                messageAdapter.clear();
                                delimiter = "_+_";
                                // connected decides whether the scan menu item opens the device
                                // list or disconnects.
                                connected = true;

                                break;

                            // Connecting
                            case 2:
                                setSubtitleResource(R.string.title_connecting);

                                break;

                            case 1:
                            case 0:

                                // States 1 and 0 are handled the same way: "not connected"
                                // subtitle, disabled icon and connected cleared.
                                setSubtitleResource(R.string.title_not_connected);
                                if (menu != null) {
                                    menu.getItem(0)
                                            .setIcon(
                                                    ContextCompat.getDrawable(
                                                            getContext(),
                                                            R.drawable.ic_bluetooth_disabled_accent_24dp));
                                }
                                connected = false;

                                break;

                        }

                        break;

                    // A received audio file: store and play it
                    case 22:
                        // The whole clip arrives as one byte array; it is written to disk first
                        // because MediaPlayer is given a file path, not bytes.
                        byte[] readFileMessage = (byte[]) inputMessage.obj;

                        // A new player is created for each received file and released once it
                        // has played.
                        player = new MediaPlayer();
                        // The completion listener frees the player once playback ends, so each
                        // clip's player is released either here or in the catch block below.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });

                        try {
                            // Received clips always go to recording2.3gp, apart from the local
                            // recording.3gp, so playing a received clip never overwrites the
                            // user's own outgoing recording.
                            recording2Path = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/recording2.3gp";

                            File file2 = new File(recording2Path);

                            // An earlier clip at the same path is removed so the new bytes start
                            // from an empty file.
                            if (file2.exists())
                                file2.delete();

                            file2 = new File(recording2Path);
                            outputStream = new FileOutputStream(file2);
                            outputStream.write(readFileMessage);
                            outputStream.close();

                            // The data source is set only after close so the player reads the
                            // complete file.
                            player.setDataSource(recording2Path);

                            player.prepare();
                            player.start();

                        } catch (IOException e) {
                            e.printStackTrace();
                            // On any I/O failure while writing or preparing, the player is
                            // released here because its completion listener will never fire.
                            player.release();
                        }
                        break;

                    case 23:
                        // The size that comes before a file is not shown.
                        break;

                    // Codes 32 and 33 are accepted and dropped without any change to the screen.
                    case 32:
                    case 33:
                        break;

                }

            } else {
                // With no live activity the message payload is discarded and only the subtitle
                // reset is attempted, which itself returns early when getActivity() is null.
                setSubtitleResource(R.string.title_not_connected);
            }

        }
    };
    /**
     * Created in onCreate from the fragment's context.
     */
    AppPreferences sessionHelper;
    /**
     * Fetched in onStart and read only when a message is received, to decide whether to play the
     * notification sound.
     */
    PowerManager powerManager;
    private BroadcastReceiver disconnectReceiver;
    Ringtone ringtone;

    private ListView messageList;
    private EditText messageInput;
    private ImageButton sendButton;
    /**
     * Used only to clear the input field after a send.
     */
    private StringBuffer outBuffer;
    private BluetoothAdapter bluetoothAdapter = null;
    public BluetoothChatService chatService = null;
    private String connectedDeviceName = null;
    private boolean connected;
    private ImageButton recordButton;
    /**
     * Path of the clip recorded on this device and sent by sendFile; set in onCreateView.
     */
    private String recordingPath;
    /**
     * Path where received clips are written before playback; set in onCreateView and again for
     * each received clip.
     */
    private String recording2Path;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private FileOutputStream outputStream;
    /**
     * Kept from onCreateOptionsMenu so the handler can swap the icon of item 0 when the connection
     * state changes.
     */
    private Menu menu;
    MessageAdapter messageAdapter;
    private BluetoothDevice remoteDevice = null;
    private String referenceFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/reffFile.txt";
    private AdView adView;
    /**
     * Counts disconnects made from the menu only; disconnects from the broadcast receiver do not
     * change it.
     */
    private int messageCounter = 0;
    private com.google.android.gms.ads.g interstitialAd;

    /**
     * Reads the address that DeviceListActivity put in the result extras and asks the service to
     * connect; secure selects which kind of connection the service opens.
     */
    private void connectDevice(Intent data, boolean secure) {

        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth hardware address.
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        chatService.connect(remoteDevice, secure);
    }

    /**
     * Holds the sender name of the newest list entry when a message is received, or "_+_" after a
     * new connection; it decides whether a received message shows a header.
     */
    String delimiter = "_+_";

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId,
                                      KeyEvent event) {

            // Only the hardware Enter key reaches here as IME_NULL with an event, and acting only
            // on ACTION_UP sends once per key press instead of on both down and up; event is read
            // only after the IME_NULL check.
            if (actionId == EditorInfo.IME_NULL
                    && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }

            // Returning true for every action consumes it, so the editor takes no default action
            // of its own.
            return true;
        }
    };

    /**
     * Views are only inflated here; they are looked up in onViewCreated, which must run before
     * setupChat uses them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/recording.3gp";

        recording2Path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/recording2.3gp";

        return inflater.inflate(R.layout.fragment_bluetooth_chat, container,
                false);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routes each result by the request code it was started with; results with other codes are
        // ignored.
        switch (requestCode) {

            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The secure and insecure paths differ only in the flag passed on to
                    // connectDevice.
                    connectDevice(data, true);
                }
                break;

            case REQUEST_CONNECT_DEVICE_INSECURE:

                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;

            case REQUEST_ENABLE_BT:

                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth was just turned on, so chat setup runs here, because onStart
                    // skipped it while Bluetooth was off.
                    setupChat();
                } else {
                    AppLogger.log("BluetoothChatFragment", "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_SHORT).show();
                    // Declining to enable Bluetooth closes the host activity, since the screen has
                    // nothing to do without it.
                    getActivity().finish();
                }

                break;

            case REQUEST_DISCOVERABLE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.bluetooth_chat, menu);
        // The menu is stored for the handler's icon updates.
        this.menu = menu;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // These lookups need the inflated layout and fill the fields that setupChat and
        // sendMessage use later.
        messageList = view.findViewById(R.id.in);
        messageInput = view.findViewById(R.id.edit_text_out);
        sendButton = view.findViewById(R.id.button_send);
        recordButton = view.findViewById(R.id.spark_button);

        // Each permission is passed to Utils.requestPermissionIfNeeded before any recording is
        // attempted; recording itself asks again for storage access.
        Utils.requestPermissionIfNeeded(getActivity(), Manifest.permission.RECORD_AUDIO);
        Utils.requestPermissionIfNeeded(getActivity(), Manifest.permission.INTERNET);
        Utils.requestPermissionIfNeeded(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE);

        adView = view.findViewById(R.id.adView);

        c_2 adRequest = new c_2.a().a();

        // Start loading the ad in the background.
        adView.a(adRequest);

        // Every callback of this listener has an empty body, so ad events change nothing in the
        // fragment.
        adView.setAdListener(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void a(int code) {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {

            }

            @Override
            public void d() {

            }
        });

        interstitialAd = new com.google.android.gms.ads.g(getContext());
        interstitialAd.a("ca-app-pub-0000000000000000/0000000000");
        c_2 adRequest2 = new c_2.a().a();
        interstitialAd.a(adRequest2);

        // Of these callbacks only c() has a body, and it builds a fresh request object instead of
        // reusing adRequest2.
        interstitialAd.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void a(int code) {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                // Request the next interstitial
                interstitialAd.a(new c_2.a().a());
            }

            @Override
            public void d() {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled item ids return false so the host activity can still handle them.
        switch (item.getItemId()) {

            case R.id.secure_connect_scan:
                // Launch the DeviceListActivity to see devices and do scan
                if (!connected) {
                    // Not connected: open the device picker, and its result comes back through
                    // onActivityResult with REQUEST_CONNECT_DEVICE_SECURE.
                    Intent serverIntent = new Intent(getActivity(),
                            DeviceListActivity.class);

                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);

                } else {

                    // Connected: the same item acts as a disconnect button, which also restarts
                    // the service.
                    disconnect(true);

                    // With counts 1, 2, 3, 4 the remainder is 1, 2, 0, 1, so only the third, sixth
                    // and later multiples of three reach the showOffset check below.
                    messageCounter++;

                    // Show the interstitial on every third disconnect
                    int showOffset = messageCounter % 3;

                    interstitialAd.a();

                    if (showOffset == 0) {

                        if (interstitialAd.a()) {
                            interstitialAd.b();
                        } else {
                            AppLogger.log("TAG", "The interstitial wasn't loaded yet.");
                        }
                    }

                }
                return true;

            case R.id.discoverable:
                ensureDiscoverable();
                return true;

        }

        return false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and menu stays null.
        setHasOptionsMenu(true);
        connected = false;
        sessionHelper = new AppPreferences(getContext());
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Device does not support Bluetooth
        if (bluetoothAdapter == null) {
            // With no Bluetooth hardware the host activity is closed at once.
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, "Bluetooth is not available",
                    Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    /**
     * Stops the service with the given flag, forgets the remote device and calls start() again
     * right away, so the service is started anew rather than left stopped.
     */
    public void disconnect(boolean resume) {
        chatService.stop(resume);
        remoteDevice = null;
        chatService.start();
    }

    /**
     * Both subtitle helpers return quietly when the fragment is detached or the host has no action
     * bar; the cast assumes the host is an AppCompatActivity.
     */
    private void setSubtitleResource(int resource) {

        if (null == getActivity()) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        actionBar.setSubtitle(resource);

    }

    /**
     * Takes already formatted text, used where the subtitle includes the device name.
     */
    private void setSubtitle(CharSequence subtitle) {

        if (null == getActivity()) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (null == actionBar) {
            return;
        }

        actionBar.setSubtitle(subtitle);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on each start; the handler needs it before the first received message.
        powerManager = (PowerManager) getContext().getSystemService(
                Context.POWER_SERVICE);

        // While the enable request is pending, setupChat runs from the REQUEST_ENABLE_BT result
        // instead.
        if (!bluetoothAdapter.isEnabled()) {
            // The enable request is asynchronous; its outcome is handled by the REQUEST_ENABLE_BT
            // case in onActivityResult.
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (chatService == null) {
            setupChat();
        }

        // A new receiver is registered on every call, so the one from the last start is
        // unregistered first. onDestroy unregisters the last one and sets it to null, so it is
        // never unregistered twice, which would throw IllegalArgumentException.
        if (disconnectReceiver != null) {
            // The receiver from the last start is removed before a new one is created, so only one
            // is ever registered.
            getContext().unregisterReceiver(disconnectReceiver);
        }
        disconnectReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // The filter matches any device's ACL disconnect, so a link drop from any
                // Bluetooth device resets the chat service, not only one from remoteDevice.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    disconnect(true);
                    // The toast is skipped while the host is finishing.
                    if (!getActivity().isFinishing()) {
                        Toast.makeText(context, "Device Disconnected",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        getContext().registerReceiver(disconnectReceiver, filter);

    }

    /**
     * Creates the service last among the chat objects; once chatService is non-null, onStart no
     * longer calls this method on later starts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupChat() {
        AppLogger.log("BluetoothChatFragment", "setupChat()");

        // Initialize the array adapter for the conversation thread
        messageAdapter = new MessageAdapter(getContext());

        // The list shows whatever the handler adds to messageAdapter, so the adapter must exist
        // before the service can send any message.
        messageList.setAdapter(messageAdapter);

        // Initialize the compose field with a listener for the return key
        messageInput.setOnEditorActionListener(editorActionListener);

        // Initialize the send button with a listener that for click events
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                View view = getView();

                if (null != view) {
                    // The text is read again from the view by id at click time instead of through
                    // the messageInput field.
                    TextView textView = view
                            .findViewById(R.id.edit_text_out);
                    String message = textView.getText().toString();
                    sendMessage(message);
                }

            }
        });

        // Initialize the BluetoothChatService to perform bluetooth connections
        chatService = new BluetoothChatService(getActivity(), handler);

        // Initialize the buffer for outgoing messages
        outBuffer = new StringBuffer("");

        // Push-to-talk: press starts a recording and release stops it and sends the file; other
        // touch actions return false and leave recording unchanged.
        recordButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    // Button pressed: start recording
                    case MotionEvent.ACTION_DOWN:

                        try {
                            // Storage access is asked for before each recording, since the output
                            // path is on external storage.
                            Utils.requestPermissionIfNeeded(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            recorder = new MediaRecorder();

                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                            // Each new recording overwrites the previous clip at the same path.
                            recorder.setOutputFile(recordingPath);

                            recorder.prepare();
                            recorder.start();
                            Toast.makeText(getContext(), "Recording started",
                                    Toast.LENGTH_SHORT).show();

                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed prepare the recorder is released and cleared, so the
                            // release branch below finds null.
                            recorder.release();
                            recorder = null;
                        }

                        return true;

                    // Button released: stop recording and send the file
                    case MotionEvent.ACTION_UP:

                        try {
                            // If recording never started, recorder is null and stop throws
                            // NullPointerException; a recording stopped too soon makes stop throw
                            // RuntimeException. Both are caught below, so nothing is sent.
                            recorder.stop();
                            recorder.release();
                            recorder = null;
                            Toast.makeText(getContext(), "Audio Recorder successfully",
                                    Toast.LENGTH_SHORT).show();

                            // The clip is sent only after the recorder has been stopped and
                            // released, so the file is complete.
                            sendFile(recordingPath);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            if (recorder != null) {
                                recorder.release();
                                recorder = null;
                            }
                        }

                        return true;

                    default:

                        return false;
                }
            }
        });

    }

    private void ensureDiscoverable() {

        // If the device is not in discoverable mode already
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // Create the intent, allowing the device to be discoverable for 300 seconds

            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The request is launched with startActivity, so no result for it reaches
            // onActivityResult.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

            startActivity(discoverableIntent);
        }
    }

    private void sendMessage(String message) {

        // Check if connected
        if (chatService.getState() != 3) {
            // 3 is the service state the handler treats as connected; in any other state the text
            // is kept in the field and a toast is shown instead.
            if (!getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.not_connected,
                        Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // Empty input sends nothing and leaves the field as it is.
        if (message.length() > 0) {

            // get the message bytes and tell the BluetoothChatService to write
            byte[] asciiBytes = "256".getBytes();

            // Send the "256" marker before the text
            chatService.sendBytes(asciiBytes);

            // Text is encoded with the platform default charset; the handler decodes the written
            // bytes the same way.
            byte[] send = message.getBytes();

            chatService.write(send);

            // Reset out string buffer to zero and clear the edit text field
            outBuffer.setLength(0);

            // Clearing happens only after both writes, so the field is emptied only when a send
            // was attempted.
            messageInput.setText(outBuffer);

        }

    }

    private void sendFile(String path) {

        // == Service State ==
        if (chatService.getState() != 3) {
            // Unlike sendMessage, a failed file send also calls start() on the service before
            // showing the toast.
            chatService.start();
            if (!getActivity().isFinishing()) {
                Toast.makeText(getContext(), R.string.not_connected,
                        Toast.LENGTH_SHORT).show();

            }

            return;
        }

        File file1 = new File(path);
        // == Get File Size
        String fileSize = String.valueOf(file1.length());
        // File.length() is a long and returns 0 for a missing file, which skips the send; a length
        // above Integer.MAX_VALUE (2147483647) makes parseInt throw NumberFormatException.
        int fileSize2 = Integer.parseInt(fileSize);
        // == Get File Size

        if (fileSize2 > 0) {

            // Send the file size first
            byte[] bytes1 = fileSize.getBytes();

            // The size goes first as decimal ASCII text, so a 4821-byte clip sends the four bytes
            // of "4821" before any content; a failure here is printed and the content is still
            // sent.
            try {

                chatService.sendBytes(bytes1);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ContentResolver cr = getActivity().getContentResolver();

                InputStream is = cr.openInputStream(Uri.fromFile(file1));

                // Content is read in chunks of up to 1024 bytes.
                byte[] buffer = new byte[1024];
                int r = 0;

                while ((r = is.read(buffer)) > 0) {

                    // Only the r bytes read are passed on; a 4821-byte clip goes out as four
                    // writes of 1024 and one of 725.
                    chatService.writeWithLength(buffer, r);

                }

                chatService.writeFromStream(is, fileSize2);
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // chatService is null until setupChat has run, for example while the Bluetooth enable
        // request is still pending.
        if (chatService != null) {

            // State 0 is one of the not-connected values in the handler; only then is the service
            // started here, so a live or pending connection is left alone.
            if (chatService.getState() == 0) {

                chatService.start();

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Setting the field to null after unregistering keeps a later onStart from unregistering
        // the same receiver a second time.
        if (disconnectReceiver != null) {
            getContext().unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }

    }

}
