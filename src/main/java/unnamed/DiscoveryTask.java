/*
 * Runs one of three jobs chosen by mode. Mode 0 performs a room scan for one generation and then
 * clears the discovery's started flag, even when the scan throws, so another discover can begin.
 * Mode 1 is a host's loop that answers probes on its discovery socket. Any other mode reports a
 * failed save request to the activity.
 */
package unnamed;

import com.kingalex.kingpong.MainActivity;

import java.net.DatagramPacket;
import java.util.HashMap;

public final class DiscoveryTask implements Runnable {
    public final byte mode;
    public final int value;
    public final Object owner;

    public DiscoveryTask(Object owner, int value, byte mode) { this.mode = mode; this.owner = owner; this.value = value; }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                LanDiscovery discovery = (LanDiscovery) owner;
                int generation = value;
                try {
                    discovery.discoverRooms(generation);
                } finally {
                    discovery.started.set(false);
                }
                break;
            }
            case 1: {
                HostSession session = (HostSession) owner;
                int port = value;
                // Maps each sender address to the time its last probe was answered; the map is
                // local to this loop.
                HashMap<String, Long> cooldowns = new HashMap<>();
                // Answers discovery probes from each private address at most once per cooldown window.
                while (!session.closed) try {
                    // The buffer is one byte larger than the accepted size, so a received length
                    // of 1025 marks an oversized probe.
                    DatagramPacket request = new DatagramPacket(new byte[1025], 1025);
                    // Errors anywhere in an iteration are swallowed and the loop continues until
                    // the session is closed.
                    session.discoverySocket.receive(request);
                    String address = request.getAddress().getHostAddress();
                    long now = LanDiscovery.nowMillis();
                    // Entries that ExpiredEntryFilter matches for the current time are removed
                    // before the sender is looked up.
                    cooldowns.entrySet().removeIf(new ExpiredEntryFilter(now, (byte) 0));
                    if (request.getLength() > 1024 || !LanDiscovery.isPrivateAddress(address)
                        || cooldowns.containsKey(address) || cooldowns.size() >= 64) continue;
                    org.json.JSONObject message = LanDiscovery.parseJson(new String(request.getData(), 0,
                        request.getLength(), java.nio.charset.StandardCharsets.UTF_8));
                    if (message.optInt("v") != 1
                        || !"discover".equals(LanDiscovery.optStringField(message, "type"))
                        || !LanDiscovery.isRoomId(LanDiscovery.optStringField(message, "nonce"))) continue;
                    // The address is recorded only after the probe parses and passes validation,
                    // so a malformed packet does not start a cooldown.
                    cooldowns.put(address, now);
                    // The reply echoes the probe's nonce and gives the room name. It sends the
                    // host's listening port and sets full when a guest is present.
                    byte[] response = LanDiscovery.jsonOf("v", 1,
                        "type", "room", "nonce", LanDiscovery.optStringField(message, "nonce"),
                        "room", session.roomName, "port", port,
                        "full", session.guest != null).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    session.discoverySocket.send(new DatagramPacket(response, response.length,
                        request.getAddress(), request.getPort()));
                } catch (Exception ignored) {}
                break;
            }
            default:
                ((MainActivity) owner).finishSaveRequest(value, "error", "");
                break;
        }
    }
}
