/*
 * Exposes a page call that, when given the activity's bridge token, posts ActionTask mode 3 to the
 * UI thread.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class LandscapeBridge {
    public final MainActivity activity;

    public LandscapeBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void requestLandscape(String token) {
        if (!activity.lanToken.equals(token)) return;
        activity.runOnUiThread(new ActionTask(this, (byte) 3));
    }
}
