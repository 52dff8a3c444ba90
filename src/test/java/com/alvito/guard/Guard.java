package com.alvito.guard;

import android.content.pm.PackageManager;
import android.util.Base64;

import com.alvito.app.MainActivity;
import com.alvito.stubs.AndroidHost;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the plugin as the bridge loaded it, and the launch behind the licence. */
final class Guard {
    static final String WAITER = "waiter-token-0123456789";
    static final String CASHIER = "cashier-token-0123456789";
    static final String COURIER = "courier-token-0123456789";
    private static int calls;

    private Guard() {}

    static MkGuardPlugin plugin(MainActivity activity) {
        return (MkGuardPlugin) activity.getBridge().getPlugin("MkGuard").getInstance();
    }

    /** A licence of the right form for the site whose signature is not the maker's: no key is made here. */
    static String foreignLicence(String site) {
        String payload = b64u(("{\"site\":\"" + site + "\"}").getBytes(StandardCharsets.UTF_8));
        return "MK1." + payload + "." + b64u(new byte[64]);
    }

    static String b64u(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /** Stores connections in the vault, as save does. */
    static void store(MainActivity activity, String json) {
        MkGuardPlugin.vaultWrite(activity, json);
    }

    static String connection(String site, String role, String token) {
        return "{\"base\":\"" + site + "\",\"role\":\"" + role + "\",\"token\":\"" + token
            + "\",\"license\":\"" + foreignLicence(site) + "\"}";
    }

    /** Runs the main looper until the condition holds, while other threads work; fails if it never does. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { Thread.sleep(10); AndroidHost.idle(); }
        assertTrue(condition.getAsBoolean());
    }

    /** Posts a call that asks Android for permissions, and answers the system dialog with a refusal. */
    static String callRefusingPermission(MainActivity activity, String method) throws InterruptedException {
        String id = AndroidHost.post(activity, method, "{}");
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        return AndroidHost.answer(activity, id);
    }

    /**
     * The launch that open makes once the site's licence has passed (launchThenOpen). No licence can
     * be made here, so the test begins behind the check; returns Capacitor's answer to the page.
     */
    static String openBehindLicence(MainActivity activity, String site, String token, String role, String password)
            throws Exception {
        String id = "behind" + (++calls);
        PluginCall call = new PluginCall(AndroidHost.bridge(activity), "MkGuard", id, "open", new JSObject());
        Method launch = MkGuardPlugin.class.getDeclaredMethod(
            "launchThenOpen", PluginCall.class, String.class, String.class, String.class, String.class);
        launch.setAccessible(true);
        launch.invoke(plugin(activity), call, site, token, site + "/screens/" + role + ".php", password);
        return AndroidHost.answer(activity, id);
    }
}
