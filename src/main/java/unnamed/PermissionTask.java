/*
 * Runs WebView camera permission work on the UI thread. Kind 0 decides a page's camera request;
 * any other kind clears the state after the request is cancelled.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.webkit.PermissionRequest;

import com.kingalex.kingpong.MainActivity;

public final class PermissionTask implements Runnable {
    public final PermissionChromeClient client;
    public final byte kind; public final PermissionRequest request;
    public PermissionTask(PermissionChromeClient owner, PermissionRequest target, byte kind) { this.kind=kind; client=owner; request=target; }
    @Override public final void run() {
        switch (kind) {
            // The request is denied unless the activity allows camera use, the page has a file
            // origin, the deadline has not passed, no request is pending, and video capture is the
            // only resource asked for. The deadline is then cleared, so one window serves only one
            // request. If the permission is already held the request is granted at once. Otherwise
            // it is parked in pendingPermissionRequest, which blocks later requests, and the
            // system dialog is opened with request code 4103.
            case 0: MainActivity mainActivity=client.activity; String[] res=request.getResources(); if (!mainActivity.canRequestCamera() || !"file".equals(request.getOrigin().getScheme()) || SystemClock.elapsedRealtime()>=mainActivity.cameraRequestDeadline || mainActivity.pendingPermissionRequest!=null || res.length!=1 || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res[0])) { request.deny(); return; } mainActivity.cameraRequestDeadline=0L; if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); else { mainActivity.pendingPermissionRequest=request; mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA},4103); } return;
            // The pending slot is cleared only if it holds this same request, so a stale
            // cancellation cannot drop a newer one; the deadline is cleared in every case.
            default: MainActivity activityRef=client.activity; if (activityRef.pendingPermissionRequest==request) activityRef.pendingPermissionRequest=null; activityRef.cameraRequestDeadline=0L; return;
        }
    }
}
