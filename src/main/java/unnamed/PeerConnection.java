/*
 * Carries newline-terminated JSON messages over one non-blocking socket channel, and stamps and
 * checks a protocol version field "v" on each message. readMessage collects incoming bytes in
 * readBuffer, returns the text before the first newline and keeps the rest for the next call. send
 * writes a re-serialised copy within a one-second deadline. Separate read and write selectors let
 * each side wait on its own, and close sets the volatile closed flag and wakes both selectors so
 * their loops stop.
 */
package unnamed;

import static unnamed.LanDiscovery.nowMillis;
import static unnamed.LanDiscovery.parseJson;
import static unnamed.LanDiscovery.randomHex;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeerConnection implements Closeable {
    static final int MAX_BYTES = 65536;
    static final long WRITE_TIMEOUT = 1000;
    static final int PROTOCOL_VERSION = 1;
    public final long createdAt = nowMillis();
    public final String sessionTag = randomHex(8);
    public String token = "";
    public final Socket socket;
    public final SocketChannel channel;
    public final Selector readSelector, writeSelector;
    /**
     * One spare byte lets a read push bufferedLength past MAX_BYTES, so the oversize check after
     * reading can fire.
     */
    public final byte[] readBuffer = new byte[MAX_BYTES + 1];
    public int bufferedLength;
    public volatile boolean approved, closed;

    public PeerConnection(Socket socket) throws IOException {
        this.socket = socket;
        channel = socket.getChannel();
        // Registering with a selector requires non-blocking mode, and a blocking channel would be
        // refused.
        channel.configureBlocking(false);
        readSelector = Selector.open(); writeSelector = Selector.open();
        channel.register(readSelector, SelectionKey.OP_READ);
        channel.register(writeSelector, SelectionKey.OP_WRITE);
    }

    // Reads one newline-terminated JSON message, waiting until the deadline at most.
    public JSONObject readMessage(long deadline) throws IOException, JSONException {
        while (!closed) {
            // Splits at the first newline: with 10 bytes buffered and a newline at index 3, three
            // bytes form the message and the six after the newline move to the front.
            for (int i = 0; i < bufferedLength; i++) if (readBuffer[i] == '\n') {
                String line = new String(readBuffer, 0, i, StandardCharsets.UTF_8);
                System.arraycopy(readBuffer, i + 1, readBuffer, 0, bufferedLength - i - 1);
                bufferedLength -= i + 1;
                JSONObject value = parseJson(line);
                // The version must be an Integer equal to PROTOCOL_VERSION, so a missing field or
                // the string "1" fails.
                if (!(value.opt("v") instanceof Integer) || value.optInt("v", 0) != PROTOCOL_VERSION)
                    throw new IOException("version");
                return value;
            }
            // Complete lines already buffered are returned before the deadline is checked, so a
            // passed deadline still yields messages that have arrived.
            if (nowMillis() >= deadline) throw new SocketTimeoutException();
            if (bufferedLength >= MAX_BYTES) throw new IOException("oversized");
            // Waits at most 250 ms so the closed flag is checked again, and at least 1 ms because
            // select(0) would block with no limit.
            if (readSelector.select(Math.max(1, Math.min(250, deadline - nowMillis()))) == 0) continue;
            readSelector.selectedKeys().clear();
            int read = channel.read(ByteBuffer.wrap(readBuffer, bufferedLength, Math.min(4096, readBuffer.length - bufferedLength)));
            if (read < 0) throw new IOException("closed");
            if ((bufferedLength += read) > MAX_BYTES) throw new IOException("oversized");
        }
        throw new IOException("closed");
    }

    public synchronized void send(JSONObject message) throws IOException, JSONException {
        if (closed) return;
        // Re-parsing a copy keeps the added "v" field out of the caller's object.
        JSONObject copy = new JSONObject(message.toString());
        copy.put("v", PROTOCOL_VERSION);
        byte[] bytes = (copy + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("oversized");
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long deadline = nowMillis() + WRITE_TIMEOUT;
        while (buffer.hasRemaining()) {
            if (closed || nowMillis() >= deadline) throw new IOException("write timeout");
            // Zero bytes written means the socket's send buffer is full, so this waits up to 100
            // ms for space while the overall deadline still applies.
            if (channel.write(buffer) == 0) {
                writeSelector.select(100); writeSelector.selectedKeys().clear();
            }
        }
    }

    @Override public void close() {
        closed = true;
        try { channel.close(); readSelector.wakeup(); writeSelector.wakeup(); readSelector.close(); writeSelector.close(); }
        catch (IOException ignored) {}
    }
}
