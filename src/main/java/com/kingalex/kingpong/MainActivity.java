/*
 * Shows the game page from the app's assets in a full-screen WebView and joins it to the native
 * bridges: save export and import, LAN play, boss audio, camera arming, forced landscape and the
 * battery status. The tasks and bridges in package unnamed read and write the public members.
 */
package com.kingalex.kingpong;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import unnamed.ActionTask;
import unnamed.ArmBridge;
import unnamed.AudioCache;
import unnamed.BatteryReceiver;
import unnamed.BrowserUtils;
import unnamed.CutoutUtils;
import unnamed.DispatchTask;
import unnamed.ImeInsetsListener;
import unnamed.JsResultCallback;
import unnamed.KingPongWebViewClient;
import unnamed.LanBridge;
import unnamed.LanDiscovery;
import unnamed.LandscapeBridge;
import unnamed.LoadBridge;
import unnamed.MessageBridge;
import unnamed.PermissionChromeClient;
import unnamed.UiTaskConsumer;
import unnamed.WindowUtils;

public class MainActivity extends Activity {
    /**
     * Loaded at the end of onCreate; tests also pass it to onPageFinished to mark the page as
     * finished.
     */
    public static final String APP_URL = "file:///android_asset/index.html";

    public WebView webView;
    public View contentView;
    public LanDiscovery lanDiscovery;
    public AudioCache audioCache;
    public BatteryReceiver batteryReceiver;
    /**
     * Tests show that bridge calls carrying any other token are ignored.
     */
    public String lanToken;
    /**
     * Volatile because they are read and written from threads other than the UI thread.
     */
    public volatile boolean lanHosting, lanDiscovering, onlineMode;
    /**
     * Id of the save request waiting on a picker; 0 means none, which is why onActivityResult
     * ignores results then.
     */
    public int pendingSaveId;
    /**
     * Handed to DispatchTask with the result and cleared together with pendingSaveId.
     */
    public String pendingExport;
    /**
     * 0L means no camera request is armed; cancelArm and resetPageState both return it to 0L.
     */
    public long cameraRequestDeadline;
    /**
     * The WebView camera request parked while the system permission dialog is open; it is answered
     * and cleared in onRequestPermissionsResult.
     */
    public PermissionRequest pendingPermissionRequest;
    public boolean orientationUnsupported, batteryMonitoring, pageTrusted;
    public String currentPageData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any bridge is built, so every bridge sees the same token from its first
        // call.
        lanToken = LanDiscovery.randomHex(16);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        contentView = webView;
        root.addView(contentView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        BrowserUtils.enableSafeBrowsing(webView.getSettings());
        webView.setWebViewClient(new KingPongWebViewClient(this));
        webView.setWebChromeClient(new PermissionChromeClient(this));
        // All bridges are added before loadUrl at the end, so the first page load already has
        // them.
        webView.addJavascriptInterface(new MessageBridge(this), "KingPongSave");
        webView.addJavascriptInterface(new LanBridge(this), "KingPongLan");
        webView.addJavascriptInterface(new LoadBridge(this), "KingPongBossAudio");
        webView.addJavascriptInterface(new ArmBridge(this), "KingPongCamera");
        webView.addJavascriptInterface(new LandscapeBridge(this), "KingPongLandscape");
        root.setOnApplyWindowInsetsListener(new ImeInsetsListener(this));
        setContentView(root);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window's own params are edited and set back, which applies the cutout mode.
        CutoutUtils.setShortEdgeCutout(params);
        getWindow().setAttributes(params);
        WindowUtils.disableFitsSystemWindows(getWindow());
        updateLayout();
        batteryReceiver = new BatteryReceiver(this);
        BrowserUtils.registerBatteryReceiver(this, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        lanDiscovery = new LanDiscovery(new UiTaskConsumer(this));
        audioCache = new AudioCache(getFilesDir());
        webView.loadUrl(APP_URL);
    }

    @Override
    protected void onDestroy() {
        // ActionTask runs synchronously here, before the receiver is unregistered and before
        // super.onDestroy.
        new ActionTask(this, (byte) 1).run();
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /** The app's own pages are the file pages under file:///android_asset/. */
    public static boolean isTrustedUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
            && uri.getPath().startsWith("/android_asset/") && !uri.getPath().contains("..");
    }

    public static boolean isAppUrl(Uri uri) { return isTrustedUri(uri); }

    private boolean showsAppPage() {
        // A null WebView or no URL yet counts as not showing the app page.
        String url = webView == null ? null : webView.getUrl();
        return url != null && isAppUrl(Uri.parse(url));
    }

    public void updateLanState() {
        if (lanHosting || lanDiscovering) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        onlineMode = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4101 and 4102 are the export and import picker codes, as SaveTest's pick checks.
        if ((requestCode != 4101 && requestCode != 4102) || pendingSaveId == 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // Cancelling, or a result without a URI, answers "error". Otherwise the file work runs on
        // a named worker thread, and ImportTask later reports "ok" on the UI thread.
        if (resultCode != RESULT_OK || uri == null) finishSaveRequest(pendingSaveId, "error", "");
        else new Thread(new DispatchTask(this, requestCode, pendingExport, uri, pendingSaveId), "KingPong save").start();
    }

    public void finishSaveRequest(int id, String status, String text) {
        // Only the matching request is cleared. SaveTest shows import 7 refused while 6 waits, and
        // 6 then stays pending until its own picker result.
        if (pendingSaveId == id) {
            pendingSaveId = 0;
            pendingExport = null;
        }
        sendSaveResult(id, status, text);
    }

    public void sendSaveResult(int id, String status, String text) {
        // Sent only while the app page is shown. For id 1 with "ok" and empty text this evaluates
        // KingPongSaveReceive(1,"ok",""), with JSONObject.quote escaping both strings.
        if (showsAppPage())
            webView.evaluateJavascript("window.KingPongSaveReceive && window.KingPongSaveReceive("
                + id + "," + JSONObject.quote(status) + "," + JSONObject.quote(text) + ");", null);
    }

    public boolean canRequestCamera() { return pageTrusted && showsAppPage(); }

    public boolean canArm() { return canRequestCamera(); }

    public void cancelArm() { cameraRequestDeadline = 0L; }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The field is read and cleared before answering, so a second result finds null and
        // returns without answering again.
        PermissionRequest request = pendingPermissionRequest;
        if (requestCode != 4103 || request == null) return;
        pendingPermissionRequest = null;
        // An empty grantResults array counts as a refusal; a grant allows video capture only.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        else request.deny();
    }

    public boolean canForceLandscape() { return !orientationUnsupported; }

    public void updateLayout() {
        WindowInsetsController controller = getWindow().getInsetsController();
        // getInsetsController can return null, and then the bars are left as they are.
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        WindowUtils.setSwipeTransientBars(controller);
    }

    public void onBatteryChanged(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Level is scaled to a percentage: 21 of 50 gives 21*100/50 = 42. A missing level gives
        // -1*100/100 = -1.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery on the charger also counts as charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        if (showsAppPage())
            webView.evaluateJavascript("window.KingPongBatteryReceive && window.KingPongBatteryReceive("
                + LanDiscovery.jsonOf("level", level * 100 / scale, "charging", charging) + ");", null);
    }

    public void onPageReady() {
        batteryMonitoring = pageTrusted;
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything, so a trusted page gets the current status right away.
        Intent status = batteryMonitoring ? registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
        if (status != null) onBatteryChanged(status);
    }

    /**
     * Clears the state tied to the current page: the camera arming, and a parked permission
     * request, which is denied so it never stays open.
     */
    public void resetPageState() {
        batteryMonitoring = false;
        cameraRequestDeadline = 0L;
        if (pendingPermissionRequest != null) pendingPermissionRequest.deny();
        pendingPermissionRequest = null;
    }

    public void updatePageState() {
        // Asks the page for document.readyState; the answer goes to JsResultCallback.
        webView.evaluateJavascript("document.readyState", new JsResultCallback(this));
    }

    public void onScriptResult(String value) { currentPageData = value; }
}
