package hu.talrato.gatemanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial-port (SPP) client of one gate controller. The RFCOMM socket is connected and then read on
 * a background thread; the screen's handler gets CClass's message codes: MESSAGE_DEVICE_NAME once
 * connected, MESSAGE_READ for each read (arg1 the byte count, obj the bytes), MESSAGE_WRITE after
 * each write (obj the bytes written), MESSAGE_UNABLE when the connection fails and
 * MESSAGE_DEVICE_LOST when an open connection drops.
 */
class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private Thread mThread;
    private volatile boolean stopped;

    BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    synchronized void connect(final BluetoothDevice device) {
        stopped = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in;
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    synchronized (BluetoothService.this) {
                        if (stopped) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                        mOutStream = socket.getOutputStream();
                        in = socket.getInputStream();
                    }
                } catch (IOException e) {
                    if (!stopped) mHandler.obtainMessage(CClass.MESSAGE_UNABLE).sendToTarget();
                    return;
                }
                mHandler.obtainMessage(CClass.MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();

                byte[] buffer = new byte[1024];
                try {
                    int bytes;
                    while ((bytes = in.read(buffer)) >= 0) {
                        mHandler.obtainMessage(CClass.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                    }
                } catch (IOException e) {
                    // reported below unless stop() closed the connection
                }
                if (!stopped) mHandler.obtainMessage(CClass.MESSAGE_DEVICE_LOST).sendToTarget();
            }
        });
        mThread.start();
    }

    /** Writes to the open connection; does nothing while not connected. */
    synchronized void write(byte[] out) {
        if (mOutStream == null) return;
        try {
            mOutStream.write(out);
            mOutStream.flush();
        } catch (IOException e) {
            return;
        }
        mHandler.obtainMessage(CClass.MESSAGE_WRITE, -1, -1, out).sendToTarget();
    }

    /** Closes the connection quietly. */
    synchronized void stop() {
        stopped = true;
        mOutStream = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
            mSocket = null;
        }
        if (mThread != null) mThread.interrupt();
    }
}
