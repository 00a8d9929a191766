/*
 * Performs one of six jobs chosen by mode. Mode 0 joins a LAN room and closes the session on
 * failure. Mode 1 serves a guest connection, and mode 2 passes a LAN event to the page. Mode 3
 * starts a single background audio load. Mode 4 updates the LAN flags and queues the request for
 * the LAN executor. Any other mode handles a save export or import message. Mode 2 and every later
 * mode act only while the WebView shows an app URL.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.kingalex.kingpong.MainActivity;

public final class EventTask implements Runnable {
    public final byte mode;
    public final Object owner;
    public final Object value;

    public EventTask(Object owner, Object value, byte mode) { this.mode = mode; this.owner = owner; this.value = value; }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                HostSession self = (HostSession) owner;
                org.json.JSONObject message = (org.json.JSONObject) value;
                try {
                    self.joinRoom(message);
                } catch (Exception ex) {
                    // A failed join is reported to the app as connection_lost, and the session is
                    // then closed.
                    self.notifyApp("error", "code", "connection_lost");
                    self.close();
                }
                break;
            }
            case 1:
                ((HostSession) owner).serveGuest((PeerConnection) value);
                break;
            case 2: {
                MainActivity self = (MainActivity) owner;
                String message = (String) value;
                WebView view = self.webView;
                // The message is inserted into the script text unchanged, so it must already be a
                // JavaScript expression such as a JSON object.
                if (view != null && MainActivity.isAppUrl(Uri.parse(
                    view.getUrl() == null ? "" : self.webView.getUrl())))
                    self.webView.evaluateJavascript("window.KingPongLanReceive && window.KingPongLanReceive("
                        + message + ");", null);
                break;
            }
            case 3: {
                LoadBridge load = (LoadBridge) owner;
                String id = (String) value;
                MainActivity self = load.activity;
                WebView view = self.webView;
                if (view != null && MainActivity.isAppUrl(Uri.parse(
                    view.getUrl() == null ? "" : self.webView.getUrl()))) {
                    AudioCache cache = self.audioCache;
                    JsPairConsumer consumer = new JsPairConsumer(load);
                    // Only one optional audio load runs at a time.
                    if (id != null && id.matches("[A-Za-z0-9_-]{1,32}") && cache.loading.compareAndSet(false, true)) {
                        // A thread starts only if the id is 1 to 32 letters, digits, underscores
                        // or hyphens, and only if this call flips the loading flag from false to
                        // true. Otherwise the request is dropped with no reply.
                        Thread thread = new Thread(new AudioTask(cache, consumer, id), "KingPong optional audio");
                        thread.setDaemon(true);
                        thread.start();
                    }
                }
                break;
            }
            case 4: {
                LanBridge self = (LanBridge) owner;
                String text = (String) value;
                WebView view = self.activity.webView;
                if (view != null && MainActivity.isAppUrl(Uri.parse(
                    view.getUrl() == null ? "" : self.activity.webView.getUrl()))) try {
                org.json.JSONObject message = new org.json.JSONObject(text);
                String operation = message.optString("op");
                // host sets lanHosting and join or close clears it. discover marks discovery
                // active and schedules ActionTask mode 2 three seconds later.
                if ("host".equals(operation)) self.activity.lanHosting = true;
                if ("join".equals(operation) || "close".equals(operation)) self.activity.lanHosting = false;
                if ("discover".equals(operation)) {
                    self.activity.lanDiscovering = true;
                    self.activity.webView.postDelayed(new ActionTask(self, (byte) 2), 3000L);
                }
                self.activity.updateLanState();
                LanDiscovery lan = self.activity.lanDiscovery;
                // No request is queued once the LAN layer is closed or the text is longer than
                // 65536 characters.
                if (lan.closed || text.length() > 65536) return;
                org.json.JSONObject request;
                try {
                    // The text is parsed again with LanDiscovery.parseJson, and a failure there
                    // drops the request without a reply.
                    request = LanDiscovery.parseJson(text);
                } catch (Exception ignored) {
                    return;
                }
                int generation = request.optInt("generation", 0);
                String requestOperation = LanDiscovery.optStringField(request, "op");
                // Only requests with a positive generation are queued. Each is tagged with the LAN
                // generation current now, so DispatchTask drops it if that generation has changed.
                if (generation > 0)
                    lan.executor.execute(new DispatchTask(lan, lan.generation, requestOperation, generation, request));
                } catch (org.json.JSONException ignored) {}
                break;
            }
            default: {
                MessageBridge self = (MessageBridge) owner;
                String message = (String) value;
                MainActivity activity = self.activity;
                WebView webView = activity.webView;
                if (webView == null || !MainActivity.isAppUrl(Uri.parse(webView.getUrl() == null ? "" : activity.webView.getUrl()))) break;

                // Expected form: kingpong:save:<export|import>:<id>[:<data>]
                String[] parts = message.split(":", 5);
                // The split limit of 5 keeps any colons in the export data inside parts[4]; for
                // example "kingpong:save:import:7" gives four parts and id 7.
                if (parts.length < 4 || !"kingpong".equals(parts[0]) || !"save".equals(parts[1])) break;
                int id;
                try {
                    id = Integer.parseInt(parts[3]);
                } catch (NumberFormatException ex) {
                    id = -1;
                }
                // A non-numeric or non-positive id is dropped with no reply, since there is no
                // valid id to answer.
                if (id <= 0) break;
                boolean export = "export".equals(parts[2]);

                // Only one save request may be pending. An unknown action or a wrong part count,
                // such as an import carrying data, is answered with an error.
                if (activity.pendingSaveId != 0 || (!export && !"import".equals(parts[2])) || parts.length != (export ? 5 : 4)) {
                    activity.sendSaveResult(id, "error", "");
                    break;
                }

                String data = export ? parts[4] : null;
                // The export limit counts UTF-8 bytes, not characters, and matches the 65536-byte
                // read limit in DispatchTask.
                if (export && data.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 65536) {
                    activity.sendSaveResult(id, "error", "");
                    break;
                }

                // The id and export text are stored before the picker opens so later steps can
                // read them; a failed launch goes through finishSaveRequest rather than
                // sendSaveResult.
                activity.pendingSaveId = id;
                activity.pendingExport = data;
                android.content.Intent intent = new android.content.Intent(
                    export
                        ? android.content.Intent.ACTION_CREATE_DOCUMENT
                        : android.content.Intent.ACTION_OPEN_DOCUMENT
                );
                intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                intent.setType(export ? "application/json" : "*/*");
                int request;
                if (export) {
                    // 4101 marks export and 4102 marks import; DispatchTask treats only 4101 as a
                    // write.
                    request = 4101;
                    intent.putExtra(android.content.Intent.EXTRA_TITLE, "KingPong-saves.json");
                } else {
                    request = 4102;
                }
                try {
                    activity.startActivityForResult(intent, request);
                } catch (RuntimeException ex) {
                    activity.finishSaveRequest(id, "error", "");
                }
                break;
            }
        }
    }
}
