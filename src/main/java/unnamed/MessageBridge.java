/*
 * Accepts a page message and drops it if it is null or longer than 65600 characters. Otherwise it
 * posts the message to the UI thread as EventTask mode 5, which handles saves.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class MessageBridge {
    public final MainActivity activity;
    public MessageBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void postMessage(String message) {
        if (message == null || message.length() > 65600) return;
        activity.runOnUiThread(new EventTask(this, message, (byte) 5));
    }
}
