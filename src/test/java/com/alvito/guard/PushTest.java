/*
 * Tests push handling from start to end. MkMessagingService is built directly and handed new
 * device tokens and data messages. Each token is registered with RestaurantServer for every stored
 * connection, and the per-connection result that MkPush keeps is read back under its site|role
 * key. Data messages under key mk become notifications tagged site|role|task, whose buttons post
 * the action to the server and replace the notification with the next step. setUp stores a waiter
 * and a kitchen connection for one site and grants notification permission.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.alvito.stubs.RestaurantServer;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 11-14: push registration, status and setup, incoming push, notification actions. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A role only these tests use; the server knows its token just like the shared ones.
     */
    private static final String KITCHEN = "kitchen-token-0123456789";
    private RestaurantServer server;
    private String site;
    private MainActivity activity;
    private Application app;
    private MkMessagingService firebase;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new RestaurantServer(0).token("waiter", Guard.WAITER).token("kitchen", KITCHEN).start();
        site = server.site();
        activity = AndroidHost.launch(null);
        app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Guard.store(activity, "[" + Guard.connection(site, "waiter", Guard.WAITER) + ","
            + Guard.connection(site, "kitchen", KITCHEN) + "]");
        // Created directly rather than by Firebase, so the tests call its callbacks themselves.
        firebase = Robolectric.buildService(MkMessagingService.class).create().get();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject state(String role) {
        // State is one JSON object per connection under site|role; a missing entry reads as an
        // empty object, so the opt getters return their defaults.
        JSONObject state = MkPush.state(app).optJSONObject(site + "|" + role);
        return state == null ? new JSONObject() : state;
    }

    private long delay(String role) {
        // Seconds until the next registration attempt: the stored next time in epoch seconds minus
        // now, so 12 hours ahead reads about 43200.
        return state(role).optLong("next") - System.currentTimeMillis() / 1000L;
    }

    private void register(String token) throws InterruptedException {
        firebase.onNewToken(token);
        // Registration completes asynchronously; the wait covers both connections, the waiter on
        // the server and the kitchen in the stored state.
        Guard.await(() -> server.devices("waiter").contains(token) && token.equals(state("kitchen").optString("device")));
    }

    @Test
    public void newTokenRegistersEveryConnectionAndKeepsState() throws Exception {
        register("device-1");
        assertEquals(Set.of("device-1"), server.devices("kitchen"));
        JSONObject waiter = state("waiter");
        assertTrue(waiter.optBoolean("ok") && waiter.optBoolean("push") && waiter.optBoolean("events"));
        // A good registration records ok, push and events and schedules the next one about 12
        // hours, 43200 s, ahead, with 5 s of slack.
        assertTrue(Math.abs(delay("waiter") - 12 * 3600) < 5);

        register("device-2");
        // A new token replaces the old one on the server rather than adding to it.
        assertEquals(Set.of("device-2"), server.devices("waiter"));

        // Saving the list without the kitchen connection unregisters it.
        String waiterOnly = "[" + Guard.connection(site, "waiter", Guard.WAITER) + "]";
        // save takes the connection list as a JSON string value, so the array text is quoted.
        AndroidHost.call(activity, "save", "{\"value\":" + JSONObject.quote(waiterOnly) + "}");
        Guard.await(() -> server.devices("kitchen").isEmpty());
    }

    @Test
    public void failedRegistrationsWaitAsTheCodeSays() throws Exception {
        server.revoke("kitchen");
        register("device-1");
        // A revoked token gets HTTP 401, which is stored as status, and the retry is set one hour,
        // 3600 s, ahead.
        assertEquals(401, state("kitchen").optInt("status"));
        assertTrue(Math.abs(delay("kitchen") - 3600) < 5);

        server.stop();
        firebase.onNewToken("device-2");
        // With the server down there is no HTTP status and 0 is stored; the default of -1 tells
        // that apart from a missing status.
        Guard.await(() -> "device-2".equals(state("waiter").optString("device")) && state("waiter").optInt("status", -1) == 0);
        // After an unreachable server the retry is set only 300 s ahead.
        assertTrue(Math.abs(delay("waiter") - 300) < 5);
    }

    @Test
    public void statusTestSetupAndSettings() throws Exception {
        register("device-1");
        String status = AndroidHost.call(activity, "pushStatus", "{}");
        // The answer's JSON writes each slash of the site as \/, so the expected id is escaped the
        // same way.
        assertTrue(status, status.contains("\"permission\":\"granted\"") && status.contains("\"registered\":true")
            && status.contains("\"id\":\"" + site.replace("/", "\\/") + "|kitchen\",\"ok\":true"));

        String test = AndroidHost.call(activity, "pushTest", "{\"id\":\"" + site + "|waiter\"}");
        assertTrue(test, test.contains("Test bildirimi waiter için gönderildi."));
        // pushTest finds its connection by the site|role id; a role that is not stored gets the
        // not-found text.
        assertTrue(AndroidHost.call(activity, "pushTest", "{\"id\":\"" + site + "|bar\"}").contains("Bağlantı bulunamadı."));
        assertTrue(AndroidHost.call(activity, "pushSetup", "{}").contains("\"permission\":\"granted\""));

        AndroidHost.call(activity, "pushOpenSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // pushOpenSettings opens the app's notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());

        assertTrue(AndroidHost.call(activity, "pushActive", "{}").contains("\"active\":false"));
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        // pushActive is false before any screen is open and true once the waiter screen is.
        assertTrue(AndroidHost.call(activity, "pushActive", "{}").contains("\"active\":true"));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AndroidHost.call(activity, "home", "{}");
        // With the permission denied, pushSetup from the local page asks Android again and reports
        // denied after the refusal.
        assertTrue(Guard.callRefusingPermission(activity, "pushSetup").contains("\"permission\":\"denied\""));
    }

    private void push(String json) {
        // The whole payload travels as one JSON string under the data key mk; the sender given to
        // the builder plays no part in the checks.
        firebase.onMessageReceived(new RemoteMessage.Builder("fcm").addData("mk", json).build());
    }

    private String task(String role, String task, String sound, String act) {
        // The site carries a trailing slash, so matching it to the stored connection needs
        // normalizing; act describes the button, and null gives none.
        return "{\"site\":\"" + site + "/\",\"role\":\"" + role + "\",\"task\":\"" + task + "\",\"title\":\"Masa 4\","
            + "\"body\":\"Sipariş hazır\",\"sound\":\"" + sound + "\",\"category\":\"mk." + role + ".claim\",\"act\":" + act + "}";
    }

    @Test
    public void incomingPushShowsReplacesAndRemoves() {
        push(task("waiter", "12", "mk-waiter.wav", "{\"a\":\"claim\",\"ids\":[12,13]}"));
        // Notifications are found by tag site|role|task and id 7. The sound file name, without its
        // extension, picks the mk.job channel. The claim act adds a button, and GROUP_ALERT_ALL
        // lets this notification alert.
        Notification shown = notifications.getNotification(site + "|waiter|12", 7);
        assertEquals("mk.job.mk-waiter", shown.getChannelId());
        assertEquals("Teslim Al", shown.actions[0].title.toString());
        assertEquals(Notification.GROUP_ALERT_ALL, shown.getGroupAlertBehavior());

        push(task("kitchen", "5", "zil", "null"));
        // A sound name with no bundled file falls back to the mk-alert channel.
        assertEquals("mk.job.mk-alert", notifications.getNotification(site + "|kitchen|5", 7).getChannelId());
        push("{\"site\":\"" + site + "\",\"role\":\"waiter\",\"remove\":[\"12\"]}");
        // A remove message cancels the listed tasks for that site and role.
        assertNull(notifications.getNotification(site + "|waiter|12", 7));

        push(task("waiter", "14", "mk-waiter", "null").replace(site, "http://unknown.example"));
        push(task("bar", "15", "mk-bar", "null"));
        // Pushes for an unknown site or a role that is not stored are dropped, so only the kitchen
        // notification is left.
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushIsSilentWhileThatScreenIsInFront() throws Exception {
        Guard.openBehindLicence(activity, site, KITCHEN, "kitchen", "");
        push(task("kitchen", "5", "mk-kitchen", "null"));
        // While the kitchen screen is in front its push is still posted, but with
        // GROUP_ALERT_SUMMARY, so a lone notification makes no sound.
        assertEquals(Notification.GROUP_ALERT_SUMMARY,
            notifications.getNotification(site + "|kitchen|5", 7).getGroupAlertBehavior());
    }

    @Test
    public void actionButtonPostsTheActionAndShowsTheNextStep() throws Exception {
        String tag = site + "|waiter|12";
        push(task("waiter", "12", "mk-waiter", "{\"a\":\"claim\",\"ids\":[12,13]}"));
        // Firing the button's intent runs the action off the main looper; the claim covers every
        // id in act, here 12 and 13.
        notifications.getNotification(tag, 7).actions[0].actionIntent.send();
        Guard.await(() -> "İş sizde".equals(notifications.getNotification(tag, 7).extras.getString("android.title")));
        assertEquals("claim", server.task("waiter", "12"));
        assertEquals("claim", server.task("waiter", "13"));
        Notification result = notifications.getNotification(tag, 7);
        // The notification under the same tag now offers the next step, whose button posts
        // deliver.
        assertEquals("Masaya Teslim Ettim", result.actions[0].title.toString());

        result.actions[0].actionIntent.send();
        Guard.await(() -> "deliver".equals(server.task("waiter", "13")));
        Guard.await(() -> "Teslim edildi".equals(notifications.getNotification(tag, 7).extras.getString("android.title")));
        // After delivery the notification keeps its tag but has no buttons left.
        assertNull(notifications.getNotification(tag, 7).actions);

        push(task("waiter", "20", "mk-waiter", "{\"a\":\"claim\",\"ids\":[20]}"));
        server.stop();
        notifications.getNotification(site + "|waiter|20", 7).actions[0].actionIntent.send();
        // With the server down, the action leaves a failure title and the unreachable-server text
        // in place of the task.
        Guard.await(() -> "İşlem yapılamadı".equals(notifications.getNotification(site + "|waiter|20", 7).extras.getString("android.title")));
        assertEquals("Restoranın sunucusuna ulaşılamadı. Ekranı açıp tekrar deneyin.",
            notifications.getNotification(site + "|waiter|20", 7).extras.getString("android.text"));

        push(task("waiter", "21", "mk-waiter", "{\"a\":\"claim\",\"ids\":[21]}"));
        Notification orphan = notifications.getNotification(site + "|waiter|21", 7);
        // The connection list is cleared after the notification was posted, so its button finds no
        // connection; the notification stays and shows a message instead.
        Guard.store(activity, "[]");
        orphan.actions[0].actionIntent.send();
        Guard.await(() -> "Bu restoran bağlantısı telefonda yok. Uygulamayı açın."
            .equals(notifications.getNotification(site + "|waiter|21", 7).extras.getString("android.text")));
        assertNotNull(notifications.getNotification(site + "|waiter|21", 7));
    }
}
