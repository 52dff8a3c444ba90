/*
 * Registers this device's Firebase messaging token with each stored site and staff-role connection
 * whose role is in the plugin's push roles, and turns incoming push payloads into Android
 * notifications. Connections are read from the plugin's vault JSON. tokenChanged and
 * connectionsChanged lead into sync, which lets only one syncNow run at a time on the single IO
 * thread; syncNow POSTs register requests and records each connection's outcome and next retry
 * time in a JSON state kept in shared preferences. handle shows a payload on a per-sound channel,
 * with an optional action routed to MkActionReceiver, and result later redraws the same tag with
 * an outcome.
 */
package com.alvito.guard;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native half of Android staff push. One Firebase token is registered with
 * every stored site and role that can receive push.
 */
final class MkPush {
    /**
     * Extras that openIntent puts on the launch intent, naming the site and role of the tapped
     * notification.
     */
    static final String EXTRA_SITE = "mk_open_site";
    static final String EXTRA_ROLE = "mk_open_role";

    /**
     * One worker thread, so sync jobs, unregister requests and test requests run strictly in the
     * order they were queued and never overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final String PREFS = "mk.push";
    /**
     * Holds the latest Firebase token; while it is absent, syncNow and test send nothing and
     * connectionsChanged sends no unregister requests.
     */
    private static final String TOKEN_PREF = "device";
    private static final String ASKED_PREF = "asked";
    /**
     * JSON object keyed by Connection.id; each value records the last registration outcome and its
     * "next" retry time in epoch seconds.
     */
    private static final String STATE_PREF = "state";
    /**
     * Every notification uses this one id, so notifications are told apart only by tag, and a
     * notify with an existing tag replaces that notification.
     */
    private static final int NOTIFICATION_ID = 7;
    private static final String RESULT_CHANNEL = "mk.result";
    /**
     * syncNow stores this text in place of the server message when a 422 reply carries the
     * specific invalid-token message checked there.
     */
    private static final String OLD_SERVER_TEXT = "Restoranın sunucusu Android bildirimlerini henüz desteklemiyor; restoran güncellenince kendiliğinden kaydolur.";

    /** Notification action labels by push category. */
    static final Map<String, String> ACTION_LABELS = labels(
        "mk.waiter.claim", "Teslim Al",
        "mk.waiter.deliver", "Masaya Teslim Ettim",
        "mk.courier.claim", "Devral",
        "mk.courier.depart", "Yola Çık",
        "mk.cleaning.start", "Temizliğe Başla",
        "mk.cleaning.done", "Temizlendi"
    );
    /**
     * Maps a payload's sound name to its channel's display name; the key also forms the channel id
     * through channelId and the raw sound resource name in ensureChannels.
     */
    private static final Map<String, String> SOUND_CHANNELS = labels(
        "mk-waiter", "Garson işleri", "mk-courier", "Kurye işleri", "mk-cleaning", "Temizlik işleri",
        "mk-package", "Paket işleri", "mk-kitchen", "Mutfak siparişleri", "mk-bar", "Bar siparişleri",
        "mk-cashier", "Kasa siparişleri", "mk-remind", "Hatırlatmalar", "mk-alert", "Genel bildirimler"
    );

    /**
     * The three flags are read and written only under the MkPush.class lock; syncAgain notes a
     * request made while a sync runs, and syncAgainForced ORs the force flags of all such
     * requests.
     */
    private static boolean syncing;
    private static boolean syncAgain;
    private static boolean syncAgainForced;

    private MkPush() {}

    /** A configured site+staff-role connection. */
    static final class Connection {
        /**
         * id is "base|role", the key used in the sync state and when comparing old and new
         * connections.
         */
        final String id;
        final String role;
        final String base;
        final String token;

        Connection(String role, String base, String token) {
            this.id = base + "|" + role;
            this.role = role;
            this.base = base;
            this.token = token;
        }
    }

    /**
     * Parses the vault as a JSON array and keeps records whose role is in roles, whose base
     * normalizes to non-null and whose token has at least 16 characters. A missing vault gives an
     * empty list, and a parse failure keeps the records already added. Duplicate records are not
     * merged.
     */
    static List<Connection> connections(Context context, Set<String> roles) {
        List<Connection> result = new ArrayList<>();
        String vault = MkGuardPlugin.vaultRead(context);
        if (vault == null) {
            return result;
        }
        try {
            JSONArray records = new JSONArray(vault);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null) {
                    continue;
                }
                String role = record.optString("role");
                String base = MkGuardPlugin.normalize(record.optString("base", ""));
                String token = record.optString("token", "");
                if (roles.contains(role) && base != null && token.length() >= 16) {
                    result.add(new Connection(role, base, token));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Linear search over the push-role connections that returns the first one matching exactly, or
     * null; the base is compared as given, so callers must pass a normalized base (handle does).
     */
    static Connection find(Context context, String base, String role) {
        for (Connection connection : connections(context, MkGuardPlugin.PUSH_ROLES)) {
            if (connection.base.equals(base) && connection.role.equals(role)) {
                return connection;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String deviceToken(Context context) {
        return prefs(context).getString(TOKEN_PREF, null);
    }

    /**
     * Only records that the permission prompt was shown; nothing in this class clears the flag.
     */
    static void markAsked(Context context) {
        prefs(context).edit().putBoolean(ASKED_PREF, true).apply();
    }

    static boolean asked(Context context) {
        return prefs(context).getBoolean(ASKED_PREF, false);
    }

    /**
     * From Android 13 on, the runtime POST_NOTIFICATIONS permission must be granted; on every
     * version, app notifications must also be enabled.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Creates any missing channels first, then reports false if any sound channel has importance
     * below default or no sound, meaning the user muted it. The result channel is not checked.
     */
    static boolean soundOn(Context context) {
        ensureChannels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String sound : SOUND_CHANNELS.keySet()) {
            NotificationChannel channel = manager.getNotificationChannel(channelId(sound));
            if (channel != null && (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                    || channel.getSound() == null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the current token asynchronously, and only its success listener leads to
     * tokenChanged. Nothing is fetched while notifications are not allowed, and an exception from
     * Firebase setup is only logged.
     */
    static void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        if (!allowed(appContext)) {
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> tokenChanged(appContext, token));
        } catch (Exception exception) {
            Log.w("MkPush", "Firebase hazır değil: " + exception.getMessage());
        }
    }

    /**
     * After a new token is stored, syncNow sees each state entry's "device" differ from it and
     * re-registers every connection, even before that entry's "next" time.
     */
    static void tokenChanged(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(TOKEN_PREF, token).apply();
        sync(context, false);
    }

    /**
     * previous must be the connection list from before the vault changed. Each old connection
     * whose id and token are no longer both present gets an unregister, sent with its own old
     * credential, before the non-forced sync.
     */
    static void connectionsChanged(Context context, List<Connection> previous) {
        Context appContext = context.getApplicationContext();
        String token = deviceToken(appContext);
        if (token != null) {
            List<Connection> remaining = connections(appContext, MkGuardPlugin.PUSH_ROLES);
            for (Connection old : previous) {
                boolean stillSameCredential = false;
                for (Connection kept : remaining) {
                    if (kept.id.equals(old.id) && kept.token.equals(old.token)) {
                        stillSameCredential = true;
                    }
                }
                if (!stillSameCredential) {
                    // The unregister is queued on IO before the sync job below, so the single
                    // thread runs it first.
                    IO.execute(() -> request(old, fields("action", "unregister", "device_token", token)));
                }
            }
        }
        sync(appContext, false);
    }

    /**
     * Runs one sync at a time; a request made during a sync runs it once more afterwards, forced
     * if any such request was.
     */
    static void sync(Context context, boolean force) {
        Context appContext = context.getApplicationContext();
        // Check-and-set under the class lock lets only one sync job be queued or running at any
        // moment.
        synchronized (MkPush.class) {
            if (syncing) {
                syncAgain = true;
                syncAgainForced |= force;
                return;
            }
            syncing = true;
        }
        IO.execute(() -> {
            try {
                syncNow(appContext, force);
            } finally {
                boolean repeat;
                boolean repeatForced;
                synchronized (MkPush.class) {
                    syncing = false;
                    repeat = syncAgain;
                    repeatForced = syncAgainForced;
                    syncAgain = false;
                    syncAgainForced = false;
                }
                if (repeat) {
                    // syncing is false by now, so this call queues a fresh job; requests made
                    // during this run collapse into one rerun.
                    sync(appContext, repeatForced);
                }
            }
        });
    }

    /**
     * Does nothing without a device token. It first drops state entries for connections that no
     * longer exist, then registers each connection whose entry is stale or whose retry time has
     * passed, and stores the reply as that connection's new entry.
     */
    private static void syncNow(Context context, boolean force) {
        String token = deviceToken(context);
        if (token == null) {
            return;
        }
        List<Connection> connections = connections(context, MkGuardPlugin.PUSH_ROLES);
        JSONObject state = state(context);
        List<String> active = new ArrayList<>();
        for (Connection connection : connections) {
            active.add(connection.id);
        }
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            if (!active.contains(keys.next())) {
                keys.remove();
            }
        }
        saveState(context, state);

        long now = System.currentTimeMillis() / 1000L;
        for (Connection connection : connections) {
            JSONObject previous = state.optJSONObject(connection.id);
            // An entry counts as current only if it was made for the same device token and the
            // same access token, compared by hash; a change in either registers again immediately.
            boolean current = previous != null
                && token.equals(previous.optString("device"))
                && accessHash(connection.token).equals(previous.optString("access"));
            // For example, a successful register sets "next" to now + 43200, so non-forced syncs
            // skip that connection for 12 hours.
            if (!force && current && now < previous.optLong("next", 0L)) {
                continue;
            }
            Map<String, String> fields = fields(
                "action", "register",
                "device_token", token,
                "environment", "fcm",
                "platform", "android",
                "app_version", appVersion(context)
            );
            // previous_token is sent only when this connection was last registered under a
            // different device token.
            String old = previous == null ? "" : previous.optString("device", "");
            if (!old.isEmpty() && !old.equals(token)) {
                fields.put("previous_token", old);
            }
            Reply reply = request(connection, fields);
            boolean ok = reply.status == 200 && reply.body.optBoolean("ok", false);
            // Retry delay: success waits 43200 s (12 h); status 0 (network failure) or any 5xx
            // except 503 waits 300 s; anything else, including 503, 3xx and 4xx, waits 3600 s. For
            // example, 502 gives 300 and 401 gives 3600.
            long delaySeconds = ok
                ? 12L * 60L * 60L
                : ((reply.status == 0 || reply.status >= 500 && reply.status != 503) ? 5L * 60L : 60L * 60L);
            JSONObject next = new JSONObject();
            try {
                next.put("device", token)
                    .put("access", accessHash(connection.token))
                    .put("ok", ok)
                    .put("push", reply.body.optBoolean("push", false))
                    .put("events", reply.body.optBoolean("events", false))
                    .put("status", reply.status)
                    .put("next", System.currentTimeMillis() / 1000L + delaySeconds);
                String message = reply.status == 422
                    && "Cihaz bildirim tokenı geçersiz.".equals(reply.body.optString("message"))
                    ? OLD_SERVER_TEXT : reply.body.optString("message", "");
                if (!message.isEmpty()) {
                    // Messages are cut to 200 characters before storing.
                    next.put("message", message.length() > 200 ? message.substring(0, 200) : message);
                }
                // Reads the state again and replaces only this connection's entry, keeping other
                // entries as last saved.
                JSONObject latest = state(context);
                latest.put(connection.id, next);
                saveState(context, latest);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns a newly parsed object on each call, so callers may change it freely; a missing or
     * corrupt value gives an empty object. It shares the MkPush.class lock with the sync flags.
     */
    static synchronized JSONObject state(Context context) {
        try {
            return new JSONObject(prefs(context).getString(STATE_PREF, "{}"));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    private static synchronized void saveState(Context context, JSONObject state) {
        prefs(context).edit().putString(STATE_PREF, state.toString()).apply();
    }

    /**
     * Returns the connection's stored entry only if it was recorded for the current device token
     * and the connection's current access token; otherwise null, so an outcome from an older
     * credential or token is not reported.
     */
    static JSONObject current(Context context, Connection connection) {
        JSONObject state = state(context).optJSONObject(connection.id);
        String token = deviceToken(context);
        if (state == null || token == null || !token.equals(state.optString("device"))
                || !accessHash(connection.token).equals(state.optString("access"))) {
            return null;
        }
        return state;
    }

    /**
     * status is the HTTP code, 0 when the request failed before a code was read, and -1 from test
     * when no device token is stored. body is an empty object when the reply was missing or not
     * JSON.
     */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The callback runs on the IO thread, after any work queued ahead of it, not on the caller's
     * thread.
     */
    static void test(Context context, Connection connection, Consumer<Reply> callback) {
        String token = deviceToken(context);
        IO.execute(() -> callback.accept(token == null
            ? new Reply(-1, new JSONObject())
            : request(connection, fields("action", "test", "device_token", token))));
    }

    /**
     * Adds role to the given map, so the map is changed in place, then posts to the site's
     * push-register endpoint.
     */
    static Reply request(Connection connection, Map<String, String> fields) {
        fields.put("role", connection.role);
        return post(connection.base + "/api/push-register.php", connection.token, fields);
    }

    /**
     * Sends the token both as a bearer header and as X-MK-Access-Token. Redirects are not
     * followed, so a 3xx status comes back as is. Any failure to connect, write or read the code
     * within the 20-second timeouts leaves status 0.
     */
    static Reply post(String address, String token, Map<String, String> fields) {
        int status = 0;
        JSONObject body = new JSONObject();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-MK-Access-Token", token);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form(fields).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Error statuses (400 and above) carry their body on the error stream, so error
            // replies still yield their JSON message.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // Stops once 64 KiB are collected; the last chunk can go up to 4095 bytes past
                    // that, and a truncated body then fails to parse, leaving body empty while
                    // status is kept.
                    while ((read = input.read(buffer)) > 0 && output.size() < 65536) {
                        output.write(buffer, 0, read);
                    }
                    body = new JSONObject(output.toString("UTF-8"));
                }
            } catch (Exception ignored) {}
        } catch (Exception exception) {
            // Timeout/offline is represented by status 0.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new Reply(status, body);
    }

    // ---- display ------------------------------------------------------

    static void handle(Context context, String raw) {
        // Unparseable payloads, sites that do not normalize and roles outside the push roles are
        // dropped silently. A "remove" array cancels those task notifications and stops there;
        // otherwise the payload is shown only for a stored connection while notifications are
        // allowed.
        JSONObject payload;
        try {
            payload = new JSONObject(raw);
        } catch (Exception exception) {
            return;
        }
        String site = MkGuardPlugin.normalize(payload.optString("site", ""));
        String role = payload.optString("role");
        if (site == null || !MkGuardPlugin.PUSH_ROLES.contains(role)) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        JSONArray remove = payload.optJSONArray("remove");
        // Removal is handled before the connection and permission checks, so it still works for a
        // connection that is gone.
        if (remove != null) {
            for (int i = 0; i < remove.length(); i++) {
                manager.cancel(tag(site, role, remove.optString(i)), NOTIFICATION_ID);
            }
            return;
        }
        if (find(context, site, role) == null || !allowed(context)) {
            return;
        }
        String title = clip(payload.optString("title"), 80);
        String body = clip(payload.optString("body"), 240);
        if (title.isEmpty() && body.isEmpty()) {
            return;
        }
        // For example, "mk-courier.wav" becomes "mk-courier"; any name not in SOUND_CHANNELS falls
        // back to mk-alert.
        String sound = payload.optString("sound", "mk-alert").replace(".wav", "");
        String channel = SOUND_CHANNELS.containsKey(sound) ? sound : "mk-alert";
        ensureChannels(context);
        // Payloads without a task id share the tag "site|role|mk" and replace each other.
        String tag = tag(site, role, payload.optString("task", "mk"));
        NotificationCompat.Builder builder = base(context, channelId(channel), site, role, tag, title, body)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        String subtitle = clip(payload.optString("subtitle"), 60);
        if (!subtitle.isEmpty()) {
            builder.setSubText(subtitle);
        }
        String category = payload.optString("category");
        JSONObject capability = payload.optJSONObject("act");
        // An action button is added only for a known category that comes with an "act" object.
        if (ACTION_LABELS.containsKey(category) && capability != null) {
            builder.addAction(action(context, site, role, tag, category, capability));
        }
        // Shown silently while the app's screen for this site and role is in front.
        if (MkGuardPlugin.screenInFront(site, role)) {
            builder.setSilent(true);
        }
        show(context, tag, builder);
    }

    /** Shows a result in the notification with the same tag. */
    static void result(Context context, String site, String role, String tag,
                       String title, String body, boolean silent, JSONObject confirmation) {
        // Draws on the result channel under the task's tag, replacing its notification. A
        // confirmation with a known category and an "act" object adds an action again.
        ensureChannels(context);
        NotificationCompat.Builder builder = base(context, RESULT_CHANNEL, site, role, tag, clip(title, 80), clip(body, 240));
        boolean hasAction = false;
        if (confirmation != null) {
            String category = confirmation.optString("category");
            JSONObject capability = confirmation.optJSONObject("act");
            if (ACTION_LABELS.containsKey(category) && capability != null) {
                builder.addAction(action(context, site, role, tag, category, capability));
                hasAction = true;
            }
        }
        // A notification with an action always alerts: silent true with an action still makes
        // sound.
        builder.setSilent(silent && !hasAction);
        show(context, tag, builder);
    }

    /**
     * Shared builder: notifications are grouped per "site|role", dismissed on tap, and the tap
     * opens the app through openIntent.
     */
    private static NotificationCompat.Builder base(Context context, String channel,
                                                   String site, String role, String tag,
                                                   String title, String body) {
        return new NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.mk_stat_task)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setGroup(site + "|" + role)
            .setAutoCancel(true)
            // A tap on a bridged watch notification opens the app.
            .extend(new NotificationCompat.WearableExtender()
                .setHintContentIntentLaunchesActivity(true))
            .setContentIntent(openIntent(context, site, role, tag));
    }

    /**
     * Checks permission again at posting time; a SecurityException thrown if it was revoked in
     * between is ignored, and nothing is shown.
     */
    private static void show(Context context, String tag, NotificationCompat.Builder builder) {
        if (!allowed(context)) {
            return;
        }
        try {
            NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Falls back to an empty intent limited to this package if there is no launch activity. The
     * request code comes from "open|" + tag so each tag has its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras when the tag is reused.
     */
    private static PendingIntent openIntent(Context context, String site, String role, String tag) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent();
        }
        launch.setPackage(context.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_SITE, site).putExtra(EXTRA_ROLE, role);
        return PendingIntent.getActivity(context, ("open|" + tag).hashCode(), launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Explicit broadcast to MkActionReceiver carrying site, role, tag and the "act" object as a
     * JSON string; the request code hashes "tag|category", so each action on each notification
     * gets its own PendingIntent.
     */
    private static NotificationCompat.Action action(Context context, String site, String role,
                                                     String tag, String category,
                                                     JSONObject capability) {
        Intent intent = new Intent(MkActionReceiver.ACTION)
            .setComponent(new ComponentName(context, MkActionReceiver.class))
            .putExtra(MkActionReceiver.EXTRA_SITE, site)
            .putExtra(MkActionReceiver.EXTRA_ROLE, role)
            .putExtra(MkActionReceiver.EXTRA_TAG, tag)
            .putExtra(MkActionReceiver.EXTRA_ACT, capability.toString());
        PendingIntent pending = PendingIntent.getBroadcast(context, (tag + "|" + category).hashCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, ACTION_LABELS.get(category), pending).build();
    }

    // ---- helpers ------------------------------------------------------

    static void ensureChannels(Context context) {
        // Creates only missing channels; an existing channel is skipped, so changes to names,
        // sounds or importance here reach only channels created afterwards.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        for (Map.Entry<String, String> entry : SOUND_CHANNELS.entrySet()) {
            String id = channelId(entry.getKey());
            if (manager.getNotificationChannel(id) != null) {
                continue;
            }
            NotificationChannel channel = new NotificationChannel(id, entry.getValue(), NotificationManager.IMPORTANCE_HIGH);
            // Kitchen, bar and cashier channels use the general alert sound.
            String rawName = entry.getKey().replace('-', '_');
            if (rawName.equals("mk_kitchen") || rawName.equals("mk_bar") || rawName.equals("mk_cashier")) {
                rawName = "mk_alert";
            }
            // For example, "mk-courier" looks up raw resource "mk_courier"; a result of 0 means no
            // such resource, and the channel keeps the default sound.
            int raw = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
            if (raw != 0) {
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + raw), attributes);
            }
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        // Result notifications use default importance with the platform's default sound.
        if (manager.getNotificationChannel(RESULT_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(RESULT_CHANNEL,
                "İşlem sonuçları", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * For example, "mk-waiter" gives "mk.job.mk-waiter".
     */
    private static String channelId(String sound) { return "mk.job." + sound; }

    static String tag(String site, String role, String taskId) {
        return site + "|" + role + "|" + taskId;
    }

    /**
     * Keeps the first 8 bytes of SHA-256 as 16 hex characters, so the state can detect a changed
     * access token without storing it; returns "" if hashing fails.
     */
    static String accessHash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 8; i++) text.append(String.format("%02x", digest[i]));
            return text.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Produces "versionName (versionCode)" for the register request, or "? (?)" if the package
     * info cannot be read.
     */
    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception exception) {
            return "? (?)";
        }
    }

    /**
     * Takes alternating key and value arguments; a trailing unpaired key is dropped. The map keeps
     * insertion order for form and stays mutable because request adds role.
     */
    static Map<String, String> fields(String... pairs) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) result.put(pairs[i], pairs[i + 1]);
        return result;
    }

    /**
     * Builds a URL-encoded UTF-8 form body in the map's order, for example
     * "action=test&device_token=..." (keys and values joined with = and &).
     */
    private static String form(Map<String, String> values) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(URLEncoder.encode(value.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    /**
     * Null becomes ""; text is trimmed before being cut, so a 90-character title becomes its first
     * 80 characters.
     */
    private static String clip(String value, int length) {
        String text = value == null ? "" : value.trim();
        return text.length() > length ? text.substring(0, length) : text;
    }

    /**
     * Same pairing as fields, but the result cannot be changed.
     */
    private static Map<String, String> labels(String... pairs) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(result);
    }
}
