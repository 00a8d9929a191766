/*
 * JavaScript bridge whose load call is acted on only when the token argument equals the
 * activity's lanToken; it then posts an EventTask of kind 3.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class LoadBridge {
    public final MainActivity activity;
    public LoadBridge(MainActivity owner) { activity = owner; }
    @JavascriptInterface public void load(String requestId, String token) { if (activity.lanToken.equals(token)) activity.runOnUiThread(new EventTask(this,requestId,(byte)3)); }
}
