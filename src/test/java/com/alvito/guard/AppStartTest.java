/*
 * Checks that a plain launch installs MkWebViewClient and MkChromeClient on the bridge's web view
 * and that the verify call answers a page request.
 */
package com.alvito.guard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchInstallsTheGuardAndAnswersThePage() {
        MainActivity activity = AndroidHost.launch(null);
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MkWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MkChromeClient);
        String answer = AndroidHost.call(activity, "verify",
            "{\"site\":\"https://restaurant.example\",\"license\":\"MK1.e30.AAAA\"}");
        // success true means the call itself ran; valid false is the verdict on the licence, so a
        // bad licence is not reported as an error.
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"valid\":false"));
    }
}
