/*
 * Robolectric tests that call the boss audio, camera and landscape bridges directly as registered
 * on the WebView, and check the battery push. Each test starts a Page, which passes true to finish
 * loading the app page, then runs the main looper through run or await and inspects the scripts
 * the activity evaluated. The @After method destroys whatever page the field holds, so a test that
 * swaps pages must store the new one there.
 */
package com.kingalex.kingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ArmBridge;
import unnamed.LandscapeBridge;
import unnamed.LoadBridge;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    Page page;

    @After
    public void close() { page.destroy(); }

    @Test
    public void loadAnswersIdWithNullAudioAndIgnoresBadCalls() throws Exception {
        page = Page.start(true);
        LoadBridge audio = page.bridge("KingPongBossAudio");
        audio.load("boss", "wrong");
        audio.load("../boss", page.activity.lanToken);
        assertTrue(page.run(300).isEmpty());
        audio.load("boss_1", page.activity.lanToken);
        page.await("KingPongBossAudioReceive(\"boss_1\",null)");
    }

    /**
     * Hands a fresh CameraRequest to the chrome client and runs the looper for 10 ms. It returns
     * "deny", "grant", or null when the request was parked on the activity to wait for the system
     * permission dialog.
     */
    String ask() throws Exception {
        CameraRequest request = new CameraRequest();
        shadowOf(page.activity.webView).getWebChromeClient().onPermissionRequest(request);
        page.run(10);
        return request.answer;
    }

    @Test
    public void cameraRequestNeedsArmingAndPermission() throws Exception {
        page = Page.start(true);
        ArmBridge camera = page.bridge("KingPongCamera");
        String token = page.activity.lanToken;
        assertEquals("deny", ask());
        camera.arm(token);
        camera.cancel(token);
        assertEquals("deny", ask());
        camera.arm(token);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("deny", ask());

        camera.arm(token);
        assertNull(ask());
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        CameraRequest parked = (CameraRequest) page.activity.pendingPermissionRequest;
        page.activity.onRequestPermissionsResult(4103, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", parked.answer);
        // The system answers one permission request per activity here, so a new one asks again.
        page.destroy();
        page = Page.start(true);
        camera = page.bridge("KingPongCamera");
        token = page.activity.lanToken;
        camera.arm(token);
        assertNull(ask());
        parked = (CameraRequest) page.activity.pendingPermissionRequest;
        page.activity.onRequestPermissionsResult(4103, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", parked.answer);

        // Once the app holds CAMERA, an armed request is granted at once and no dialog is needed.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.arm(token);
        assertEquals("grant", ask());
    }

    @Test
    public void requestLandscapeSetsSensorLandscape() throws Exception {
        page = Page.start(true);
        LandscapeBridge landscape = page.bridge("KingPongLandscape");
        // A wrong token must leave the orientation unchanged even after the looper runs.
        landscape.requestLandscape("wrong");
        page.run(10);
        assertFalse(page.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        landscape.requestLandscape(page.activity.lanToken);
        page.run(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
    }

    @Test
    public void batteryReachesTheReadyPageOnly() throws Exception {
        // Page.start(false) skips onPageFinished, so the first broadcast must yield no battery
        // script. After the page finishes, the same intent arrives as level 42 of scale 100 giving
        // 42, and status CHARGING giving charging true.
        page = Page.start(false);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        page.activity.sendBroadcast(battery);
        List<String> before = page.run(100);
        assertFalse(before.toString(), before.toString().contains("Battery"));
        shadowOf(page.activity.webView).getWebViewClient().onPageFinished(page.activity.webView, MainActivity.APP_URL);
        page.activity.sendBroadcast(battery);
        page.await("KingPongBatteryReceive({\"level\":42,\"charging\":true})");
    }
}
