/*
 * Sends and receives Parcel-based messages over a LocalSocket using two background threads. Sender
 * takes requests from a blocking queue and writes each marshalled Parcel after a 4-byte big-endian
 * length. DataReceiver reads frames in the same format, unmarshalls them and forwards query
 * responses to a Handler as Messages. Both threads start in the constructor and share the one
 * socket, so it must already be connected. close() only sets stop flags, and the sending thread is
 * woken with a placeholder request.
 */
package com.galtator.frameworkplugin.socket;

import android.net.LocalSocket;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import com.galtator.exsocket.ArgsParcel;
import com.galtator.frameworkplugin.utils.LogUtils;
import com.galtator.frameworkplugin.utils.PluginConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class PluginSession implements Closeable {
    private Sender mSender;
    private DataReceiver mDataReceiver;

    /**
     * Both threads start here, before the constructor returns, so frames can arrive on the Handler
     * at once.
     */
    public PluginSession(LocalSocket socket, Handler handler) {
        mSender = new Sender(socket);
        new Thread(mSender, "SampleDataSend").start();

        mDataReceiver = new DataReceiver(socket, handler);
        new Thread(mDataReceiver, "SampleDataReceiver").start();
    }

    public void sendData(PluginRequest req) {
        if (null != mSender) {
            mSender.sendData(req);
        }
    }

    public static class Sender implements Runnable, Closeable {

        private LocalSocket mSocket;
        private LinkedBlockingQueue<PluginRequest> mReqQueue;
        /**
         * Reused for every frame and touched only by the sending thread.
         */
        private byte[] dataLength = new byte[4];
        /**
         * Volatile because close() and sendData() run on other threads than run().
         */
        private volatile boolean mIsClose = false;

        public Sender(LocalSocket socket) {
            mReqQueue = new LinkedBlockingQueue<>();
            mSocket = socket;
        }

        /**
         * The queue is unbounded, so put() does not wait for capacity. Requests queued before
         * close but taken after it are dropped by the check in run().
         */
        public void sendData(PluginRequest req) {
            if (mIsClose) {
                LogUtils.d("session closed, request dropped");
                return;
            }
            try {
                mReqQueue.put(req);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            OutputStream os = null;
            try {
                os = mSocket.getOutputStream();
                while (!mIsClose) {
                    try {
                        // Blocks until a request arrives. The placeholder offered by close() ends
                        // the wait, and the mIsClose re-check keeps it from being written.
                        PluginRequest req = mReqQueue.take();
                        if (null != req && !mIsClose) {
                            byte[] data = req.mParcel.marshall();
                            // The request's Parcel is recycled and cleared here, so a
                            // PluginRequest can be sent only once.
                            req.mParcel.recycle();
                            req.mParcel = null;

                            LogUtils.d("send data size: " + data.length);

                            // Big-endian length prefix, read back by ByteBuffer.getInt() on the
                            // other side. Example: 300 bytes = 0x0000012C gives 00 00 01 2C.
                            dataLength[0] = (byte) ((data.length >> 24) & 0xFF);
                            dataLength[1] = (byte) ((data.length >> 16) & 0xFF);
                            dataLength[2] = (byte) ((data.length >> 8) & 0xFF);
                            dataLength[3] = (byte) (data.length & 0xFF);
                            os.write(dataLength);
                            os.write(data);
                        }
                    } catch (IOException e) {
                        // the peer closed the socket: stop, and drop what is sent from now on
                        mIsClose = true;
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Errors other than I/O are logged, and the loop goes on with the next
                        // request.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseUtils.close(os);
            }
        }

        @Override
        public void close() throws IOException {
            // The flag must be set before the offer, so the woken thread sees it and exits without
            // writing.
            mIsClose = true;
            // wakes the sending thread blocked on the queue
            mReqQueue.offer(new PluginRequest(1));
        }
    }

    /**
     * Reads frames until the stream ends, a length is negative or mIsClose is seen. The flag is
     * checked only between frames.
     */
    public static class DataReceiver implements Runnable, Closeable {

        private LocalSocket mSocket;
        private Handler mHandler;
        private boolean mIsClose = false;

        public DataReceiver(LocalSocket socket, Handler handler) {
            mSocket = socket;
            mHandler = handler;
        }

        @Override
        public void run() {
            InputStream is = null;
            try {
                is = mSocket.getInputStream();
                while (!mIsClose) {
                    byte[] data = readMessage(is);
                    // Null means end of stream or a negative length. The thread ends and the
                    // finally block closes the input stream.
                    if (data == null) {
                        return;
                    }
                    // Each frame gets a pooled Parcel, which is rewound before parsing and
                    // recycled after.
                    Parcel p = Parcel.obtain();
                    p.unmarshall(data, 0, data.length);
                    p.setDataPosition(0);
                    //解析包结构
                    processResponse(p);
                    p.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseUtils.close(is);
            }
        }

        /**
         * The first int of a frame is its type. Only TYPE_RESPONSE_FROM_ENGINE_QUERRY (3) is
         * handled, and other types are read no further.
         */
        private void processResponse(Parcel p) {
            int type = p.readInt();
            switch (type) {
                case PluginConstants.TYPE_RESPONSE_FROM_ENGINE_QUERRY:
                    processUnsolicitedQuerry(p, type);
                    break;
            }
        }

        /**
         * Reads the fields in this order: int what, a string that is discarded, then an
         * ArgsParcel. The order must match the writer's. The message is dropped when there is no
         * Handler.
         */
        private void processUnsolicitedQuerry(Parcel p, int type) {
            int what = p.readInt();
            // skipped string field
            p.readString();
            ArgsParcel argsParcel = p.readParcelable(ArgsParcel.class.getClassLoader());

            if (null != mHandler) {
                Message message = mHandler.obtainMessage();
                message.what = what;
                message.obj = argsParcel;
                message.sendToTarget();
            }
        }

        private byte[] readMessage(InputStream is) throws IOException {
            byte[] lengthPrefix = new byte[4];
            int toread = 4;
            int offset = 0;
            do {
                // read() may return fewer bytes than asked for, so this loops until all 4 prefix
                // bytes are in. A negative count means end of stream.
                int n = is.read(lengthPrefix, offset, toread);
                if (n < 0) {
                    Log.d("SampleSession", "length read fail");
                    return null;
                }
                offset += n;
                toread -= n;
            } while (toread > 0);

            int length = ByteBuffer.wrap(lengthPrefix).getInt();
            if (length < 0) {
                Log.d("SampleSession", "invalid data length: " + length);
                return null;
            }
            // grow the message buffer with the data actually received
            int chunkSize = Math.min(length, 8192);
            ByteArrayOutputStream messageBytes = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            toread = length;
            while (toread > 0) {
                int n = is.read(chunk, 0, Math.min(toread, chunk.length));
                if (n < 0) {
                    Log.d("SampleSession", "data read fail");
                    return null;
                }
                messageBytes.write(chunk, 0, n);
                toread -= n;
            }

            return messageBytes.toByteArray();
        }

        @Override
        public void close() throws IOException {
            mIsClose = true;
        }
    }

    /**
     * Stops the sender first, then the receiver.
     */
    @Override
    public void close() throws IOException {
        CloseUtils.close(mSender);
        CloseUtils.close(mDataReceiver);
    }

}
