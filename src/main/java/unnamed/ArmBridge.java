/*
 * Provides page-callable arm and cancel methods. Each ignores calls without the activity's bridge
 * token and hands the work to the UI thread as an ArmTask: mode 1 arms and mode 0 cancels.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.kingalex.kingpong.MainActivity;

public final class ArmBridge {
    public final MainActivity activity;
    public ArmBridge(MainActivity activity) { this.activity = activity; }


    @JavascriptInterface
    public void arm(String nonce) {
        if (!activity.lanToken.equals(nonce)) return;
        activity.runOnUiThread(new ArmTask(this, (byte) 1));
    }


    @JavascriptInterface
    public void cancel(String nonce) {
        if (activity.lanToken.equals(nonce))
            activity.runOnUiThread(new ArmTask(this, (byte) 0));
    }
}
