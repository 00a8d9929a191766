/*
 * JavaScript bridge that accepts a message only when the token argument equals lanToken and the
 * text is non-null and at most 65536 characters. The message goes to an EventTask of kind 4; all
 * other calls are dropped silently.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class LanBridge {
    public final MainActivity activity;
    public LanBridge(MainActivity owner) { activity=owner; }
    @JavascriptInterface public void postMessage(String message,String token){if(activity.lanToken.equals(token) && message!=null && message.length()<=65536)activity.runOnUiThread(new EventTask(this,message,(byte)4));}
}
