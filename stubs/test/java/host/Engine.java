// Stand-in for the engine, the host program: it listens on the plug-in's local socket, decodes each
// frame that the plug-in sends and sends engine frames. It needs Parcel, so it runs in the
// Robolectric sandbox.
package host;

import android.os.Parcel;

import com.galtator.exsocket.ArgsParcel;
import com.galtator.frameworkplugin.socket.PluginClientSocketManager;
import com.galtator.frameworkplugin.utils.PluginConstants;

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Engine implements Closeable {

    /** One frame from the plug-in: its request code, then what PROJECT.md gives for that code. */
    public static class Frame {
        public int request;
        public int category = -1;
        public int romId;
        public String text;
    }

    private final Path path = ShadowLocalSocket.pathOf(PluginClientSocketManager.SOCKET_NAME);
    private final ServerSocketChannel server;
    private final CompletableFuture<SocketChannel> client = new CompletableFuture<>();
    private final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();

    public Engine() throws IOException {
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread thread = new Thread(this::serve, "engine");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try {
            SocketChannel channel = server.accept();
            client.complete(channel);
            while (true) {
                ByteBuffer length = readFully(channel, 4);
                byte[] data = readFully(channel, length.getInt()).array();
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                Frame frame = new Frame();
                frame.request = parcel.readInt();
                if (frame.request == PluginConstants.EX_ROM_REQUEST_TRACE_EVENT) {
                    frame.category = parcel.readInt();
                }
                frame.romId = parcel.readInt();
                frame.text = parcel.readString();
                parcel.recycle();
                received.add(frame);
            }
        } catch (IOException e) {
            client.complete(null);
        }
    }

    private static ByteBuffer readFully(SocketChannel channel, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("closed");
            }
        }
        buffer.flip();
        return buffer;
    }

    /** The next frame with this request code, skipping others; null after the timeout. */
    public Frame next(int request, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            Frame frame = received.poll(left, TimeUnit.MILLISECONDS);
            if (frame != null && frame.request == request) {
                return frame;
            }
        }
        return null;
    }

    public void send(int what, int num, String desc) throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(PluginConstants.TYPE_RESPONSE_FROM_ENGINE_QUERRY);
        parcel.writeInt(what);
        parcel.writeString(PluginConstants.buildUUID());
        parcel.writeParcelable(new ArgsParcel(num, desc), 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        ByteBuffer frame = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data);
        frame.flip();
        SocketChannel channel = client.get(5, TimeUnit.SECONDS);
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        SocketChannel channel = client.getNow(null);
        if (channel != null) {
            channel.close();
        }
        Files.deleteIfExists(path);
    }
}
