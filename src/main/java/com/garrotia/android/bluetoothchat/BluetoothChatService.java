package com.garrotia.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrotia.android.common.logger.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Listens for a peer, connects to one, and sends and reads texts and voice files over RFCOMM,
 * each on a thread of its own. States: 0 none, 1 listening, 2 connecting, 3 connected. The
 * handler gets 1 for a state change (arg1 the state), 2 for a received text, 3 for a written
 * text, 4 for the peer's name, 5 for a toast, 22 for a received file and 23 for a file's size.
 *
 * RFCOMM keeps no boundaries between writes, so each write goes out as one frame: its length,
 * then its bytes.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "BluetoothChat";
    private static final UUID APP_UUID = UUID.fromString("e258ffea-cade-4b1f-ab96-1333c4daa2ea");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private int state;
    private SocketThread acceptThread;
    private SocketThread connectThread;
    private SocketThread connectedThread;

    public BluetoothChatService(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /**
     * A thread that owns one socket. Ending it closes the socket, and the interrupt wakes a read
     * or an accept that the close leaves blocked.
     */
    private abstract static class SocketThread extends Thread {
        final Closeable closeable;

        SocketThread(Closeable closeable) {
            this.closeable = closeable;
        }

        void end() {
            close(closeable);
            interrupt();
        }
    }

    private static SocketThread end(SocketThread thread) {
        if (thread != null) {
            thread.end();
        }
        return null;
    }

    private static void close(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            AppLogger.log(TAG, "close() failed: " + e);
        }
    }

    public synchronized int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Posts what with one string in its Bundle: 4 the "device_name", 5 the "toast".
     */
    private void post(int what, String key, String value) {
        Message message = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString(key, value);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Ends any connect or connected thread and listens for one incoming connection.
     */
    public synchronized void start() {
        connectThread = end(connectThread);
        connectedThread = end(connectedThread);
        if (acceptThread == null) {
            try {
                final BluetoothServerSocket serverSocket =
                        adapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
                acceptThread = new SocketThread(serverSocket) {
                    @Override
                    public void run() {
                        try {
                            BluetoothSocket socket = serverSocket.accept();
                            connected(socket, socket.getRemoteDevice(), this);
                        } catch (IOException e) {
                            AppLogger.log(TAG, "Listening ended: " + e);
                        }
                    }
                };
                acceptThread.start();
            } catch (IOException e) {
                AppLogger.log(TAG, "listen() failed: " + e);
            }
        }
        setState(1);
    }

    /**
     * Ends a pending connect and the current connection, then connects to the device.
     */
    public synchronized void connect(final BluetoothDevice device, boolean secure) {
        connectThread = end(connectThread);
        connectedThread = end(connectedThread);
        setState(2);
        try {
            final BluetoothSocket socket = secure
                    ? device.createRfcommSocketToServiceRecord(APP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(APP_UUID);
            connectThread = new SocketThread(socket) {
                @Override
                public void run() {
                    adapter.cancelDiscovery();
                    try {
                        socket.connect();
                        connected(socket, device, this);
                    } catch (IOException e) {
                        failed(this, "Unable to connect device");
                    }
                }
            };
            connectThread.start();
        } catch (IOException e) {
            post(5, "toast", "Unable to connect device");
            start();
        }
    }

    /**
     * Takes the socket that the thread connected, unless stop() or a newer connection ended that
     * thread meanwhile, and reads from it.
     */
    private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device,
                                        Thread thread) {
        if (thread != acceptThread && thread != connectThread) {
            close(socket);
            return;
        }
        if (thread == connectThread) {
            connectThread = null;
        }
        connectThread = end(connectThread);
        acceptThread = end(acceptThread);
        connectedThread = new SocketThread(socket) {
            @Override
            public void run() {
                read(socket, this);
            }
        };

        post(4, "device_name", device.getName());
        setState(3);
        connectedThread.start();
    }

    /**
     * A failed connect or a lost connection is told and followed by listening again, unless
     * stop() or a newer connection ended the thread.
     */
    private synchronized void failed(Thread thread, String text) {
        if (thread == connectThread || thread == connectedThread) {
            post(5, "toast", text);
            start();
        }
    }

    /**
     * Ends every thread and socket. The fragment calls start() right after.
     */
    public synchronized void stop(boolean resume) {
        acceptThread = end(acceptThread);
        connectThread = end(connectThread);
        connectedThread = end(connectedThread);
        setState(0);
    }

    /**
     * Reads whole frames: "256" announces that the next frame is a text, any other number is the
     * size of a file whose bytes follow in as many frames as it takes.
     */
    private void read(BluetoothSocket socket, Thread thread) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            boolean text = false;
            int fileSize = 0;
            ByteArrayOutputStream file = null;
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (file != null) {
                    file.write(frame);
                    if (file.size() >= fileSize) {
                        handler.obtainMessage(22, fileSize, -1, file.toByteArray()).sendToTarget();
                        file = null;
                    }
                } else if (text) {
                    handler.obtainMessage(2, new String(frame)).sendToTarget();
                    text = false;
                } else if (new String(frame).equals("256")) {
                    text = true;
                } else {
                    fileSize = Integer.parseInt(new String(frame));
                    handler.obtainMessage(23, frame.length, -1, frame).sendToTarget();
                    file = new ByteArrayOutputStream();
                }
            }
        } catch (IOException e) {
            failed(thread, "Device connection was lost");
        }
    }

    /**
     * Sends the first count bytes as one frame; nothing when not connected.
     */
    private synchronized boolean send(byte[] buffer, int count) {
        if (state != 3) {
            return false;
        }
        try {
            DataOutputStream out = new DataOutputStream(
                    ((BluetoothSocket) connectedThread.closeable).getOutputStream());
            out.writeInt(count);
            out.write(buffer, 0, count);
            out.flush();
            return true;
        } catch (IOException e) {
            AppLogger.log(TAG, "write() failed: " + e);
            return false;
        }
    }

    /**
     * Sends a marker or a file's size.
     */
    public void sendBytes(byte[] bytes) {
        send(bytes, bytes.length);
    }

    /**
     * Sends a text, which the handler then shows as written by this device.
     */
    public void write(byte[] bytes) {
        if (send(bytes, bytes.length)) {
            handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
        }
    }

    public void writeWithLength(byte[] buffer, int count) {
        send(buffer, count);
    }

    /**
     * Sends what the stream still holds, up to size bytes.
     */
    public void writeFromStream(InputStream stream, int size) throws IOException {
        byte[] rest = new byte[size];
        int count = 0;
        for (int r; count < size && (r = stream.read(rest, count, size - count)) > 0; ) {
            count += r;
        }
        if (count > 0) {
            send(rest, count);
        }
    }
}
