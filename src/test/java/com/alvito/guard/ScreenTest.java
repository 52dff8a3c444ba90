/*
 * Tests opening and guarding restaurant screens in the web view against a local RestaurantServer
 * that knows a waiter token, a cashier token and a password. Opening goes either through verify
 * and open, which refuse before any launch, or through Guard.openBehindLicence, which calls the
 * launch step directly. The other tests drive the installed WebViewClient, the back dispatcher and
 * the home, retry and notification-tap paths. They compare the view's URL with the site and with
 * the bridge's local URL.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.alvito.stubs.RestaurantServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2-6 and 15: licence, opening a screen, navigation guard, back, home and retry, notification tap. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private RestaurantServer server;
    private String site;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // The password is what the cashier role is asked for below; the waiter opens with an empty
        // one.
        server = new RestaurantServer(0).token("waiter", Guard.WAITER).token("cashier", Guard.CASHIER)
            .password("1234").start();
        site = server.site();
        activity = AndroidHost.launch(null);
        webView = activity.getBridge().getWebView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String local() {
        // The bridge's own local address, where home and the error page are served.
        return activity.getBridge().getLocalUrl();
    }

    @Test
    public void licenceRefusalsComeBeforeAnyLaunch() {
        // A complete open request whose licence has the right form but a signature that does not
        // verify.
        String open = "{\"site\":\"" + site + "\",\"license\":\"" + Guard.foreignLicence(site)
            + "\",\"token\":\"" + Guard.WAITER + "\",\"role\":\"waiter\"}";
        assertTrue(AndroidHost.call(activity, "verify", "{\"site\":\"" + site + "\",\"license\":\""
            + Guard.foreignLicence(site) + "\"}").contains("\"valid\":false"));
        // open refuses on the licence before anything reaches the server: no device is registered
        // and no session cookie is set.
        assertTrue(AndroidHost.call(activity, "open", open).contains("Restoran doğrulanamadı."));
        assertTrue(server.devices("waiter").isEmpty());
        assertNull(CookieManager.getInstance().getCookie(site));

        webView.loadUrl(site + "/screens/waiter.php");
        // From a site page instead of the local page, the same request gets the unauthorized
        // refusal text.
        assertTrue(AndroidHost.call(activity, "open", open).contains("Yetkisiz istek."));
    }

    @Test
    public void openLaunchesTheScreenWithItsSession() throws Exception {
        String answer = Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        assertTrue(answer, answer.contains("\"success\":true"));
        String cookie = CookieManager.getInstance().getCookie(site);
        // The launch puts the server's MKSESS session cookie for the site in the shared
        // CookieManager.
        assertTrue(cookie, cookie.startsWith("MKSESS="));
        assertEquals(site + "/screens/waiter.php", webView.getUrl());
        // The cookie is proven to be a live session by fetching the screen with it outside the web
        // view.
        HttpURLConnection screen = (HttpURLConnection) new URL(webView.getUrl()).openConnection();
        screen.setRequestProperty("Cookie", cookie);
        assertEquals(200, screen.getResponseCode());
        // The waiter screen leaves FLAG_KEEP_SCREEN_ON clear, while the cashier screen below sets
        // it.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        answer = Guard.openBehindLicence(activity, site, Guard.CASHIER, "cashier", "");
        // Without the password the cashier open answers with code password; with 1234 it succeeds.
        assertTrue(answer, answer.contains("\"code\":\"password\""));
        answer = Guard.openBehindLicence(activity, site, Guard.CASHIER, "cashier", "1234");
        assertTrue(answer, answer.contains("\"success\":true"));
        assertEquals(site + "/screens/cashier.php", webView.getUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        server.revoke("waiter");
        // A revoked token and an unreachable server each get their own refusal text.
        assertTrue(Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "").contains("Bu bağlantı artık geçerli değil."));
        server.stop();
        assertTrue(Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "").contains("Restoranın sunucusuna ulaşılamadı."));
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A minimal GET request that carries only the URL and the main-frame and gesture flags, so
        // shouldOverrideUrlLoading can be called directly.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void navigationGuardKeepsTheViewInsideTheSite() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Before any screen is open, even a sub-frame site load is blocked.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(site + "/x.html", false, false)));
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");

        // Once open, main-frame site pages load in the view, and this one becomes the last in-site
        // page.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site + "/screens/waiter.php?tab=2", true, false)));
        // Sub-frame loads from other hosts are not blocked.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://maps.example/embed", false, false)));
        // javascript: URLs are blocked and nothing is launched for them, even with a gesture.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host in the main frame is blocked; only with a user gesture is it handed to an
        // ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", true, true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/", outside.getDataString());
        // tel: links are kept out of the view and handed to the system even without a gesture.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+900000000", true, false)));
        assertEquals("tel:+900000000", shadowOf(activity).getNextStartedActivity().getDataString());

        // An off-site page start is bounced to the last in-site page.
        client.onPageStarted(webView, "https://other.example/", null);
        assertEquals(site + "/screens/waiter.php?tab=2", webView.getUrl());

        // The local error page keeps the site, so retry reloads the last in-site page.
        client.onPageStarted(webView, local() + "/error.html", null);
        // Retry reloads the page allowed earlier, with tab=2 still in its URL.
        AndroidHost.call(activity, "retry", "{}");
        assertEquals(site + "/screens/waiter.php?tab=2", webView.getUrl());

        // Any other local page forgets it: off-site starts and retry then go home.
        client.onPageStarted(webView, local() + "/", null);
        client.onPageStarted(webView, "https://other.example/", null);
        assertEquals(local() + "/", webView.getUrl());
        AndroidHost.call(activity, "retry", "{}");
        assertEquals(local() + "/", webView.getUrl());
    }

    @Test
    public void backGoesThroughSiteHistoryThenHome() throws Exception {
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        shadowOf(webView).pushEntryToHistory(site + "/screens/waiter.php");
        shadowOf(webView).pushEntryToHistory(site + "/screens/waiter.php?page=2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With two site pages in history, back steps within the site through goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory(local() + "/");
        shadowOf(webView).pushEntryToHistory(site + "/screens/waiter.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // When the previous entry is the local page, goBack is not called again and the view ends
        // on the local home.
        assertEquals(local() + "/", webView.getUrl());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // On the local page, back is passed to the page's window.mkBack script.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.mkBack"));
    }

    @Test
    public void homeAndRetry() throws Exception {
        // Retry and the notification tap relaunch from this stored connection.
        Guard.store(activity, "[" + Guard.connection(site, "waiter", Guard.WAITER) + "]");
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        AndroidHost.call(activity, "home", "{}");
        assertEquals(local() + "/", webView.getUrl());

        // Retry relaunches the stored connection, behind its licence: unverified, it goes back
        // to the local page with that connection offered.
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        AndroidHost.call(activity, "retry", "{}");
        // The fragment carries site|role, URI-encoded, so the local page can offer that
        // connection.
        assertEquals(local() + "/#open=" + Uri.encode(site + "|waiter"), webView.getUrl());
    }

    @Test
    public void notificationTapReopensTheStoredConnectionOrOffersIt() {
        Guard.store(activity, "[" + Guard.connection(site, "waiter", Guard.WAITER) + "]");
        MainActivity tapped = AndroidHost.launch(new Intent(activity, MainActivity.class)
            .putExtra("mk_open_site", site + "/").putExtra("mk_open_role", "waiter"));
        // The tap's site has a trailing slash; idling 300 ms lets the queued reopen run, which
        // ends on the local page offering the normalized site|role.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(local() + "/#open=" + Uri.encode(site + "|waiter"),
            tapped.getBridge().getWebView().getUrl());
    }
}
