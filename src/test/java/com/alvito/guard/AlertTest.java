/*
 * Checks the alert bridge calls of MkGuardPlugin under Robolectric. Each test launches
 * MainActivity against a local RestaurantServer and, for alerts, opens the waiter screen first. It
 * then checks which sound the newest media player was given and how the vibrator ran. setUp
 * installs the media-player hooks before the launch so that each player the app creates is
 * recorded.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Vibrator;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.alvito.stubs.RestaurantServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 8: alerts and their settings. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Player shadows in creation order, filled by the create listener. Tests clear the list
     * between steps so that lastSource and players.get(0) see only the newest alert.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private RestaurantServer server;
    private String site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Gives every data source a 300 ms duration and no preparation delay, so the shadow
        // players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Asset file descriptors are mapped to a key built from their start offset, so the source
        // the player got and the one built in asset() compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the server pick a free port, which site then carries; the waiter token lets
        // openBehindLicence start a waiter session.
        server = new RestaurantServer(0).token("waiter", Guard.WAITER).start();
        site = server.site();
        activity = AndroidHost.launch(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DataSource lastSource() {
        // Null before any player exists, otherwise the source of the most recent one.
        return players.isEmpty() ? null : players.get(players.size() - 1).getDataSource();
    }

    private DataSource asset(String name) throws Exception {
        // Builds the expected source for a bundled sound through the same offset transform the
        // player's source went through.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("public/sounds/" + name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void settingsAreSavedAndReturned() {
        // The saved flags must come back from alertSettings unchanged.
        AndroidHost.call(activity, "alertSettingsSave", "{\"sound\":false,\"vibrate\":true}");
        String answer = AndroidHost.call(activity, "alertSettings", "{}");
        assertTrue(answer, answer.contains("\"sound\":false") && answer.contains("\"vibrate\":true"));
    }

    @Test
    public void alertPlaysTheRoleSoundByRingerModeAndVibrates() throws Exception {
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        AudioManager audio = activity.getSystemService(AudioManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);

        AndroidHost.call(activity, "alert", "{}");
        // With the normal ringer mode and no url, the bundled mk-alert.wav plays and is started,
        // with a 400 ms vibration.
        assertEquals(asset("mk-alert.wav"), lastSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        players.clear();
        // In vibrate mode no player is created at all, but the vibrator still runs.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AndroidHost.call(activity, "alert", "{}");
        assertTrue(players.isEmpty());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void trustedSiteSoundIsDownloadedCachedAndPlayed() throws Exception {
        Guard.openBehindLicence(activity, site, Guard.WAITER, "waiter", "");
        // The cache file name is the first 16 bytes of the SHA-256 of the URL in lowercase hex, so
        // 32 characters, inside the mk-sounds cache folder.
        String sound = site + "/sounds/bell.wav";
        AndroidHost.call(activity, "alert", "{\"url\":\"" + sound + "\"}");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(sound.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 16; i++) name.append(String.format("%02x", hash[i]));
        File cached = new File(new File(activity.getCacheDir(), "mk-sounds"), name.toString());
        // The download finishes away from the main looper, so await polls for the file; one more
        // idle then runs any main-thread work queued meanwhile.
        Guard.await(cached::isFile);
        AndroidHost.idle();
        assertTrue(cached.length() > 0);
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), lastSource());

        players.clear();
        // A URL on another host is not fetched, and the bundled default sound plays instead.
        AndroidHost.call(activity, "alert", "{\"url\":\"http://other.example/sounds/bell.wav\"}");
        assertEquals(asset("mk-alert.wav"), lastSource());
    }

    @Test
    public void alertIsRefusedOutsideTheSite() {
        // Once the view has left the site, the call is answered with the refusal text.
        activity.getBridge().getWebView().loadUrl("https://other.example/");
        assertTrue(AndroidHost.call(activity, "alert", "{}").contains("Yetkisiz istek."));
    }
}
