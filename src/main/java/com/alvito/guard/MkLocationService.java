/*
 * Runs as a location-type foreground service during a courier shift and posts recent fixes to the
 * paired site's courier-location endpoint. onStartCommand checks the stored courier token and
 * location permission, registers GPS and network listeners, and starts a 15-second tick. Both the
 * tick and each location update call sendIfDue. It throttles by interval, retry gap and fix age,
 * then posts on a single worker thread. done runs back on the main thread, applies any
 * server-given interval, and stops the service on off-duty, 401, 403 or 409 replies.
 */
package com.alvito.guard;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kurye mesaisi sürerken konumu eşleşmiş restoran sunucusuna düzenli
 * aralıklarla gönderir; yetki ya da mesai bitince bildirimi kaldırıp durur.
 */
public class MkLocationService extends Service implements LocationListener {
    static final String EXTRA_SITE = "site";
    static final String EXTRA_MINUTES = "minutes";
    private static final String CHANNEL = "mk.duty";
    private static final int NOTIFICATION_ID = 1001;
    private static final long TICK_MS = 15000L;
    private static final float DISTANCE_M = 20f;
    /**
     * Site of the running instance, exposed by runningSite(). It is volatile so static readers on
     * other threads see the latest value.
     */
    private static volatile String runningSite;

    /**
     * Ticks, location callbacks and done all run on this main-looper handler, so site, lastFix and
     * the timestamps change on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so uploads never overlap. onDestroy ends it with shutdownNow.
     */
    private final ExecutorService http = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself every TICK_MS, so sends are still checked when no new fix arrives.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            sendIfDue(); handler.postDelayed(this, TICK_MS);
        }
    };
    private String site;
    private String token;
    /**
     * Send interval in minutes, clamped to 1..10 by start and done.
     */
    private volatile int minutes = 2;
    /**
     * True while an upload is in flight. Only its reply on the handler clears it, which stops
     * sendIfDue from starting a second request.
     */
    private volatile boolean sending;
    private Location lastFix;
    /**
     * Both timestamps use the elapsedRealtime clock. A value of 0 means nothing yet and disables
     * that throttle.
     */
    private long lastSent;
    private long lastAttempt;

    /**
     * Clamps the interval, so 0 becomes 1 and 15 becomes 10. The service is started in the
     * foreground, so onStartCommand must call startForeground promptly.
     */
    static void start(Context context, String site, int minutes) {
        Intent i = new Intent(context, MkLocationService.class)
                .putExtra(EXTRA_SITE, site)
                .putExtra(EXTRA_MINUTES, Math.min(10, Math.max(1, minutes)));
        ContextCompat.startForegroundService(context, i);
    }
    /**
     * Clears runningSite before stopping, so callers see no active site even before onDestroy
     * runs.
     */
    static void stop(Context context) {
        runningSite = null;
        context.stopService(new Intent(context, MkLocationService.class));
    }
    static String runningSite() { return runningSite; }
    /**
     * Either fine or coarse location permission is enough.
     */
    static boolean permitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Scans the vault's JSON array for a courier entry whose normalized base equals site and returns its
     * token if it has at least 16 characters. A shorter token is skipped and the scan goes on.
     * Unreadable JSON or no match gives null.
     */
    static String courierToken(Context context, String site) {
        String raw = MkGuardPlugin.vaultRead(context);
        if (raw == null || site == null) return null;
        try {
            JSONArray connections = new JSONArray(raw);
            for (int i = 0; i < connections.length(); i++) {
                JSONObject connection = connections.optJSONObject(i);
                if (connection == null || !"courier".equals(connection.optString("role")) || !site.equals(MkGuardPlugin.normalize(connection.optString("base", "")))) continue;
                String token = connection.optString("token", "");
                if (token.length() >= 16) return token;
            }
        } catch (Exception ignored) { return null; }
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no site, so the service stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        minutes = intent.getIntExtra(EXTRA_MINUTES, 2);
        // Ön plan servisi başlatılamazsa servis hemen durdurulur.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (Exception blocked) {
            runningSite = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        String requested = intent.getStringExtra(EXTRA_SITE);
        String newToken = courierToken(this, requested);
        // Without a matching courier token or permission, the service tears itself down and
        // removes the notification it just posted.
        if (newToken == null || !permitted(this)) { finish(); return START_NOT_STICKY; }
        // requested cannot be null here, because courierToken returns null for a null site. Only a
        // new site or token resets the fix, timestamps and listeners. A repeated start with the
        // same values keeps the throttle state.
        boolean changed = !requested.equals(site) || !newToken.equals(token);
        site = requested; token = newToken; runningSite = requested;
        if (changed) { lastFix = null; lastSent = 0; lastAttempt = 0; listen(); }
        // Removing before posting keeps exactly one tick chain alive across repeated starts.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Stops ticks, location updates and the upload thread. runningSite is cleared only while
        // it still equals this instance's site.
        handler.removeCallbacks(tick);
        LocationManager lm = getSystemService(LocationManager.class);
        if (lm != null) lm.removeUpdates(this);
        http.shutdownNow();
        if (site != null && site.equals(runningSite)) runningSite = null;
        super.onDestroy();
    }

    @Override public void onLocationChanged(Location location) {
        // Fixes without accuracy are ignored. Say the held fix is 10 m and under 30 seconds older
        // than the new one: a 25 m fix is dropped, while a 20 m fix is taken.
        if (site == null || !location.hasAccuracy()) return;
        // Çok daha isabetsiz yeni konum, eldeki konum 30 sn'den yeni ise alınmaz.
        if (lastFix == null || location.getAccuracy() <= lastFix.getAccuracy() * 2f
                || location.getTime() - lastFix.getTime() > 30_000) lastFix = location;
        sendIfDue();
    }

    private void listen() {
        LocationManager lm = getSystemService(LocationManager.class);
        if (lm == null) return;
        // Clears earlier registrations, so a restart with a new site does not double the
        // listeners.
        lm.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A SecurityException or IllegalArgumentException on one provider is ignored, so the
            // other can still register.
            try {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, TICK_MS, DISTANCE_M, this, Looper.getMainLooper());
                    // A last known fix under two minutes old seeds lastFix, so a send can happen
                    // before the first live update.
                    Location last = lm.getLastKnownLocation(provider);
                    if (last != null && last.hasAccuracy()
                            && System.currentTimeMillis() - last.getTime() < 120_000) onLocationChanged(last);
                }
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    private void sendIfDue() {
        Location fix = lastFix;
        if (sending || fix == null || site == null) return;
        long elapsed = SystemClock.elapsedRealtime();
        // With minutes at 2, a successful send at 100000 ms elapsed blocks further sends until
        // 220000 ms.
        if (lastSent != 0 && elapsed - lastSent < minutes * 60_000L) return;
        // Every attempt, failed or not, blocks another for 60 seconds, so failures retry at most
        // once a minute.
        if (lastAttempt != 0 && elapsed - lastAttempt < 60_000L) return;
        // A fix older than 15 minutes by wall-clock time is not sent.
        if (System.currentTimeMillis() - fix.getTime() > 15 * 60_000L) return;
        String freshToken = courierToken(this, site);
        // The token is re-read from the vault each time. If the entry is gone or its token has
        // changed, the service finishes instead of posting.
        if (freshToken == null || !freshToken.equals(token)) { finish(); return; }
        // Both flags are set before the work is queued, so the next tick treats the request as in
        // flight.
        sending = true; lastAttempt = elapsed;
        String from = site;
        String target = site + "/api/courier-location.php";
        String auth = token;
        String body = String.format(Locale.US, "latitude=%.7f&longitude=%.7f&accuracy=%.1f",
                fix.getLatitude(), fix.getLongitude(), fix.getAccuracy());
        // Any exception leaves status 0 and an empty JSON object. The result is still posted to
        // the handler, so sending is cleared after failures too.
        http.execute(() -> {
            int status = 0; JSONObject j = new JSONObject();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(target).openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(20_000); c.setReadTimeout(20_000);
                c.setUseCaches(false); c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + auth);
                c.setRequestProperty("X-MK-Courier-Token", auth);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Accept", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                status = c.getResponseCode();
                // Statuses of 400 and up read the error stream, whose JSON can still carry minutes
                // or on_duty.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null) try (InputStream s = in) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = s.read(buf)) > 0 && b.size() < 65536) b.write(buf, 0, n);
                    j = new JSONObject(b.toString("UTF-8"));
                } catch (Exception ignored) {}
            } catch (Exception ignored) {} finally {
                if (c != null) c.disconnect();
            }
            final int result = status; final JSONObject response = j;
            // A reply for a site or token that a restart has since replaced only clears sending.
            handler.post(() -> { if (from.equals(site) && auth.equals(token)) done(result, response); else sending = false; });
        });
    }

    /**
     * Only status 200 moves lastSent forward. Other non-fatal codes wait for the one-minute retry
     * gap before trying again.
     */
    private void done(int status, JSONObject response) {
        sending = false;
        // A server value is clamped, so 30 becomes 10. The notification is re-posted only when the
        // interval actually changes, so its text stays accurate.
        if (response.has("minutes")) {
            int next = Math.min(10, Math.max(1, response.optInt("minutes", minutes)));
            if (next != minutes) {
                minutes = next;
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.notify(NOTIFICATION_ID, notification());
            }
        }
        // Counts as off duty only when on_duty is present and false. A missing key keeps the shift
        // running.
        boolean offDuty = response.has("on_duty") && !response.optBoolean("on_duty", true);
        Log.i("MkLocation", "Konum gönderimi: HTTP " + status + (offDuty ? ", mesai kapalı" : ""));
        // Yetki/eşleşme hatası ya da kapanan mesai servisi durdurur; diğer hatalarda sonraki deneme beklenir.
        if (offDuty || status == 401 || status == 403 || status == 409) finish();
        else if (status == 200) lastSent = SystemClock.elapsedRealtime();
    }

    /**
     * Clears site and token so later ticks and location updates return early. It then removes the
     * notification and stops the service, and onDestroy removes the location updates.
     */
    private void finish() {
        runningSite = null; site = null; token = null;
        handler.removeCallbacks(tick);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Creates the low-importance channel on first use, then builds an ongoing notification showing
     * the current interval. Tapping it opens the launch activity when one exists.
     */
    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Kurye mesaisi", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Mesaideyken konumun restorana gönderildiğini gösterir.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = open == null ? null : PendingIntent.getActivity(this, 0, open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.mk_stat_location)
                .setContentTitle("Kurye mesainiz açık")
                .setContentText("Konumunuz " + minutes + " dakikada bir restorana gönderiliyor.")
                .setContentIntent(pi).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Started-only service, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
}
