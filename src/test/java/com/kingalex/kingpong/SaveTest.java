/*
 * Tests the save bridge end to end: messages of the form kingpong:save:op:id, with text after a
 * further colon for export. A picker result is answered by pick through ShadowActivity. The chosen
 * content URI is served by SaveFileProvider from the activity's files dir. Each test starts with
 * saves.json already holding a longer text.
 */
package com.kingalex.kingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.MessageBridge;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    Page page;
    MessageBridge save;
    File file;
    /**
     * Its authority is the one registered in open, and its last path segment names the file the
     * provider opens.
     */
    final Uri uri = Uri.parse("content://com.kingalex.kingpong.test/saves.json");

    @Before
    public void open() throws Exception {
        Robolectric.setupContentProvider(SaveFileProvider.class, "com.kingalex.kingpong.test");
        page = Page.start(true);
        save = page.bridge("KingPongSave");
        file = new File(page.activity.getFilesDir(), "saves.json");
        // Longer than the exported data, so the equality check after export fails if old bytes are
        // left at the end of the file.
        Files.writeString(file.toPath(), "an older and much longer backup that must not remain");
    }

    @After
    public void close() { page.destroy(); }

    /** Answers the picker the request opened with the file, or cancels it when chosen is null. */
    void pick(int requestCode, Uri chosen) {
        ShadowActivity shadow = shadowOf(page.activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        shadow.receiveResult(picker.intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            chosen == null ? null : new Intent().setData(chosen));
    }

    @Test
    public void exportWritesTheFileAndImportBringsItBack() throws Exception {
        // The data holds a colon, so the test checks that everything after the id is kept whole.
        String data = "{\"best\":12,\"note\":\"a:b\"}";
        save.postMessage("kingpong:save:export:1:" + data);
        pick(4101, uri);
        page.await("KingPongSaveReceive(1,\"ok\",\"\")");
        assertEquals(data, Files.readString(file.toPath()));

        save.postMessage("kingpong:save:import:2");
        pick(4102, uri);
        page.await("KingPongSaveReceive(2,\"ok\"," + JSONObject.quote(data) + ")");
    }

    @Test
    public void badRequestsAnswerErrorOrNothing() throws Exception {
        save.postMessage("kingpong:save:import:x");
        save.postMessage("kingpong:save:import:0");
        assertTrue(page.run(100).isEmpty());
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

        save.postMessage("kingpong:save:delete:3");
        page.await("KingPongSaveReceive(3,\"error\"");
        save.postMessage("kingpong:save:import:4:data");
        page.await("KingPongSaveReceive(4,\"error\"");
        // 32769 copies of a two-byte UTF-8 character make 65538 bytes.
        save.postMessage("kingpong:save:export:5:" + "é".repeat(32769));
        page.await("KingPongSaveReceive(5,\"error\"");

        // While request 6 waits on its picker, request 7 is refused straight away. Cancelling the
        // picker then answers 6 with "error".
        save.postMessage("kingpong:save:import:6");
        save.postMessage("kingpong:save:import:7");
        page.await("KingPongSaveReceive(7,\"error\"");
        pick(4102, null);
        page.await("KingPongSaveReceive(6,\"error\"");

        // 65537 bytes, one more than 65536, make the import fail.
        Files.write(file.toPath(), new byte[65537]);
        save.postMessage("kingpong:save:import:8");
        pick(4102, uri);
        page.await("KingPongSaveReceive(8,\"error\"");

        // Once the WebView shows another URL, no save script may run.
        page.activity.webView.loadUrl("https://other.example/");
        save.postMessage("kingpong:save:import:9");
        assertTrue(page.run(100).isEmpty());
    }
}
