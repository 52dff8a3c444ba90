/*
 * Stand-in for the phone: Robolectric is the Android host here. It supplies the device's parts
 * that Robolectric lacks (the WebView package, the Android keystore), launches MainActivity the way
 * Android's launcher does, and posts calls to the MkGuard plugin the way the page's JavaScript
 * posts them through the "androidBridge" interface. Its start() is the README's start command:
 * mvn -q test -Dtest=AndroidHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.alvito.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.alvito.app.MainActivity;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    /** Launches MainActivity with the given intent (null: the launcher's) and lets it settle. */
    public static MainActivity launch(Intent intent) {
        AndroidKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts one plugin call as the page's JavaScript does and waits for the answer that Capacitor
     * evaluates in the page; returns that script, or null when none came within the time.
     */
    public static String call(MainActivity activity, String method, String options) {
        return answer(activity, post(activity, method, options));
    }

    /** Posts one plugin call as the page's JavaScript does; returns its callback id. */
    public static String post(MainActivity activity, String method, String options) {
        String id = "host" + CALLBACKS.incrementAndGet();
        bridge(activity).postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"MkGuard\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The "androidBridge" interface through which the page's JavaScript reaches Capacitor. */
    public static MessageHandler bridge(MainActivity activity) {
        return (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Waits for Capacitor's answer to the call with this callback id, running the main looper meanwhile. */
    public static String answer(MainActivity activity, String callbackId) {
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) return js;
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return null;
    }

    @Test
    public void start() {
        MainActivity activity = launch(null);
        WebView webView = activity.getBridge().getWebView();
        System.out.println("MainActivity is up: local page " + webView.getUrl() + " loaded; MkGuard "
            + (activity.getBridge().getPlugin("MkGuard") != null ? "loaded" : "missing")
            + "; WebViewClient " + shadowOf(webView).getWebViewClient().getClass().getSimpleName()
            + ", WebChromeClient " + shadowOf(webView).getWebChromeClient().getClass().getSimpleName());
        System.out.println("verify {bad licence} answers " + call(activity, "verify",
            "{\"site\":\"https://restaurant.example\",\"license\":\"MK1.e30.AAAA\"}"));
    }
}
