/*
 * Manages one peer link on either side of a LAN room. On the host, startHosting creates the room
 * name and code, opens a listening channel on a free port, and starts discovery and the accept
 * loop; resolveGuest later approves or rejects the admitted guest. On the joining side, joinRoom
 * connects, performs the join handshake and then serves the link. serveGuest runs the message loop
 * with heartbeats, timeouts and a message rate limit, and passes valid signals to the app through
 * notifyApp, while relaySignal sends outgoing ones. lock guards guest, pendingPeer and
 * rejectedTokens, and close sets the volatile closed flag and closes the sockets that the loops
 * block on.
 */
package unnamed;

import static unnamed.LanDiscovery.getLocalAddresses;
import static unnamed.LanDiscovery.isPrivateAddress;
import static unnamed.LanDiscovery.isValidSignal;
import static unnamed.LanDiscovery.jsonOf;
import static unnamed.LanDiscovery.nowMillis;
import static unnamed.LanDiscovery.optStringField;
import static unnamed.LanDiscovery.random;
import static unnamed.LanDiscovery.randomHex;
import static unnamed.LanDiscovery.startDaemon;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostSession implements Closeable {
    private static final int CODE_LENGTH = 6;
    /**
     * The alphabet has 32 symbols and leaves out I, O, 0 and 1, so six of them give 32^6 =
     * 1,073,741,824 possible codes.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int RATE_ATTEMPTS = 8;
    private static final int RATE_BUCKETS = 128;
    private static final int REJECTED_TOKEN_LIMIT = 128;
    private static final int CONNECT_TIMEOUT = 5000;
    static final long HANDSHAKE_TIMEOUT = 5000;
    private static final long IDLE_TIMEOUT = 40000;
    private static final long APPROVAL_TIMEOUT = 60000;
    private static final long HEARTBEAT = 5000;
    private static final long HEARTBEAT_POLL = 500;
    private static final long RATE_WINDOW = 10000;
    private static final int RATE_MESSAGES = 160;
    public final LanDiscovery lan;
    public final Object lock = new Object();
    /**
     * Holds the tokens of rejected guests, at most REJECTED_TOKEN_LIMIT of them, and admission
     * refuses any token found here.
     */
    public final HashSet<String> rejectedTokens = new HashSet<>();
    /**
     * Maps the key given to allowAttempt, which the accept loop sets to the peer's address, to a
     * long array holding the first attempt time and the attempt count.
     */
    public final HashMap<String, long[]> rateLimits = new HashMap<>();
    public final int generation;
    public ServerSocketChannel serverChannel;
    public DatagramSocket discoverySocket;
    public volatile PeerConnection guest, pendingPeer;
    public boolean isHost;
    public volatile boolean closed;
    public String roomCode, roomName;

    public HostSession(LanDiscovery lan, int generation) {
        this.lan = lan;
        this.generation = generation;
    }

    // Per-address attempt counter; entries expire 30 s after the first attempt.
    public boolean allowAttempt(String address) {
        long now = nowMillis();
        // Expired entries are purged first, so they count neither against the quota nor against
        // RATE_BUCKETS.
        rateLimits.entrySet().removeIf(new ExpiredEntryFilter(now, (byte) 1));
        long[] value = rateLimits.get(address);
        if (value == null) value = new long[] {now, 0};
        // Refuses the ninth attempt within the window, when the count is already 8, and refuses
        // new keys once 128 are tracked; a refused new key is never stored.
        if (value[1] >= RATE_ATTEMPTS || rateLimits.size() >= RATE_BUCKETS && !rateLimits.containsKey(address))
            return false;
        value[1]++;
        rateLimits.put(address, value);
        return true;
    }

    public void resolveGuest(String sessionTag, boolean approved) throws IOException, JSONException {
        synchronized (lock) {
            // A missing guest, a stale tag or an already approved guest makes this call do
            // nothing, so repeated app decisions have no effect.
            if (guest == null || !guest.sessionTag.equals(sessionTag) || guest.approved)
                return;
            if (approved) {
                guest.approved = true;
                guest.send(jsonOf("type", "approved"));
                notifyApp("admitted");
            } else dropGuest("rejected", true);
        }
    }

    public void notifyApp(String type, Object... payload) {
        if (closed) return;
        JSONObject value = jsonOf(payload);
        try {
            // type and generation are put after the payload, so they replace any payload keys with
            // the same name, and callback failures are swallowed.
            value.put("type", type); value.put("generation", generation);
            lan.callback.accept(value.toString());
        } catch (Exception ignored) {}
    }

    @Override public void close() {
        closed = true;
        try { if (serverChannel != null) serverChannel.close(); } catch (IOException ignored) {}
        if (discoverySocket != null) discoverySocket.close();
        // The volatile fields are read once into locals, so a concurrent change cannot null them
        // between the check and the close.
        PeerConnection local = guest, pending = pendingPeer;
        if (pending != null) pending.close();
        if (local != null) local.close();
        synchronized (lock) { guest = null; pendingPeer = null; }
    }

    public void startHosting() throws IOException {
        if (closed) return;
        isHost = true;
        roomName = randomHex(16);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        roomCode = code.toString();
        serverChannel = ServerSocketChannel.open();
        serverChannel.socket().bind(new InetSocketAddress(0), 4);
        int port = serverChannel.socket().getLocalPort();
        // Discovery needs port 45873; if it cannot be bound the host still runs without discovery
        try { discoverySocket = new DatagramSocket(45873); discoverySocket.setSoTimeout(500); startDaemon(new DiscoveryTask(this, port, (byte) 1)); }
        catch (IOException ignored) { if (discoverySocket != null) discoverySocket.close(); discoverySocket = null; }
        notifyApp("hosting", "code", roomCode, "room", roomName, "port", port,
                "addresses", new JSONArray(getLocalAddresses(false)), "discovery", discoverySocket != null);
        startDaemon(new ActionTask(this, (byte) 0));
    }

    public void joinRoom(JSONObject message) throws IOException, JSONException {
        String address = optStringField(message, "address");
        int port = message.optInt("port", 0);
        // Only private addresses and ports from 1024 to 65535 are accepted.
        if (!isPrivateAddress(address) || port < 1024 || port > 65535) throw new IOException("invalid address");
        // The socket is created from a SocketChannel because PeerConnection needs
        // socket.getChannel(), which is null for a plain Socket.
        Socket socket = SocketChannel.open().socket();
        try { socket.connect(new InetSocketAddress(InetAddress.getByName(address), port), CONNECT_TIMEOUT); }
        catch (Exception exception) { socket.close(); throw exception; }
        PeerConnection peer = new PeerConnection(socket);
        // The peer is published as guest before the handshake, so close can end a read that is
        // blocked there.
        synchronized (lock) { if (closed) { peer.close(); return; } guest = peer; }
        peer.send(jsonOf("type", "join", "code", optStringField(message, "code"),
                "room", message.optString("room", ""), "token", optStringField(message, "token")));
        JSONObject reply = peer.readMessage(nowMillis() + HANDSHAKE_TIMEOUT);
        // Any reply other than welcome is reported with its code, which defaults to incompatible,
        // and the whole session is closed.
        if (!"welcome".equals(optStringField(reply, "type"))) {
            notifyApp("error", "code", reply.optString("code", "incompatible"));
            close(); return;
        }
        roomCode = optStringField(reply, "code");
        notifyApp("joined", "code", roomCode);
        serveGuest(peer);
    }

    public void serveGuest(PeerConnection peer) {
        long lastReceived = nowMillis(), pingAt = lastReceived, window = lastReceived;
        int windowCount = 0;
        try {
            while (!closed && !peer.closed) {
                long now = nowMillis();
                // Ends the link after 40 s with no message received, or when the peer is still
                // unapproved 60 s after its connection object was created.
                if (now - lastReceived > IDLE_TIMEOUT || !peer.approved && now - peer.createdAt > APPROVAL_TIMEOUT)
                    throw new IOException("timeout");
                // Pings every 5 s; reads poll for 500 ms so the timers and the heartbeat are
                // checked between messages.
                if (now - pingAt >= HEARTBEAT) { peer.send(jsonOf("type", "ping")); pingAt = now; }
                JSONObject message;
                try { message = peer.readMessage(now + HEARTBEAT_POLL); }
                catch (SocketTimeoutException ignored) { continue; }
                lastReceived = nowMillis();
                // Uses fixed 10 s windows, and the 161st message within one window ends the link.
                if (lastReceived - window >= RATE_WINDOW) { windowCount = 0; window = lastReceived; }
                if (++windowCount > RATE_MESSAGES) throw new IOException("rate");
                String type = optStringField(message, "type");
                // Pongs still refresh lastReceived and count toward the rate. Approved and error
                // messages are honoured only on the joining side. Every other type needs an
                // approved peer and a message that isValidSignal accepts, and "v" is removed
                // before the message is forwarded.
                if ("ping".equals(type)) peer.send(jsonOf("type", "pong"));
                else if ("pong".equals(type)) continue;
                else if (!isHost && "approved".equals(type)) peer.approved = true;
                else if (!isHost && "error".equals(type)) { notifyApp("error", "code", message.optString("code", "connection_lost")); close(); break; }
                else if (!peer.approved || !isValidSignal(message, !isHost)) throw new IOException("invalid");
                else { message.remove("v"); notifyApp("signal", "message", message); }
            }
        } catch (Exception ignored) {
        } finally {
            // Only the peer still registered as guest is reported: the host gets departed, and the
            // joining side gets an error with host_left.
            synchronized (lock) { if (guest == peer) { guest = null; notifyApp(isHost ? "departed" : "error", "code", "host_left"); } }
            peer.close();
        }
    }

    public void dropGuest(String code, boolean banTokens) {
        synchronized (lock) {
            PeerConnection local = guest; if (local == null) return;
            guest = null;
            // Banning is skipped once REJECTED_TOKEN_LIMIT tokens are stored, and the error reply
            // is best-effort before the peer is closed.
            if (banTokens && rejectedTokens.size() < REJECTED_TOKEN_LIMIT) rejectedTokens.add(local.token);
            try { local.send(jsonOf("type", "error", "code", code)); } catch (Exception ignored) {}
            local.close(); notifyApp("departed");
        }
    }

    public void relaySignal(JSONObject message) throws IOException, JSONException {
        // Only an approved guest receives signals, and only those that isValidSignal accepts with
        // isHost as its second argument.
        synchronized (lock) { if (guest != null && guest.approved && isValidSignal(message, isHost)) guest.send(message); }
    }
}
