/*
 * Runs one of two jobs for optional audio, chosen by the mode each constructor sets. Mode 0 runs
 * on a background thread. It loads the verified audio bytes through the cache, encodes them as
 * Base64 and passes the request id and the result to the consumer. Mode 1 delivers such a result
 * to the page by calling its receive function, but only while the WebView still shows an app URL.
 */
package unnamed;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.kingalex.kingpong.MainActivity;

import org.json.JSONObject;

public final class AudioTask implements Runnable {
    public final byte mode;
    public final Object owner;
    public final Object value;
    public final String requestId;

    public AudioTask(AudioCache cache, JsPairConsumer consumer, String requestId) {
        mode = 0; owner = cache; value = consumer; this.requestId = requestId;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                AudioCache cache = (AudioCache) owner;
                JsPairConsumer consumer = (JsPairConsumer) value;
                String encoded = null;
                // The cache's loading flag is cleared in finally, so a failed load still lets the
                // next request start a new one.
                try {
                    // Any failure leaves encoded null, so the consumer still gets the id, and mode
                    // 1 then passes JavaScript null for the audio.
                    encoded = Base64.encodeToString(cache.load(), Base64.NO_WRAP);
                } catch (Exception ignored) {
                } finally {
                    cache.loading.set(false);
                }
                consumer.accept(requestId, encoded);
                return;
            }
            default: {
                LoadBridge bridge = (LoadBridge) owner;
                String audio = (String) value;
                MainActivity activity = bridge.activity;
                WebView view = activity.webView;
                // The URL is checked again at delivery time, because the page may have navigated
                // away while the load ran.
                if (view != null && MainActivity.isAppUrl(Uri.parse(
                    view.getUrl() == null ? "" : activity.webView.getUrl()))) {
                    activity.webView.evaluateJavascript(
                        "window.KingPongBossAudioReceive && window.KingPongBossAudioReceive("
                            + JSONObject.quote(requestId) + ","
                            + (audio == null ? "null" : JSONObject.quote(audio)) + ");", null);
                }
                return;
            }
        }
    }

    public AudioTask(LoadBridge bridge, String requestId, String audio) {
        mode = 1; owner = bridge; this.requestId = requestId; value = audio;
    }
}
