/*
 * Keeps one process-wide TCP connection to a device. init starts a thread that opens the socket,
 * keeps its streams, calls the listener's onCreate and then loops, passing each chunk it reads to
 * onReceive. sendMessage queues writes on a single-thread executor, so they go out in call order
 * and off the caller's thread. releaseResource holds the same lock as sendMessage. It stops
 * reading, gives queued sends up to one second to finish, then closes the streams and the socket.
 * init must run before releaseResource, which uses the thread and executor that init creates.
 */
package com.obdafen.hndevice.socket;

import android.util.Log;

import com.obdafen.hndevice.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HnTcp {
    private static final String TAG = "CCC-HnTcp";
    /**
     * Read once when the class loads, so setting the system property later has no effect on this
     * value.
     */
    public static final String DEVICE_HOST = System.getProperty("drone.host", "192.168.1.1");
    public static final int TCP_PORT = 5252;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Set true only after both streams exist. End of stream clears isRead but leaves isConnect
     * true, so sends are still queued until releaseResource runs.
     */
    private boolean isRead;
    private boolean isConnect;
    private static final HnTcp hnTcp = new HnTcp();
    private OnHnTcpListener mOnHnTcpListener;
    private ExecutorService singleThreadExecutor;
    /**
     * Marks the current connection attempt; the connecting thread checks it under the lock to find
     * out whether a release made it stale.
     */
    private volatile Thread readThread;
    private final Object lock = new Object();

    private HnTcp() {}

    public static HnTcp getInstance() {
        return hnTcp;
    }

    /**
     * The read thread starts before the executor exists. Sends made before the socket opens are
     * dropped, because isConnect is still false. Calling init twice without a release starts a
     * second thread and replaces the executor.
     */
    public void init() {
        initReadThread();
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    private void initReadThread() {
        readThread = new Thread(() -> {
            Log.d(TAG, "run: createHNTCP");
            try {
                // Blocks until connected or failed; on failure the catch below ends the thread
                // with no fields set and no callback.
                Socket socket = new Socket(DEVICE_HOST, TCP_PORT); //单独一条线程实现TCP连接
                synchronized (lock) {
                    // A release while this thread was connecting made it stale: its socket is
                    // closed, and the fields stay free for the thread that a later init starts.
                    if (readThread != Thread.currentThread()) {
                        socket.close();
                        return;
                    }
                    this.socket = socket;
                }

                outputStream = socket.getOutputStream(); //获取一个输出流，向服务端发送信息
                inputStream = socket.getInputStream();//获取一个输入流，接收服务端的信息
                isConnect = true;
                isRead = true;
                // Runs on this read thread before any data is read, so the listener may send from
                // onCreate.
                if (mOnHnTcpListener != null) {
                    mOnHnTcpListener.onCreate();
                }
                // Blocks here until end of stream or an IOException; closing the socket in
                // releaseResource makes the blocked read throw, which ends the thread through the
                // catch.
                receive();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "connect: TCP异常" + e.toString());
            }
        });
        readThread.start();
    }

    private void receive() throws IOException {
        // Chunks follow TCP reads, not device messages. If 1500 bytes are pending, the loop
        // delivers 1024 and then 476, and two short messages may arrive as one chunk.
        byte[] buffer = new byte[1024];
        while (isRead) {
            int length = inputStream.read(buffer);
            if (length < 0) {
                isRead = false;
                Log.d(TAG, "run: tcp Read false;");
                break;
            }
            // The copy gives the listener its own array; the buffer is overwritten on the next
            // read.
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            Log.d(TAG, "receive: length: " + length + "  ---  " + CommonUtils.bytesToHexString(data));
            // The listener is read once, so a setOnHnTcpListener(null) between the check and the
            // call cannot lead to a call through null.
            OnHnTcpListener listener = mOnHnTcpListener;
            if (listener != null) {
                listener.onReceive(data, length);
            }
        }
    }

    /**
     * When not connected or already released, the data is dropped without any signal to the
     * caller.
     */
    public void sendMessage(final byte[] data) {
        synchronized (lock) {
            if (isConnect && singleThreadExecutor != null && outputStream != null) {
                // The task keeps the stream it was queued for: releaseResource nulls the field.
                final OutputStream outputStream = this.outputStream;
                singleThreadExecutor.execute(() -> {
                    try {
                        outputStream.write(data);
                        outputStream.flush();
                        Log.d(TAG, "sendMessage: " + CommonUtils.bytesToHexString(data));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    public void releaseResource() {
        synchronized (lock) {
            try {
                isConnect = false;
                isRead = false;
                // Interrupting does not unblock a socket read; the read ends when the socket
                // closes below. Nulling the field makes a thread that is still connecting treat
                // itself as stale.
                readThread.interrupt();
                readThread = null;
                singleThreadExecutor.shutdown();
                // Sends already queued, such as the close-connect message, go out before the
                // stream closes.
                singleThreadExecutor.awaitTermination(1, TimeUnit.SECONDS);
                // From here on, sendMessage sees no executor and drops data.
                singleThreadExecutor = null;
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "releaseResource: HnTcp释放资源失败");
            }
        }
    }

    /**
     * Stored without the lock; the read thread picks up the new value on its next chunk.
     */
    public void setOnHnTcpListener(OnHnTcpListener listener) {
        mOnHnTcpListener = listener;
    }

    public boolean isConnect() {
        return isConnect;
    }
}
