/*
 * Tests courier location sharing. locationStart, called from the courier screen, records an intent
 * that starts MkLocationService. The service sends fixes simulated on the LocationManager to
 * RestaurantServer and then follows the server's answer. setUp stores a courier connection, opens
 * the courier screen and grants fine location and notification permissions. Main-looper time is
 * moved by hand while the sends complete elsewhere, so the waits mix Guard.await, short sleeps and
 * idle calls.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.alvito.stubs.RestaurantServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** Job 10: the courier's location, shared by MkLocationService. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private RestaurantServer server;
    private String site;
    private MainActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // courier(5, true) makes the server ask for 5 minutes between sends and report the courier
        // on duty; both values are checked below through the notification text and the throttle.
        server = new RestaurantServer(0).token("courier", Guard.COURIER).courier(5, true).start();
        site = server.site();
        activity = AndroidHost.launch(null);
        app = activity.getApplication();
        // Stored as typed, with a trailing slash: the open site is its normalized form.
        Guard.store(activity, "[" + Guard.connection(site + "/", "courier", Guard.COURIER) + "]");
        Guard.openBehindLicence(activity, site, Guard.COURIER, "courier", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Location must be enabled both globally and for GPS, because every fix here is simulated
        // on the GPS provider.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** locationStart from the courier screen, and the service started from the intent it sent. */
    private MkLocationService startSharing(int minutes) {
        // Robolectric does not start services by itself, so the intent the app recorded is taken
        // and run through a service controller: create, then onStartCommand with flags 0 and start
        // id 1.
        assertTrue(AndroidHost.call(activity, "locationStart", "{\"minutes\":" + minutes + "}").contains("\"success\":true"));
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<MkLocationService> controller = Robolectric.buildService(MkLocationService.class, intent).create();
        controller.startCommand(0, 1);
        return controller.get();
    }

    private void fix(float accuracy, long age) {
        fix(41.0082, accuracy, age);
    }

    private void fix(double latitude, float accuracy, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(28.9784);
        location.setAccuracy(accuracy);
        // The wall time is set age ms in the past while the elapsed time is now, so age only
        // shifts the wall clock; every call here passes 0.
        location.setTime(System.currentTimeMillis() - age);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs the main looper until the service has sent count fixes and their answers are applied. */
    private void awaitSent(int count) throws InterruptedException {
        // Waits for at least count fixes, then requires exactly count so that an extra send fails;
        // the sleep and idle give the reply time to be applied on the main looper.
        Guard.await(() -> server.fixes().size() >= count);
        assertEquals(count, server.fixes().size());
        Thread.sleep(100);
        AndroidHost.idle();
    }

    private String text(MkLocationService service) {
        // The foreground notification's text carries the number of minutes between sends.
        return shadowOf(service).getLastForegroundNotification().extras.getString("android.text");
    }

    @Test
    public void courierScreenSharesFixesAndAppliesTheServersMinutes() throws Exception {
        MkLocationService service = startSharing(3);
        ShadowService shadow = shadowOf(service);
        assertEquals("Kurye mesainiz açık", shadow.getLastForegroundNotification().extras.getString("android.title"));
        // Until the server answers, the text shows the 3 minutes that were asked for.
        assertTrue(text(service).contains("3 dakikada"));
        // runningSite holds the normalized site without the stored trailing slash while the
        // service runs, and is null once it stops.
        assertEquals(site, MkLocationService.runningSite());

        fix(12f, 0);
        awaitSent(1);
        // A fix arrives as latitude, longitude and accuracy separated by commas, with seven
        // decimals for the coordinates.
        assertTrue(server.fixes().get(0), server.fixes().get(0).startsWith("41.0082000,28.9784000,12.0"));
        // After the first answer, the same notification, re-read from NotificationManager, shows
        // the server's 5 minutes instead of 3.
        String shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001)
            .extras.getString("android.text");
        assertTrue(shown, shown.contains("5 dakikada"));
        assertFalse(shadow.isStoppedBySelf());

        // locationStop must stop MkLocationService and clear runningSite.
        AndroidHost.call(activity, "locationStop", "{}");
        assertEquals(MkLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(MkLocationService.runningSite());
    }

    @Test
    public void offDutyOrRefusedTokenStopsTheService() throws Exception {
        // Off duty: the reply to the first fix makes the service stop itself and remove its
        // notification.
        server.courier(5, false);
        MkLocationService service = startSharing(2);
        fix(12f, 0);
        awaitSent(1);
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).getNotificationShouldRemoved());

        // Back on duty but with the token revoked, the send is refused and the service again stops
        // itself; the wait here is on the stop, not on a count of fixes.
        server.courier(5, true).revoke("courier");
        service = startSharing(2);
        fix(12f, 0);
        // A final copy for the lambda, since service is reassigned above.
        MkLocationService refused = service;
        Guard.await(() -> shadowOf(refused).isStoppedBySelf());
        assertNull(MkLocationService.runningSite());
    }

    @Test
    public void sendsAreThrottledAndTheBetterRecentFixIsKept() throws Exception {
        startSharing(2);
        fix(41.0000, 10f, 0);
        awaitSent(1);
        // The server asked for 5 minutes: within them nothing more is sent, and a much worse fix 20 s later is not kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        fix(41.0010, 25f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        assertEquals(1, server.fixes().size());
        // Trace: the first send is at 0 s, the worse 25 m fix comes at 20 s and nothing is sent by
        // 100 s. At 310 s, past the 5 minutes, the kept 10 m fix at 41.0000 is sent rather than
        // 41.0010.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(210));
        awaitSent(2);
        assertTrue(server.fixes().get(1), server.fixes().get(1).startsWith("41.0000000,"));

        // A failed send waits a minute before it is tried again.
        int port = Integer.parseInt(site.substring(site.lastIndexOf(':') + 1));
        server.stop();
        fix(41.0020, 20f, 0);
        // With the server stopped, the send due after the 5 minutes fails within these 305 s; the
        // sleep and idle let the failed attempt finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(305));
        Thread.sleep(300);
        AndroidHost.idle();
        server = new RestaurantServer(port).token("courier", Guard.COURIER).start();
        // 30 s after the failure is still inside the one-minute wait, so the restarted server has
        // received nothing yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(0, server.fixes().size());
        // The next 30 s completes the minute, so the retry sends the 41.0020 fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitSent(1);
        assertTrue(server.fixes().get(0), server.fixes().get(0).startsWith("41.0020000,"));
    }

    @Test
    public void refusalsAndTheGeolocationPrompt() throws Exception {
        Guard.store(activity, "[]");
        // With no stored connection there is no courier token, and locationStart answers NO_TOKEN.
        assertTrue(AndroidHost.call(activity, "locationStart", "{}").contains("\"code\":\"NO_TOKEN\""));

        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        // The prompt is allowed for the opened site's origin and refused for another host, giving
        // the answers true then false.
        chrome.onGeolocationPermissionsShowPrompt(site, callback);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        assertEquals(List.of(true, false), answers);

        Guard.store(activity, "[" + Guard.connection(site, "courier", Guard.COURIER) + "]");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With a connection stored again but fine location denied, the plugin asks Android; the
        // refusal given in the dialog comes back as DENIED.
        assertTrue(Guard.callRefusingPermission(activity, "locationStart").contains("\"code\":\"DENIED\""));

        activity.getBridge().getWebView().loadUrl("https://other.example/");
        // Off the site, locationStart gets the same refusal text as the other bridge calls.
        assertTrue(AndroidHost.call(activity, "locationStart", "{}").contains("Yetkisiz istek."));
    }
}
