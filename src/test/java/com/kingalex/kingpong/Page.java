/*
 * Test helper: starts MainActivity under Robolectric, finishes its page as the WebView does, and
 * collects every script the activity runs in its WebView while the main looper works.
 */
package com.kingalex.kingpong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Page {
    static final List<Page> open = new ArrayList<>();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView web;
    final List<String> scripts = new ArrayList<>();
    private String last;

    private Page(boolean ready) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        if (ready) web.getWebViewClient().onPageFinished(activity.webView, MainActivity.APP_URL);
        last = web.getLastEvaluatedJavascript();
        open.add(this);
    }

    static Page start(boolean ready) { return new Page(ready); }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) { return (T) web.getJavascriptInterface(name); }

    private static void record() {
        for (Page page : open) {
            String script = page.web.getLastEvaluatedJavascript();
            if (script != page.last && script != null) page.scripts.add(script);
            page.last = script;
        }
    }

    /** Runs main-looper tasks for the given time and returns the scripts that ran meanwhile. */
    List<String> run(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            record();
        }
        List<String> seen = new ArrayList<>(scripts);
        scripts.clear();
        return seen;
    }

    /** Runs main-looper tasks until a script containing text has run, and takes it off the list. */
    String await(String text) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            record();
            for (String script : scripts) if (script.contains(text)) { scripts.remove(script); return script; }
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        fail("no script with " + text + " in " + scripts);
        return null;
    }

    void destroy() {
        controller.pause().stop().destroy();
        open.remove(this);
    }
}
