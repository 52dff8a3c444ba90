/*
 * Tests the app's update check. Each test starts its own UpdateServer, launches MainActivity
 * through AndroidHost, publishes releases on the server and posts MkGuard calls between them.
 * updateOpen stays refused until an updateCheck has found a newer, well-formed release, and only
 * then does it hand the download to an outside browser.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.alvito.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the update check against release.json at the app's update address. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private UpdateServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started fresh here and stopped in tearDown, so one test's published
        // release never carries into the next.
        server = new UpdateServer().start();
        activity = AndroidHost.launch(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerReleaseIsAnnouncedAndOpenedOutside() {
        assertTrue(AndroidHost.call(activity, "updateOpen", "{}").contains("Yetkisiz istek."));
        // The expected answer has the name with its brackets and '!' dropped and the notes trimmed
        // of their spaces.
        server.release(7, "2.1 (yaz)!", "AlviTo-7.apk", "  Yeni ekranlar  ", 2);
        String answer = AndroidHost.call(activity, "updateCheck", "{}");
        assertTrue(answer, answer.contains("\"available\":true") && answer.contains("\"latest\":7")
            && answer.contains("\"name\":\"2.1 yaz\"") && answer.contains("\"notes\":\"Yeni ekranlar\"")
            && answer.contains("\"required\":true"));

        AndroidHost.call(activity, "updateOpen", "{}");
        // The download leaves the app as an ACTION_VIEW intent, which Robolectric records rather
        // than starting.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://downloads.example/download/android/AlviTo-7.apk", browser.getDataString());
    }

    @Test
    public void badFileNameOrOlderCodeIsNoUpdate() {
        // The file name AlviTo-8.apk does not match code 7, so this release is not offered even
        // though 7 is above the current 1.
        server.release(7, "2.1", "AlviTo-8.apk", "", 1);
        String answer = AndroidHost.call(activity, "updateCheck", "{}");
        assertTrue(answer, answer.contains("\"available\":false") && answer.contains("\"current\":1"));
        // Code 1 equals the installed code, so it is not newer.
        server.release(1, "1.0", "AlviTo-1.apk", "", 1);
        assertTrue(AndroidHost.call(activity, "updateCheck", "{}").contains("\"available\":false"));
        assertTrue(AndroidHost.call(activity, "updateOpen", "{}").contains("Yetkisiz istek."));
    }
}
