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
    public void arm(String token) {
        if (!activity.lanToken.equals(token)) return;
        activity.runOnUiThread(new ArmTask(this, (byte) 1));
    }


    @JavascriptInterface
    public void cancel(String token) {
        if (activity.lanToken.equals(token))
            activity.runOnUiThread(new ArmTask(this, (byte) 0));
    }
}
