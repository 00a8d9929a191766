/*
 * Carries one queued job in either of two modes. Mode 0 runs a LAN request while holding the
 * LanDiscovery lock. It can start a room scan, host or join a session, or close, relay, approve or
 * release on the current session. Mode 1 finishes a save-file request after the document picker
 * returns. It writes the pending export, or reads a backup of at most 65536 bytes, then posts the
 * outcome to the UI thread.
 */
package unnamed;

import android.net.Uri;

import com.kingalex.kingpong.MainActivity;

import java.io.IOException;

public final class DispatchTask implements Runnable {
    public final byte mode;
    public final Object owner;
    /**
     * In mode 0, the LAN generation captured when the request was queued; in mode 1, the picker
     * request code, where 4101 means export.
     */
    public final int code;
    /**
     * In mode 0, the generation the page sent with the request; in mode 1, the save request id.
     */
    public final int id;
    public final String argument;
    public final Object payload;

    public DispatchTask(MainActivity activity, int requestCode, String backup, Uri uri, int id) {
        mode = 1;
        owner = activity; code = requestCode; argument = backup; payload = uri; this.id = id;
    }

    public DispatchTask(LanDiscovery lan, int generation, String operation,
                 int id, org.json.JSONObject message) {
        mode = 0;
        owner = lan; code = generation; argument = operation; payload = message; this.id = id;
    }

    @Override
    public void run() {
        switch (mode) {

        case 0:
            LanDiscovery lan = (LanDiscovery) owner;
            // Holding the LanDiscovery monitor serialises these steps with any other code that
            // synchronises on the same object.
            synchronized (lan) {
                // Requests queued before the LAN state changed are dropped.
                if (!lan.closed
                    && code == lan.generation) {
                    // Any exception in these steps is reported to the page as type error with code
                    // connection_lost and the request's generation.
                    try {
                        if ("discover".equals(argument)) {
                            // The scan task resets this flag when it ends, so a second discover
                            // sent while a scan is running does nothing.
                            if (lan.started.compareAndSet(false, true)) {
                                lan.stopped = false;
                                lan.thread = new Thread(
                                    new DiscoveryTask(lan, id, (byte) 0),
                                    "KingPong LAN scan"
                                );
                                lan.thread.setDaemon(true);
                                lan.thread.start();
                            }
                        } else if ("host".equals(argument) || "join".equals(argument)) {
                            // Both host and join replace any existing session, closing it first;
                            // the new session is tagged with the request's generation.
                            if (lan.session != null)
                                lan.session.close();
                            lan.session = new HostSession(lan, id);
                            // Hosting starts directly; joining is handed to
                            // LanDiscovery.startDaemon as EventTask mode 0, which calls joinRoom.
                            if ("host".equals(argument)) lan.session.startHosting();
                            else LanDiscovery.startDaemon(new EventTask(lan.session,
                                payload, (byte) 0));
                        } else if (lan.session != null
                            && lan.session.generation == id) {
                            // This branch is reached only when the current session carries the
                            // request's generation, so commands meant for a replaced session are
                            // ignored.
                            if ("close".equals(argument)) {
                                lan.session.close();
                                lan.stopped = true;
                                // A close waits for the scan thread to finish, while still holding
                                // the lock, before it reports closed.
                                if (lan.thread != null)
                                    lan.thread.join();
                                lan.callback.accept(
                                    LanDiscovery.jsonOf("type", "closed", "generation", id).toString());
                            } else if ("send".equals(argument))
                                lan.session.relaySignal(((org.json.JSONObject) payload)
                                    .optJSONObject("message"));
                            else if ("approve".equals(argument))
                                lan.session.resolveGuest(LanDiscovery.optStringField(
                                    (org.json.JSONObject) payload, "request"),
                                    ((org.json.JSONObject) payload).optBoolean("accept", false));
                            else if ("release".equals(argument)) {
                                // If block is true, the guest is dropped as kicked with a ban;
                                // otherwise the reason is guest_left and no ban is set.
                                boolean ban = ((org.json.JSONObject) payload).optBoolean("block", false);
                                lan.session.dropGuest(ban ? "kicked" : "guest_left", ban);
                            }
                        }
                    }
                    catch (Exception ignored) {
                        lan.callback.accept(LanDiscovery.jsonOf("type", "error",
                            "generation", id, "code", "connection_lost").toString());
                    }
                }
            }
            return;
        // Any I/O or runtime failure, including a missing backup, posts DiscoveryTask mode 2,
        // which calls finishSaveRequest with "error".
        default: try {
        MainActivity activity = (MainActivity) owner;
        Uri uri = (Uri) payload;
        // 4101 is the request code EventTask uses for export; any other code is treated as an
        // import.
        boolean export = code == 4101;
        String text = "";
        if (export) {
            if (argument == null) throw new IOException("No backup to export");
            // Mode "wt" truncates the chosen file before writing, so a shorter backup leaves no
            // old bytes at the end.
            try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("Cannot open save file");
                out.write(argument.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } else try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            if (in == null) throw new IOException("Cannot open save file");
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) {
                // The limit is checked before each write, so a 65537-byte file fails on the chunk
                // that crosses 65536.
                if (out.size() + read > 65536) throw new IOException("Backup too large");
                out.write(buffer, 0, read);
            }
            // An export leaves text empty; ImportTask receives file contents only for imports.
            text = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
        activity.runOnUiThread(new ImportTask(activity, id, text));
        } catch (IOException | RuntimeException failed) {
        ((MainActivity) owner).runOnUiThread(new DiscoveryTask(owner, id, (byte) 2));
        }
    }
    }
}
