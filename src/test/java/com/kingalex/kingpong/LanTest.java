package com.kingalex.kingpong;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.LanBridge;

@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * The token the guest puts in its join message, separate from the activity's own lanToken.
     */
    static final String GUEST_TOKEN = "0123456789abcdef0123456789abcdef";
    Page host, guest;

    @Before
    public void open() { host = Page.start(true); guest = Page.start(true); }

    @After
    public void close() {
        // refusalsAndLeaving destroys the host itself, so the check on Page.open prevents a second
        // destroy.
        if (Page.open.contains(host)) host.destroy();
        guest.destroy();
    }

    static void send(Page page, String json) { send(page, json, page.activity.lanToken); }

    static JSONObject event(String script) throws Exception {
        // Takes the text after the first "KingPongLanReceive(", which is 19 characters long, up to
        // the last ')' in the script.
        String json = script.substring(script.indexOf("KingPongLanReceive(") + 19, script.lastIndexOf(')'));
        return new JSONObject(json);
    }

    JSONObject hostRoom() throws Exception {
        // The hosting event carries the port, room and code that join passes to the guest.
        send(host, "{\"op\":\"host\",\"generation\":1}");
        JSONObject hosting = event(host.await("\"type\":\"hosting\""));
        assertTrue(host.activity.lanHosting);
        return hosting;
    }

    void join(int generation, JSONObject hosting, String code) throws Exception {
        send(guest, new JSONObject().put("op", "join").put("generation", generation).put("address", "127.0.0.1")
            .put("port", hosting.getInt("port")).put("code", code).put("room", hosting.getString("room"))
            .put("token", GUEST_TOKEN).toString());
    }

    @Test
    public void hostDiscoverJoinApproveSignalAndClose() throws Exception {
        JSONObject hosting = hostRoom();
        send(guest, "{\"op\":\"discover\",\"generation\":1}");
        JSONObject rooms = event(guest.await("\"type\":\"rooms\""));
        assertTrue(rooms.getJSONArray("rooms").toString().contains(hosting.getString("room")));

        join(2, hosting, hosting.getString("code"));
        guest.await("\"type\":\"joined\"");
        String request = event(host.await("\"type\":\"peer\"")).getString("request");
        send(host, "{\"op\":\"approve\",\"generation\":1,\"accept\":true,\"request\":\"" + request + "\"}");
        host.await("\"type\":\"admitted\"");

        send(host, "{\"op\":\"send\",\"generation\":1,\"message\":{\"type\":\"start\",\"iceServers\":[]}}");
        guest.await("\"type\":\"start\"");
        send(guest, "{\"op\":\"send\",\"generation\":2,\"message\":{\"type\":\"description\","
            + "\"description\":{\"type\":\"answer\",\"sdp\":\"v=0\"}}}");
        host.await("\"type\":\"answer\"");

        send(host, "{\"op\":\"close\",\"generation\":1}");
        host.await("\"type\":\"closed\"");
    }

    @Test
    public void refusalsAndLeaving() throws Exception {
        // Neither a wrong token nor generation 0 may produce any script within 500 ms.
        send(host, "{\"op\":\"host\",\"generation\":1}", "wrong");
        send(host, "{\"op\":\"host\",\"generation\":0}");
        assertTrue(host.run(500).isEmpty());

        JSONObject hosting = hostRoom();
        // The code is chosen to differ from the real one: BBBBBB when the room's code is AAAAAA,
        // otherwise AAAAAA.
        join(1, hosting, "AAAAAA".equals(hosting.getString("code")) ? "BBBBBB" : "AAAAAA");
        guest.await("\"code\":\"invalid_code\"");

        join(2, hosting, hosting.getString("code"));
        host.await("\"type\":\"peer\"");
        // Releasing with block true kicks the joined guest, and its later join attempt is
        // rejected.
        send(host, "{\"op\":\"release\",\"generation\":1,\"block\":true}");
        guest.await("\"code\":\"kicked\"");
        join(3, hosting, hosting.getString("code"));
        guest.await("\"code\":\"rejected\"");

        host.destroy();
        assertFalse(host.activity.lanHosting);
        // A refused connection is the expected outcome; a connection that opens throws the
        // AssertionError instead.
        try (Socket socket = new Socket("127.0.0.1", hosting.getInt("port"))) {
            throw new AssertionError("host port still open");
        } catch (java.net.ConnectException expected) {}
    }

    static void send(Page page, String json, String token) {
        LanBridge lan = page.bridge("KingPongLan");
        lan.postMessage(json, token);
    }
}
