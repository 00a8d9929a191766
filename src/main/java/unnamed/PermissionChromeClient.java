/*
 * Passes WebView permission requests (kind 0) and their cancellations (kind 1) to PermissionTask
 * on the UI thread. Both paths then read and write the activity's permission state from that one
 * thread, in the order they were posted.
 */
package unnamed;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.kingalex.kingpong.MainActivity;

public final class PermissionChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public PermissionChromeClient(MainActivity owner) { activity = owner; }
    @Override public final void onPermissionRequest(PermissionRequest request) { activity.runOnUiThread(new PermissionTask(this, request, (byte) 0)); }
    @Override public final void onPermissionRequestCanceled(PermissionRequest request) { activity.runOnUiThread(new PermissionTask(this, request, (byte) 1)); }
}
