/*
 * Tests the connection vault. The page saves a connection list as text and loads the same text
 * back, while the stored preference holds it only in encrypted form. The size cap counts UTF-8
 * bytes, and both calls are refused once the WebView shows a remote page.
 */
package com.alvito.guard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the connection vault. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Wraps text as a JSON string literal. Backslashes are escaped before quotes so that the quote
     * escapes are not doubled; for example, a"b becomes "a\"b".
     */
    private static String quoted(String json) {
        return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Test
    public void saveThenLoadGivesTheTextBackEncrypted() {
        MainActivity activity = AndroidHost.launch(null);
        String list = "[" + Guard.connection("https://lokanta.example", "waiter", Guard.WAITER) + "]";
        assertTrue(AndroidHost.call(activity, "save", "{\"value\":" + quoted(list) + "}").contains("\"success\":true"));
        // The answer is expected with each '/' written as '\/'.
        assertTrue(AndroidHost.call(activity, "load", "{}").contains("\"value\":" + quoted(list).replace("/", "\\/")));
        String stored = activity.getSharedPreferences("mk.guard", 0).getString("connections", "");
        assertFalse(stored.isEmpty() || stored.contains("lokanta"));
    }

    @Test
    public void limitIsInUtf8BytesAndOnlyTheLocalPageMayCall() {
        MainActivity activity = AndroidHost.launch(null);
        // Each 'ş' is 2 bytes in UTF-8, so this text fills the cap exactly. The one extra 'ş'
        // below puts it 2 bytes over, though the character count is only half the cap.
        String fullLimit = "ş".repeat(128 * 1024); // 262,144 bytes of UTF-8
        assertTrue(AndroidHost.call(activity, "save", "{\"value\":\"" + fullLimit + "ş\"}")
            .contains("Bağlantılar kaydedilemedi."));
        assertTrue(AndroidHost.call(activity, "save", "{\"value\":\"" + fullLimit + "\"}")
            .contains("\"success\":true"));

        // After a remote URL is loaded, the caller is no longer the local page.
        activity.getBridge().getWebView().loadUrl("https://lokanta.example/screens/waiter.php");
        assertTrue(AndroidHost.call(activity, "load", "{}").contains("Yetkisiz istek."));
        assertTrue(AndroidHost.call(activity, "save", "{\"value\":\"[]\"}").contains("Yetkisiz istek."));
    }
}
