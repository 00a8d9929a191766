/*
 * Runs one of several jobs on another thread, chosen by kind, and the type of target depends on
 * that kind. Kind 0 runs the host's accept loop for a HostSession, admitting at most one guest
 * after address, rate, room-code and token checks. Kind 1 stops networking and clears the
 * discovering and hosting flags of an activity in online mode. Kind 2 clears the discovering flag
 * of the activity held by its LanBridge target. Any other kind requests landscape orientation and
 * then updates the layout.
 */
package unnamed;

import static unnamed.LanDiscovery.isPrivateAddress;
import static unnamed.LanDiscovery.isValidToken;
import static unnamed.LanDiscovery.jsonOf;
import static unnamed.LanDiscovery.nowMillis;
import static unnamed.LanDiscovery.optStringField;
import static unnamed.LanDiscovery.startDaemon;

import android.content.pm.ActivityInfo;

import com.kingalex.kingpong.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
    public final byte kind;

    public final Object target;

    public ActionTask(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Accept loop of the host: checks each incoming peer and hands the admitted one over.
                HostSession session = (HostSession) target;
                // accept blocks here, and closing the server channel in HostSession.close makes it
                // throw; the catch closes the peer and the loop then ends on the closed flag.
                while (!session.closed) {
                    PeerConnection peer = null;
                    try {
                        peer = new PeerConnection(session.serverChannel.accept().socket());
                        String hostAddress = peer.socket.getInetAddress().getHostAddress();
                        synchronized (session.lock) {
                            if (session.closed) {
                                peer.close();
                                return;
                            }
                            // Recorded as pending so HostSession.close can close a peer that is
                            // still in the handshake.
                            session.pendingPeer = peer;
                        }
                        // Non-private addresses get the same rate_limited reply as addresses that
                        // are over their attempt quota.
                        if (!isPrivateAddress(hostAddress) || !session.allowAttempt(hostAddress)) {
                            peer.send(jsonOf("type", "error", "code", "rate_limited"));
                            peer.close();
                            continue;
                        }
                        if (session.guest != null) {
                            peer.send(jsonOf("type", "error", "code", "room_full"));
                            peer.close();
                            continue;
                        }
                        // The guest has five seconds to send its join request.
                        JSONObject request = peer.readMessage(nowMillis() + HostSession.HANDSHAKE_TIMEOUT);
                        String token = optStringField(request, "token");
                        String room = request.optString("room", "");
                        String code = request.optString("code", "");
                        // The code is compared with MessageDigest.isEqual, whose running time does
                        // not depend on where the bytes differ. An empty room name is accepted,
                        // but any other name must match, and the type must be join with a token
                        // that passes isValidToken.
                        if (!"join".equals(optStringField(request, "type"))
                                || !MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), session.roomCode.getBytes(StandardCharsets.UTF_8))
                                || !(room.isEmpty() || session.roomName.equals(room))
                                || !isValidToken(token)) {
                            peer.send(jsonOf("type", "error", "code", "invalid_code"));
                            peer.close();
                            continue;
                        }
                        // The ban check, the closed recheck and the guest assignment share one
                        // hold of the lock, so they cannot interleave with dropGuest or close.
                        synchronized (session.lock) {
                            if (session.rejectedTokens.contains(token)) {
                                peer.send(jsonOf("type", "error", "code", "rejected"));
                                peer.close();
                                continue;
                            }
                            if (session.closed) {
                                peer.close();
                                return;
                            }
                            peer.token = token;
                            session.guest = peer;
                        }
                        peer.send(jsonOf("type", "welcome", "code", session.roomCode, "room", session.roomName));
                        // The app receives the peer's sessionTag, which resolveGuest later needs
                        // to approve or reject this peer.
                        session.notifyApp("peer", "request", peer.sessionTag);
                        startDaemon(new EventTask(session, peer, (byte) 1));
                    } catch (Exception ignored) {
                        if (peer != null) peer.close();
                    } finally {
                        synchronized (session.lock) {
                            // Cleared only when the field still points at this peer.
                            if (session.pendingPeer == peer) session.pendingPeer = null;
                        }
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                // Outside online mode the activity is left unchanged.
                if (activity.onlineMode) {
                    LanDiscovery network = activity.lanDiscovery;
                    if (network != null) network.close();
                    activity.lanDiscovering = false;
                    activity.lanHosting = false;
                    activity.updateLanState();
                }
                break;
            }
            case 2: {
                MainActivity activity = ((LanBridge) target).activity;
                activity.lanDiscovering = false;
                activity.updateLanState();
                break;
            }
            default: {
                MainActivity activity = ((LandscapeBridge) target).activity;
                // setRequestedOrientation may throw, in which case the failure is recorded in
                // orientationUnsupported; updateLayout runs either way.
                if (activity.canForceLandscape()) {
                    try {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } catch (RuntimeException ignored) {
                        activity.orientationUnsupported = true;
                    }
                }
                activity.updateLayout();
                break;
            }
        }
    }
}
