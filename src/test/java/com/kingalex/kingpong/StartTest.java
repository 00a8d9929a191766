/*
 * Starts MainActivity once and checks that it loads the app page from assets, that the page names
 * the LAN receiver, and that each of the five bridges is registered under its name with the
 * expected class.
 */
package com.kingalex.kingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.ArmBridge;
import unnamed.LanBridge;
import unnamed.LandscapeBridge;
import unnamed.LoadBridge;
import unnamed.MessageBridge;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsAppPageWithFiveBridges() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView web = shadowOf(activity.webView);
        // setupActivity runs the whole start, so the last URL loaded must be the app page from
        // onCreate.
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // Reads the bundled page to confirm it defines the KingPongLanReceive name that LAN
        // replies call.
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("KingPongLanReceive"));
        assertTrue(web.getJavascriptInterface("KingPongSave") instanceof MessageBridge);
        assertTrue(web.getJavascriptInterface("KingPongLan") instanceof LanBridge);
        assertTrue(web.getJavascriptInterface("KingPongBossAudio") instanceof LoadBridge);
        assertTrue(web.getJavascriptInterface("KingPongCamera") instanceof ArmBridge);
        assertTrue(web.getJavascriptInterface("KingPongLandscape") instanceof LandscapeBridge);
    }
}
