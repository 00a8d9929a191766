/*
 * JavaScript bridge whose load call is acted on only when the origin argument equals the
 * activity's lanToken; it then posts an EventTask of kind 3.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class LoadBridge {
    public final MainActivity activity;
    public LoadBridge(MainActivity owner) { activity = owner; }
    @JavascriptInterface public void load(String s, String origin) { if (activity.lanToken.equals(origin)) activity.runOnUiThread(new EventTask(this,s,(byte)3)); }
}
