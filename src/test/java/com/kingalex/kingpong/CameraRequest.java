/*
 * Test helper: a page's camera request from the app page, recording the answer it gets.
 */
package com.kingalex.kingpong;

import android.net.Uri;
import android.webkit.PermissionRequest;

final class CameraRequest extends PermissionRequest {
    String answer;
    @Override public Uri getOrigin() { return Uri.parse(MainActivity.APP_URL); }
    @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { answer = "grant"; }
    @Override public void deny() { answer = "deny"; }
}
