/*
 * Runs a Capacitor plugin that confines the app's WebView to the bundled local pages plus one
 * restaurant site at a time, admitted only after an ECDSA-signed license naming that site
 * verifies. Local pages call the plugin methods to open a site, optionally exchanging a stored
 * token for session cookies through a POST launch request. They also read or write an AES-GCM
 * encrypted connection list, check for updates and request notification and location permission.
 * For each navigation and page start they are given, gate and pageStarted use the shared
 * allowedSite and lastUrl fields to keep the view inside that site, and otherwise fall back to the
 * local home page. While a site page is shown, the Capacitor bridge script is injected into that
 * site's origin alone; role screens can keep the display on and play alert sounds or vibrate.
 */
package com.alvito.guard;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MkGuard")
public class MkGuardPlugin extends Plugin {

    /**
     * Preferences file that holds both the encrypted vault and the two alert toggles; prefs opens
     * it in private mode.
     */
    private static final String PREFS = "mk.guard";

    /**
     * Android Keystore alias of the AES-256-GCM key that vaultKey creates on first use and reuses
     * afterwards.
     */
    private static final String VAULT_KEY_ALIAS = "mk.connections";
    private static final String VAULT_PREF = "connections";
    /**
     * save rejects a connection list whose UTF-8 form exceeds 256 KiB (262,144 bytes) before
     * trying to encrypt it.
     */
    private static final int VAULT_MAX_BYTES = 256 * 1024;

    private static final String ALERT_SOUND_PREF = "mk.alert.sound";
    private static final String ALERT_VIBRATE_PREF = "mk.alert.vibrate";

    /**
     * downloadSound abandons a download once more than 2 MiB (2,097,152 bytes) have arrived.
     */
    private static final int SOUND_MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Base for both the release.json manifest fetched by updateInfo and the APK link opened by
     * updateOpen, which appends updateApk to it.
     */
    private static final String UPDATE_BASE = "https://downloads.example/download/android/";

    /**
     * Raw public key bytes, Base64 encoded, that verifyLicense checks license signatures against.
     */
    private static final String PUBLIC_KEY_X963 =
        "BEZjaNjsdWtuILXZy1gMwJzbEQ5+hhDnGhTE+K1DFawK7VsIE0OwyWQn+DQFsDhIXmUok3dV91vzrKpFWAZPBHg=";
    /**
     * DER header placed in front of the raw key bytes so the combined array can be parsed as an
     * X509EncodedKeySpec by the EC KeyFactory.
     */
    private static final byte[] P256_SPKI_PREFIX =
        hex("3059301306072a8648ce3d020106082a8648ce3d030107034200");

    // Tepe bildirimi gönderilebilecek roller.
    static final Set<String> PUSH_ROLES = set(
        "waiter", "courier", "cleaning", "package", "kitchen", "bar", "cashier");

    // Uygulamada açılabilen ekranlar.
    static final Set<String> APP_ROLES = set(
        "waiter", "courier", "cleaning", "package", "kitchen", "bar", "cashier");

    /**
     * Roles whose screens make keepAwake set the keep-screen-on flag and record awakeScreen, which
     * screenInFront compares against.
     */
    private static final Set<String> AWAKE_ROLES = set("kitchen", "bar", "cashier");

    /**
     * Schemes that gate blocks without handing them to another app, even when the user started the
     * navigation.
     */
    private static final Set<String> INERT_SCHEMES = set(
        "about", "data", "blob", "javascript", "file", "intent");

    /**
     * Normalized base of the one site the WebView may show, or null while local pages are shown.
     * Set by showScreen, cleared by goLocal and by pageStarted, and read by gate and the plugin
     * methods.
     */
    private volatile String allowedSite;
    /**
     * Last in-site address, used by retry and pageStarted to return to the site after a failed or
     * blocked load.
     */
    private volatile String lastUrl;
    /**
     * Handle of the document-start bridge script so removeBridge can detach it; siteScriptOrigin
     * records its origin so allowBridge can skip a second registration for the same origin.
     */
    private ScriptHandler siteScript;
    private String siteScriptOrigin;
    /**
     * Bridge JavaScript built once by bridgeScript; it stays null when building fails, so the next
     * allowBridge tries again.
     */
    private String bridgeScript;
    /**
     * Current alert player; play and playFile release the previous one before starting another, so
     * at most one tone from this field plays at a time.
     */
    private MediaPlayer player;

    /**
     * "site|role" of the keep-awake screen now shown, or null; it is static so the static
     * screenInFront can answer without a plugin instance.
     */
    private static volatile String awakeScreen;

    /**
     * Launchers registered in load; the waiting lists gather callers so concurrent requests share
     * one system dialog and all of them are answered when it closes.
     */
    private ActivityResultLauncher<String[]> locationAsk;
    private final List<Consumer<Boolean>> locationWaiting = new ArrayList<>();
    private ActivityResultLauncher<String> notifyAsk;
    private final List<PluginCall> notifyWaiting = new ArrayList<>();

    /**
     * Written by the update thread and read on the main thread, so it is volatile; updateOpen
     * rejects until a check has found a newer release.
     */
    private volatile String updateApk; // AlviTo-<sürüm>.apk biçiminde doğrulanmış dosya adı

    /**
     * True between handleOnResume and handleOnPause; combined with awakeScreen in screenInFront.
     */
    private static volatile boolean inFront;

    @Override
    public void load() {
        // Both launchers are registered once at load. Their callbacks ignore the result they
        // receive and call locationAnswered or notifyAnswered, which re-read the actual permission
        // state.
        Bridge bridge = getBridge();
        locationAsk = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> locationAnswered());
        notifyAsk = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> notifyAnswered());
        MkChromeClient replacement = new MkChromeClient(bridge, this);
        // The client replacement is posted to the main thread because WebView methods have to be
        // called there.
        bridge.executeOnMainThread(() -> {
            bridge.getWebView().setWebChromeClient(replacement);
            bridge.setWebViewClient(new MkWebViewClient(bridge, this));
        });

        // Without an activity neither the back callback nor the launch intent can be handled, so
        // load stops here.
        AppCompatActivity activity = getActivity();
        if (activity == null) return;
        activity.getOnBackPressedDispatcher().addCallback(
            activity,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // The callback is created enabled, so the system back action goes through
                    // goBack instead of the default handling.
                    goBack();
                }
            }
        );
        // Açılış niyetinde ekran bilgisi varsa bir kez işle
        openFromIntent(activity.getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // An intent delivered to the already running activity takes the same path as the launch
        // intent in load.
        openFromIntent(intent);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        inFront = true;
        // Resuming also refreshes MkPush state, so changes made in system settings while paused
        // are picked up.
        MkPush.refresh(getContext());
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        inFront = false;
    }

    /** Bu site ve rolün açık tutulan ekranı şu an ön plandaysa true döner. */
    static boolean screenInFront(String site, String role) {
        String screen = awakeScreen;
        return inFront && screen != null && screen.equals(site + "|" + role);
    }

    /** Niyetteki site ve rolü okur; geçerliyse kayıtlı bağlantıyla o ekranı açmayı dener. */
    private void openFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(MkPush.EXTRA_SITE)) return;
        String site = normalize(intent.getStringExtra(MkPush.EXTRA_SITE));
        String role = intent.getStringExtra(MkPush.EXTRA_ROLE);
        // The extras are removed once read so a later pass over the same intent does not open the
        // screen a second time.
        intent.removeExtra(MkPush.EXTRA_SITE);
        intent.removeExtra(MkPush.EXTRA_ROLE);
        // A site that is not http(s) or fails to parse normalizes to null and is dropped, as is
        // any role outside APP_ROLES.
        if (site == null || role == null || !APP_ROLES.contains(role)) return;
        // Twenty retries after the first try at 250 ms each give the first page up to 21 × 250 =
        // 5,250 ms to load.
        openWhenReady(site, role, 20);
    }

    // WebView ilk sayfayı yükleyene dek 250 ms arayla yeniden dener
    private void openWhenReady(String site, String role, int retries) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            WebView wv = getBridge().getWebView();
            // A null URL means no page has been loaded yet, so the attempt is postponed.
            if (wv == null || wv.getUrl() == null) {
                if (retries > 0) openWhenReady(site, role, retries - 1);
                return;
            }
            // Without a stored connection for this site and role, with a token of at least 16
            // characters, the intent is dropped silently.
            if (hasConnection(site, role)) launchStored(site, role);
        }, 250);
    }

    /** Android geri düğmesi: site sayfasındaysa önceki sayfa da site içindeyse ona, değilse yerel
     *  ana sayfaya döner. Yerel sayfada önce sayfanın mkBack işleyicisi denenir, o da yoksa
     *  uygulama arka plana alınır. */
    private void goBack() {
        WebView wv = getBridge().getWebView();
        String url = wv.getUrl();
        if (url != null && !isLocal(Uri.parse(url))) {
            // Site page: the history is used only when the previous entry still lies inside the
            // allowed site.
            String site = allowedSite;
            WebBackForwardList history = wv.copyBackForwardList();
            int index = history.getCurrentIndex();
            String previous = (index > 0 && history.getItemAtIndex(index - 1) != null)
                ? history.getItemAtIndex(index - 1).getUrl() : null;
            // Stepping back to an address outside the site, such as the local page that opened it,
            // would skip goLocal's reset of allowedSite, the bridge and keep-awake, so goLocal
            // handles it instead.
            if (site == null || previous == null || !isInside(previous, site)) {
                goLocal(null);
                return;
            }
            wv.goBack();
            return;
        }
        // On a local page the script yields true only when window.mkBack exists and returns a
        // truthy value; evaluateJavascript reports that result as the JSON text "true".
        wv.evaluateJavascript(
            "(function(){try{return !!(window.mkBack&&window.mkBack());}catch(e){return false;}})()",
            value -> {
                Activity activity = getActivity();
                // Any other result, including null from a failed script, moves the task to the
                // background instead of finishing the activity.
                if (!"true".equals(value) && activity != null) activity.moveTaskToBack(true);
            }
        );
    }

    @PluginMethod
    public void verify(PluginCall call) {
        // normalize returns null for the empty default, so a missing site gives valid false
        // without checking the license.
        String site = normalize(call.getString("site", ""));
        JSObject result = new JSObject();
        result.put("valid", site != null && verifyLicense(call.getString("license", ""), site));
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // The work runs on the main thread, where getUrl and loadUrl must be called. The
        // local-page check rejects calls from a site page, which also holds the bridge after
        // allowBridge.
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }

            String site = normalize(call.getString("site", ""));
            String token = call.getString("token", "");
            String role = call.getString("role", "");
            String pass = call.getString("password", "");
            String url = call.getString("url", "");

            if (site == null || !verifyLicense(call.getString("license", ""), site)) {
                call.reject("Restoran doğrulanamadı.");
                return;
            }

            String target = (role != null && APP_ROLES.contains(role))
                ? site + "/screens/" + role + ".php"
                : url;
            if (!isInside(target, site)) {
                call.reject("Restoran doğrulanamadı.");
                return;
            }

            // Başka bir restorana geçilirken önceki restoranın konum paylaşımı durdurulur.
            String tracking = MkLocationService.runningSite();
            // Only a location service running for a different site is stopped; one for the same
            // site keeps running.
            if (tracking != null && !tracking.equals(site)) {
                MkLocationService.stop(getContext());
            }

            // A token of 16 or more characters goes through the launch exchange with target as its
            // fallback; a shorter token opens target directly without new cookies.
            if (token != null && token.length() >= 16) {
                launchThenOpen(call, site, token, target, pass);
                return;
            }
            showScreen(site, target);
            call.resolve();
        });
    }

    /** Siteyi izinli kılar, köprüyü o kökene ekler ve ekranı yükler. */
    private void showScreen(String site, String url) {
        // allowedSite has to be set before loadUrl so gate and pageStarted admit the address, and
        // before keepAwake, which reads it to find the role.
        allowedSite = site;
        lastUrl = url;
        allowBridge(site);
        keepAwake(url);
        getBridge().getWebView().loadUrl(url);
    }

    private void launchThenOpen(PluginCall call, String site, String token, String fallback, String pass) {
        // The network request runs on a worker thread; the outcome is applied back on the main
        // thread because showScreen loads into the WebView.
        new Thread(() -> {
            LaunchResult result = postLaunch(site, token, pass);
            getBridge().executeOnMainThread(() -> {
                if (result.error != null) {
                    // result.code is "password" for HTTP 401 and null for every other failure.
                    call.reject(result.error, result.code);
                    return;
                }
                applyCookies(result.cookies, site);
                // A redirect target outside the site is ignored and the fallback screen is opened
                // instead.
                String url = (result.location != null && isInside(result.location, site))
                    ? result.location
                    : fallback;
                showScreen(site, url);
                call.resolve();
            });
        }, "mk-launch").start();
    }

    /** Kasadaki token ve lisansla ekranı yeniden açar; olmazsa yerel sayfaya bu bağlantıyla döner. */
    private void launchStored(String site, String role) {
        // A missing token, missing "MK1." license or failed signature sends the user to the local
        // page with a "site|role" reopen marker instead of opening the screen.
        String token = storedToken(site, role);
        String license = storedLicense(site, role);
        String fallback = site + "/screens/" + role + ".php";
        if (token == null || license == null || !verifyLicense(license, site)) {
            goLocal(site + "|" + role);
            return;
        }
        // Unlike open there is no call to reject, so a failed launch also returns to the local
        // page with the same reopen marker.
        new Thread(() -> {
            // Stored relaunches send no password, so a site that answers 401 leads back to the
            // local page.
            LaunchResult result = postLaunch(site, token, "");
            getBridge().executeOnMainThread(() -> {
                if (result.error != null) {
                    goLocal(site + "|" + role);
                    return;
                }
                applyCookies(result.cookies, site);
                String url = (result.location != null && isInside(result.location, site))
                    ? result.location
                    : fallback;
                showScreen(site, url);
            });
        }, "mk-launch-tap").start();
    }

    private LaunchResult postLaunch(String site, String token, String pass) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(site + "/api/client.php?action=launch").openConnection();
            // Redirects are not followed so the Location and Set-Cookie headers of the 30x
            // response itself can be read.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("X-AlviTo-Client", "1");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Example body: "token=<token>&client=android&version=1.2" for versionName 1.2;
            // "&password=..." is appended only for a non-empty password.
            String form = "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&client=android&version=" + URLEncoder.encode(appVersion(), StandardCharsets.UTF_8);
            if (pass != null && !pass.isEmpty()) form += "&password=" + URLEncoder.encode(pass, StandardCharsets.UTF_8);
            conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));

            // getResponseCode sends the request and waits for the status; the 15-second connect
            // and read timeouts end up in the catch below.
            int code = conn.getResponseCode();
            List<String> cookies = new ArrayList<>();
            Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers != null) {
                // Header names are compared case-insensitively; HttpURLConnection keys the status
                // line with null, hence the null check.
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie") && entry.getValue() != null) {
                        cookies.addAll(entry.getValue());
                    }
                }
            }
            // The cookies gathered above travel with every result, but both callers apply them
            // only when error is null.
            if (code == 401) return new LaunchResult(null, cookies, "Kasa parolası gerekli veya hatalı.", "password");
            if (code == 302 || code == 301 || code == 303) {
                String location = conn.getHeaderField("Location");
                if (location == null || location.isEmpty()) return new LaunchResult(null, cookies, "Ekran açılamadı.");
                if (location.startsWith("/")) {
                    URI base = URI.create(site + "/");
                    location = base.getScheme() + "://" + base.getRawAuthority() + location;
                }
                return new LaunchResult(location, cookies, null);
            }
            // Status 403 gets a specific message; any other status, including 200, is reported as
            // a generic failure.
            return new LaunchResult(null, cookies, code == 403 ? "Bu bağlantı artık geçerli değil." : "Ekran açılamadı.");
        } catch (Exception e) {
            // Any exception, such as a malformed site address, a timeout or an I/O error, is
            // reported as the server being unreachable, with no cookies.
            return new LaunchResult(null, Collections.emptyList(), "Restoranın sunucusuna ulaşılamadı.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void applyCookies(List<String> cookies, String site) {
        CookieManager manager = CookieManager.getInstance();
        // Third-party cookies are also enabled for the WebView.
        manager.setAcceptCookie(true);
        WebView wv = getBridge().getWebView();
        if (wv != null) manager.setAcceptThirdPartyCookies(wv, true);
        String origin = originOf(Uri.parse(site));
        for (String cookie : cookies) {
            if (cookie == null || cookie.isEmpty()) continue;
            manager.setCookie(origin, cookie);
            manager.setCookie(site, cookie);
        }
        // flush writes the cookies to persistent storage before the screen is loaded.
        manager.flush();
    }

    /**
     * The installed versionName goes into the launch form; if the package lookup fails, "1.0" is
     * sent instead.
     */
    private String appVersion() {
        try {
            return getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    private String storedToken(String site, String role) {
        JSONObject connection = storedConnection(site, role);
        // Tokens shorter than 16 characters count as absent, the same threshold used by open and
        // hasConnection.
        return connection != null && connection.optString("token").length() >= 16
            ? connection.optString("token")
            : null;
    }

    private String storedLicense(String site, String role) {
        JSONObject connection = storedConnection(site, role);
        String license = connection != null ? connection.optString("license") : "";
        // Only the "MK1." prefix is checked here; launchStored runs the full signature check. A
        // missing connection yields "", which fails the prefix.
        return license.startsWith("MK1.") ? license : null;
    }

    /**
     * Scans the decrypted list in order and returns the first entry whose normalized "base" equals
     * site and whose "role" equals role. An unreadable vault or malformed JSON gives null. site
     * must already be normalized.
     */
    private JSONObject storedConnection(String site, String role) {
        String raw = vaultRead(getContext());
        if (raw == null) return null;
        try {
            JSONArray connections = new JSONArray(raw);
            for (int i = 0; i < connections.length(); i++) {
                JSONObject connection = connections.optJSONObject(i);
                if (connection == null) continue;
                if (site.equals(normalize(connection.optString("base", ""))) && role.equals(connection.optString("role"))) {
                    return connection;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @PluginMethod
    public void home(PluginCall call) {
        onMain(() -> {
            goLocal(null);
            call.resolve();
        });
    }

    @PluginMethod
    public void retry(PluginCall call) {
        onMain(() -> {
            String site = allowedSite;
            String url = lastUrl;
            // pageRole finds a role only for "<site>/screens/<role>.php" addresses, so any other
            // in-site page is simply reloaded.
            String role = site != null && url != null ? pageRole(url, site) : null;
            // A role screen with a stored connection is relaunched to obtain fresh cookies; an
            // other in-site address is reloaded; anything else returns home.
            if (role != null && hasConnection(site, role)) {
                launchStored(site, role);
            } else if (site != null && url != null && isInside(url, site)) {
                getBridge().getWebView().loadUrl(url);
            } else {
                goLocal(null);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void load(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            String raw = vaultRead(getContext());
            JSObject result = new JSObject();
            // JSONObject.NULL makes the page receive null both for an empty vault and for one that
            // could not be decrypted.
            result.put("value", raw == null ? JSONObject.NULL : raw);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void save(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            String value = call.getString("value", "");
            // Önceki bağlantılar, bildirim kayıtlarını değişikliğe göre güncellemek için alınır.
            List<MkPush.Connection> previous = MkPush.connections(getContext(), PUSH_ROLES);
            // The size limit is measured in UTF-8 bytes; vaultWrite is not attempted when the
            // value is too large, and it returns false if encryption or commit fails.
            boolean ok = value.getBytes(StandardCharsets.UTF_8).length <= VAULT_MAX_BYTES
                && vaultWrite(getContext(), value);
            if (!ok) {
                call.reject("Bağlantılar kaydedilemedi.");
                return;
            }
            MkPush.connectionsChanged(getContext(), previous);
            call.resolve();
        });
    }

    @PluginMethod
    public void alert(PluginCall call) {
        onMain(() -> {
            // Yalnızca izinli sitenin sayfası ya da yerel sayfa uyarı çalabilir; uygulama ön
            // planda değilse çalınmaz.
            String url = getBridge().getWebView().getUrl();
            String site = allowedSite;
            // fromSite requires the current page to lie inside the allowed site; otherwise only a
            // local page may ring.
            boolean fromSite = site != null && url != null && isInside(url, site);
            if (!fromSite && !isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }

            JSObject result = alertPrefs();
            if (!getBridge().getApp().isActive()) {
                call.resolve(result);
                return;
            }
            String channel = "mk-alert";
            String role = fromSite ? pageRole(url, site) : null;
            if (role != null && PUSH_ROLES.contains(role)) channel = "mk-" + role;
            String sound = call.getString("url", "");
            // Sunucu sesi yalnızca izinli sitenin kendi adresinden kabul edilir.
            String trustedSound = fromSite && isTrustedSound(sound, site) ? sound : null;
            ring(
                channel,
                result.optBoolean("sound", true),
                result.optBoolean("vibrate", true),
                trustedSound
            );
            call.resolve(result);
        });
    }

    /** Sürüm tanımını indirip kurulu sürümle karşılaştırır; yalnızca AlviTo-<sürüm>.apk
     *  biçimindeki dosya kabul edilir. Play Store kurulumlarında yalnızca store bilgisi döner. */
    @PluginMethod
    public void updateCheck(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // updateInfo does network I/O, so it runs on its own thread, which resolves the call
            // directly.
            new Thread(() -> call.resolve(updateInfo()), "mk-update").start();
        });
    }

    /** Doğrulanmış güncelleme dosyasını harici tarayıcıda açar. */
    @PluginMethod
    public void updateOpen(PluginCall call) {
        onMain(() -> {
            String apk = updateApk;
            // updateApk is set only after an updateCheck in this plugin instance found a newer
            // release with a correctly formed name.
            if (!isLocalPage() || apk == null) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // The link is built from UPDATE_BASE and the verified name alone, so no address taken
            // from the manifest is ever opened.
            openOutside(Uri.parse(UPDATE_BASE + apk));
            call.resolve();
        });
    }

    private JSObject updateInfo() {
        JSObject info = new JSObject();
        info.put("available", false);
        Context ctx = getContext();
        long current;
        try {
            // If the installed version code cannot be read, the result stays {available: false}
            // without a current value.
            current = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return info;
        }
        info.put("current", current);

        // Installs from the Play Store installer skip the manifest fetch and report store: true.
        if (fromPlay(ctx)) {
            info.put("store", true);
            return info;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UPDATE_BASE + "release.json").openConnection();
            // Redirects are not followed, so a 30x answer fails the 200 check and ends the update
            // check quietly.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return info;
            // The body is limited to 16 KiB; a larger one throws into the catch and leaves
            // available false. A leading byte order mark is removed before parsing.
            JSONObject json = new JSONObject(readLimited(conn.getInputStream(), 16 * 1024)
                .replaceFirst("^\ufeff", ""));
            long latest = json.optLong("version_code", 0);
            String apk = json.optString("apk", "");
            // The file name must be exactly "AlviTo-<version_code>.apk". For example,
            // version_code 42 requires "AlviTo-42.apk". Only a name that passes this check is
            // stored for updateOpen.
            if (latest <= current || !apk.equals("AlviTo-" + latest + ".apk")) return info;
            updateApk = apk;
            info.put("available", true);
            info.put("latest", latest);
            // version_name keeps only digits, letters, dots, spaces and hyphens, then clip trims
            // it to 20 characters; e.g. "2.1<b>" becomes "2.1b".
            info.put("name", clip(json.optString("version_name", "").replaceAll("[^0-9A-Za-z. -]", ""), 20));
            info.put("notes", clip(json.optString("notes", ""), 300));
            // required is true when the installed code is below min_version_code; a missing
            // minimum defaults to 0, so it is false.
            info.put("required", current < json.optLong("min_version_code", 0));
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return info;
    }

    private static boolean fromPlay(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // API 30 and later use getInstallSourceInfo, older releases the deprecated
            // getInstallerPackageName; any exception counts as not installed from the store.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                : pm.getInstallerPackageName(ctx.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; the size check happens before each
     * write, so the buffer never grows past max.
     */
    private static String readLimited(InputStream input, int max) throws IOException {
        try (input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Example with max 16,384: after four 4,096-byte chunks the size is 16,384; any
                // further byte makes the sum exceed max and throws.
                if (out.size() + read > max) throw new IOException("too large");
                out.write(chunk, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String clip(String value, int max) {
        String v = value == null ? "" : value.trim();
        // Trims before cutting, so surrounding spaces do not count toward max; null becomes "".
        return v.length() > max ? v.substring(0, max) : v;
    }

    @PluginMethod
    public void alertSettings(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            call.resolve(alertPrefs());
        });
    }

    @PluginMethod
    public void alertSettingsSave(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // A true default applies when a key is absent; Boolean.TRUE.equals turns a null value
            // into false.
            prefs(getContext()).edit()
                .putBoolean(ALERT_SOUND_PREF, Boolean.TRUE.equals(call.getBoolean("sound", true)))
                .putBoolean(ALERT_VIBRATE_PREF, Boolean.TRUE.equals(call.getBoolean("vibrate", true)))
                .apply();
            call.resolve(alertPrefs());
        });
    }

    // Konum paylaşımı yalnızca izinli restoranın sayfasından ve o restoran için kurye
    // bağlantısı varsa başlatılır; izin yanıtından sonra sayfa yeniden denetlenir.
    @PluginMethod
    public void locationStart(PluginCall call) {
        onMain(() -> {
            String site = allowedSite;
            // Like open, the check uses the live WebView URL, so a call from a local page or
            // another host is rejected.
            String url = getBridge().getWebView().getUrl();
            if (site == null || url == null || !isInside(url, site)) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // Without a courier token for this site the call fails with NO_TOKEN before any
            // permission dialog is shown.
            if (MkLocationService.courierToken(getContext(), site) == null) {
                call.reject("Bu restoran için kurye bağlantısı yok.", "NO_TOKEN");
                return;
            }
            askLocation(granted -> {
                // Site and page are read again after the dialog, because the user may have
                // navigated while it was open.
                String nowSite = allowedSite;
                String nowUrl = getBridge().getWebView().getUrl();
                if (!granted) {
                    // On denial any running location service is stopped, whichever site it serves.
                    MkLocationService.stop(getContext());
                    call.reject(LOCATION_DENIED_TEXT, "DENIED");
                    return;
                }
                // A different allowed site, or a page that has left the site, stops the request
                // without starting the service.
                if (!site.equals(nowSite) || nowUrl == null || !isInside(nowUrl, nowSite)) {
                    call.reject("Konum paylaşımı durduruldu.");
                    return;
                }
                beginLocation(call, site);
            });
        });
    }

    // Aynı anda gelen istekler tek izin penceresinde toplanır; Android 13 ve sonrasında
    // bildirim izni de birlikte istenir.
    void askLocation(Consumer<Boolean> then) {
        // When permission is already held the callback runs at once and no dialog or waiting list
        // is involved.
        if (MkLocationService.permitted(getContext())) {
            then.accept(true);
            return;
        }
        locationWaiting.add(then);
        // Only the first waiter launches the dialog; later callers just join the list and get the
        // same answer.
        if (locationWaiting.size() > 1) return;
        List<String> wanted = new ArrayList<>(Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
            // markAsked records that the notification permission has been requested, which
            // pushPermission uses to tell "never asked" from "denied".
            MkPush.markAsked(getContext());
        }
        try {
            locationAsk.launch(wanted.toArray(new String[0]));
        } catch (Exception noActivity) {
            // If the launch throws, the waiters are answered at once with the current permission
            // state, so the list does not stay filled.
            locationAnswered(); // bekleyenler yanıtsız kalmasın
        }
    }

    /**
     * The dialog's result map is not used; the permission is read again. The list is copied and
     * cleared before the callbacks run, so a callback that calls askLocation starts a fresh
     * request.
     */
    private void locationAnswered() {
        MkPush.refresh(getContext());
        boolean granted = MkLocationService.permitted(getContext());
        List<Consumer<Boolean>> waiting = new ArrayList<>(locationWaiting);
        locationWaiting.clear();
        for (Consumer<Boolean> callback : waiting) callback.accept(granted);
    }

    // WebView konum istekleri yalnızca izinli sitenin kökeninden kabul edilir.
    void geolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        String site = allowedSite;
        if (site == null || origin == null
                || !originOf(Uri.parse(site)).equals(originOf(Uri.parse(origin)))) {
            callback.invoke(origin, false, false);
            return;
        }
        // The last argument false tells the WebView not to retain the decision, so each request
        // comes back here.
        askLocation(granted -> callback.invoke(origin, granted, false));
    }

    private void beginLocation(PluginCall call, String site) {
        try {
            // The sharing period defaults to 2 minutes; any exception from MkLocationService.start
            // is reported as UNAVAILABLE.
            MkLocationService.start(getContext(), site, call.getInt("minutes", 2));
            call.resolve();
        } catch (Exception backgroundRefused) {
            call.reject("Konum paylaşımı başlatılamadı.", "UNAVAILABLE");
        }
    }

    private static final String LOCATION_DENIED_TEXT =
        "Konum izni kapalı. Ayarlar › Uygulamalar › AlviTo › İzinler › Konum › \"Yalnızca uygulamayı kullanırken izin ver\" seçin.";

    @PluginMethod
    public void locationStop(PluginCall call) {
        // Unlike locationStart, this runs without page or site checks and without switching to the
        // main thread.
        MkLocationService.stop(getContext());
        call.resolve();
    }

    // "granted", "denied" ya da "prompt" döner; daha önce sorulmuş ve açıklama gösterilmeyecek
    // izin "denied" sayılır.
    private String pushPermission() {
        Context context = getContext();
        if (MkPush.allowed(context)) return "granted";
        // Below API 33 there is no runtime notification permission, so anything MkPush.allowed
        // rejects is reported as "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            Activity activity = getActivity();
            boolean rationale = activity != null
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            // Asked before with no rationale to show means the system will not show the dialog
            // again, so "denied"; otherwise a prompt is still possible.
            if (MkPush.asked(context) && !rationale) return "denied";
            return "prompt";
        }
        return "denied";
    }

    @PluginMethod
    public void pushStatus(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            Context context = getContext();
            JSONArray connections = new JSONArray();
            // One entry per MkPush connection, combining the current flags with the stored state;
            // missing values default to false, 0 and "".
            for (MkPush.Connection connection : MkPush.connections(context, PUSH_ROLES)) {
                JSONObject current = MkPush.current(context, connection);
                JSONObject state = MkPush.state(context).optJSONObject(connection.id);
                JSObject item = new JSObject();
                item.put("id", connection.id);
                item.put("ok", current != null && current.optBoolean("ok"));
                item.put("push", current != null && current.optBoolean("push"));
                item.put("events", current != null && current.optBoolean("events"));
                item.put("status", state != null ? state.optInt("status", 0) : 0);
                item.put("message", state != null ? state.optString("message", "") : "");
                connections.put(item);
            }
            JSObject result = new JSObject();
            result.put("permission", pushPermission());
            // registered reflects whether MkPush holds a device token.
            result.put("registered", MkPush.deviceToken(context) != null);
            result.put("sound", MkPush.soundOn(context));
            result.put("connections", connections);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void pushTest(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            String id = call.getString("id", "");
            MkPush.Connection connection = null;
            // There is no break, so if several connections share an id the last one is used.
            for (MkPush.Connection each : MkPush.connections(getContext(), PUSH_ROLES)) {
                if (each.id.equals(id)) connection = each;
            }
            if (connection == null) {
                call.reject("Bağlantı bulunamadı.");
                return;
            }
            if (MkPush.deviceToken(getContext()) == null) {
                call.reject("Bu telefon henüz bildirim için kaydolmadı. Bildirim iznini açıp uygulamayı yeniden açın.");
                return;
            }
            MkPush.test(getContext(), connection, reply -> {
                String message = reply.body.optString("message", "");
                JSObject result = new JSObject();
                // Failure means a status other than 200 or a false ok flag; status 0 selects the
                // unreachable message when the server sent none. sync is called with true only for
                // status 409.
                if (reply.status != 200 || !reply.body.optBoolean("ok", false)) {
                    result.put("ok", false);
                    result.put("message", message.isEmpty() ? (reply.status == 0 ? "Sunucuya ulaşılamadı." : "Test bildirimi gönderilemedi.") : message);
                    MkPush.sync(getContext(), reply.status == 409);
                } else {
                    result.put("ok", true);
                    result.put("message", message.isEmpty() ? "Test bildirimi gönderildi." : message);
                }
                call.resolve(result);
            });
        });
    }

    @PluginMethod
    public void pushSetup(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // Only the "prompt" state opens a dialog; "granted" and "denied" are answered at once
            // with the current state.
            if (!"prompt".equals(pushPermission())) {
                notifyResolve(call);
                return;
            }
            // Aynı anda gelen istekler tek izin penceresiyle yanıtlanır.
            notifyWaiting.add(call);
            // Concurrent calls are queued behind the first, which alone launches the dialog and
            // records the request with markAsked.
            if (notifyWaiting.size() > 1) return;
            MkPush.markAsked(getContext());
            try {
                notifyAsk.launch(Manifest.permission.POST_NOTIFICATIONS);
            } catch (Exception noActivity) {
                notifyAnswered(); // bekleyenler yanıtsız kalmasın
            }
        });
    }

    /**
     * The list is copied and cleared before resolving, so a call made during resolution starts a
     * new request.
     */
    private void notifyAnswered() {
        List<PluginCall> waiting = new ArrayList<>(notifyWaiting);
        notifyWaiting.clear();
        for (PluginCall call : waiting) notifyResolve(call);
    }

    private void notifyResolve(PluginCall call) {
        // The answer comes from MkPush.allowed rather than from the dialog result, and
        // registration state is refreshed only when granted.
        boolean granted = MkPush.allowed(getContext());
        if (granted) MkPush.refresh(getContext());
        JSObject result = new JSObject();
        result.put("permission", granted ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void pushOpenSettings(PluginCall call) {
        onMain(() -> {
            if (!isLocalPage()) {
                call.reject("Yetkisiz istek.");
                return;
            }
            // The app's notification settings page is tried first, then the app details page; if
            // neither exists, the call still resolves.
            Intent direct = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(direct);
            } catch (ActivityNotFoundException missing) {
                try {
                    getContext().startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException still) {
                    // ayar ekranı yok
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void pushActive(PluginCall call) {
        onMain(() -> {
            String site = allowedSite;
            String url = getBridge().getWebView().getUrl();
            // active needs a role screen of the allowed site, a matching MkPush connection whose
            // current state has ok and events set, and notifications allowed. There is no
            // local-page check here.
            String role = site != null && url != null && isInside(url, site) ? pageRole(url, site) : null;
            MkPush.Connection connection = role != null ? MkPush.find(getContext(), site, role) : null;
            JSONObject current = connection != null ? MkPush.current(getContext(), connection) : null;
            JSObject result = new JSObject();
            result.put("active", current != null && current.optBoolean("ok")
                && current.optBoolean("events") && MkPush.allowed(getContext()));
            call.resolve(result);
        });
    }

    /**
     * Both alert options default to true when never saved.
     */
    private JSObject alertPrefs() {
        SharedPreferences p = prefs(getContext());
        JSObject result = new JSObject();
        result.put("sound", p.getBoolean(ALERT_SOUND_PREF, true));
        result.put("vibrate", p.getBoolean(ALERT_VIBRATE_PREF, true));
        return result;
    }

    /**
     * Passes no sound address, so only the bundled tone for the channel can play.
     */
    private void ring(String channel, boolean sound, boolean vibrate) {
        ring(channel, sound, vibrate, null);
    }

    private void ring(String channel, boolean sound, boolean vibrate, String soundUrl) {
        Context context = getContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the ringer is treated as normal, so sound and vibration are both
        // allowed.
        int mode = audio != null ? audio.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;

        // Ses yalnızca normal zil kipinde çalınır; sunucu sesi verildiyse o, yoksa gömülü ton.
        if (sound && mode == AudioManager.RINGER_MODE_NORMAL) {
            if (soundUrl != null) playRemote(soundUrl, channel);
            else play(channel);
        }

        // Titreşim sessiz kip dışında yapılır.
        if (vibrate && mode != AudioManager.RINGER_MODE_SILENT) {
            Vibrator vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A single 400 ms vibration at the default amplitude.
                vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    private void play(String channel) {
        if (player != null) {
            player.release();
            player = null;
        }

        AssetFileDescriptor fd = null;
        try {
            try {
                // The channel's own asset is tried first, then mk-alert.wav; if that also fails
                // the exception is logged and nothing plays.
                fd = getContext().getAssets().openFd("public/sounds/" + channel + ".wav");
            } catch (Exception noSound) {
                fd = getContext().getAssets().openFd("public/sounds/mk-alert.wav");
            }

            MediaPlayer tone = new MediaPlayer();
            tone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            tone.setDataSource(
                fd.getFileDescriptor(),
                fd.getStartOffset(),
                fd.getLength()
            );
            // The field is cleared only if it still points at this player, because a newer tone
            // may have replaced it before this one finished.
            tone.setOnCompletionListener(done -> {
                done.release();
                if (player == done) player = null;
            });
            tone.prepare();
            tone.start();
            // player is assigned after start, so a tone that failed to prepare is not kept.
            player = tone;
        } catch (Exception error) {
            Logger.warn("MkGuard", "Uyarı sesi çalınamadı: " + error.getMessage());
        } finally {
            // The descriptor can be closed once setDataSource has returned; MediaPlayer no longer
            // needs it.
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Ses adresi izinli sitenin içinde olmalı; https olmalı ya da site de http olmalı.
    private boolean isTrustedSound(String soundUrl, String site) {
        if (soundUrl == null || soundUrl.isEmpty() || site == null) return false;
        String base = normalize(stripQuery(soundUrl));
        if (base == null || !isInside(soundUrl, site)) return false;
        return base.startsWith("https://") || site.startsWith("http://");
    }

    // Önbellekte ses varsa onu çalar; yoksa indirir, indirme ya da çalma olmazsa gömülü sese döner.
    private void playRemote(String url, String channel) {
        File cached = soundCacheFile(url);
        if (cached == null) { // önbellek dizini açılamadı: gömülü sesi çal
            play(channel);
            return;
        }
        // A non-empty cached file is played without a download; if playback fails it is deleted
        // and fetched again.
        if (cached.length() > 0) {
            if (playFile(cached)) return;
            cached.delete();
        }
        // The download runs on a worker thread; playback or the fallback tone then happens back on
        // the main thread.
        new Thread(() -> {
            boolean downloaded = downloadSound(url, cached);
            getBridge().executeOnMainThread(() -> {
                if (downloaded && playFile(cached)) return;
                // After a failed download or playback any leftover file is deleted and the bundled
                // tone for the channel plays instead.
                cached.delete();
                play(channel);
            });
        }, "mk-sound").start();
    }

    // Önbellek dosyasının adı, adresin SHA-256 özetinin ilk 16 baytıdır.
    private File soundCacheFile(String url) {
        try {
            File dir = new File(getContext().getCacheDir(), "mk-sounds");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // The 16 bytes become 32 hex characters. The full address, query included, is hashed,
            // so a changed query value gives a new cache entry.
            for (int i = 0; i < 16; i++) name.append(String.format(Locale.ROOT, "%02x", hash[i]));
            return new File(dir, name.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Önce geçici dosyaya iner; tamamlanınca hedef ada taşınır. Geçici dosya her durumda silinir.
    private static boolean downloadSound(String url, File target) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 30x answer fails the 200 check.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != 200) return false;
            String type = conn.getContentType() == null ? "" : conn.getContentType().toLowerCase(Locale.ROOT);
            // The content type is lowercased and must start with audio/ or
            // application/octet-stream; a missing type fails.
            if (!type.startsWith("audio/") && !type.startsWith("application/octet-stream")) return false;

            long total = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Exactly 2,097,152 bytes are accepted; one more byte rejects the download,
                    // and the partial file is deleted in finally.
                    if (total > SOUND_MAX_BYTES) return false;
                    out.write(buffer, 0, read);
                }
            }
            // An empty body is rejected; the rename makes the target appear only when complete.
            // After a successful rename the delete in finally finds no part file.
            return total > 0 && part.renameTo(target);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
            part.delete();
        }
    }

    /**
     * On any failure the new player is released and false is returned so playRemote can fall back
     * to the bundled tone.
     */
    private boolean playFile(File file) {
        if (player != null) {
            player.release();
            player = null;
        }
        MediaPlayer tone = new MediaPlayer();
        try {
            tone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            tone.setDataSource(file.getAbsolutePath()); // uygulamaya ait özel önbellek alanı
            tone.setOnCompletionListener(done -> {
                done.release();
                if (player == done) player = null;
            });
            tone.prepare();
            tone.start();
            player = tone;
            return true;
        } catch (Exception error) {
            Logger.warn("MkGuard", "Sunucu sesi çalınamadı: " + error.getMessage());
            tone.release();
            return false;
        }
    }

    /**
     * Returns true for a null or blocked address, false for an address admitted into the WebView,
     * and null for local addresses.
     */
    Boolean gate(Uri uri, boolean topFrame, boolean userInitiated) {
        if (uri == null) return true;

        if (isLocal(uri)) {
            // A top-level load of a local page clears keep-awake.
            if (topFrame) keepAwake(null);
            return null;
        }

        String scheme = lower(uri.getScheme());
        boolean webpage = scheme.equals("http") || scheme.equals("https");
        String site = allowedSite;

        // Sub-frame loads of non-local addresses are admitted while a site is set, whatever their
        // host, and blocked while none is.
        if (!topFrame) return site == null;

        // An in-site top-level load records lastUrl and updates keep-awake for the new page's
        // role.
        if (site != null && webpage && isInside(uri.toString(), site)) {
            lastUrl = uri.toString();
            keepAwake(lastUrl);
            return false;
        }

        // İzinli sitenin dışındaki adresler bu görünümde açılmaz; kullanıcı açtıysa ya da web dışı
        // bir şemaysa, etkisiz şemalar dışında harici uygulamada açılır.
        if (userInitiated || !webpage) {
            // Example: a tel: or mailto: address is handed to another app whether or not the user
            // started it, while javascript: or file: is only blocked.
            if (!INERT_SCHEMES.contains(scheme)) openOutside(uri);
        }
        return true;
    }

    /**
     * Returns false only when it stopped the load and redirected; every other path returns true.
     */
    boolean pageStarted(WebView webView, String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null) return true;
        if (isLocal(uri)) {
            String path = uri.getPath() != null ? uri.getPath() : "";
            String file = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
            // Starting the local error page keeps allowedSite and lastUrl, so retry can return to
            // the site; other local pages clear them. The bridge is removed for all local pages.
            if (!file.equals("error.html") && !path.endsWith("/error.html")) {
                allowedSite = null;
                lastUrl = null;
            }
            removeBridge();
            return true;
        }

        String scheme = lower(uri.getScheme());
        // Non-http(s) schemes pass without checks.
        if (!scheme.equals("http") && !scheme.equals("https")) return true;

        String site = allowedSite;
        if (site != null && isInside(url, site)) {
            lastUrl = url;
            keepAwake(url);
            return true;
        }

        webView.stopLoading();
        String known = lastUrl;
        if (site != null && known != null && isInside(known, site)) webView.loadUrl(known);
        else goLocal(null);
        return false;
    }

    private void openOutside(Uri uri) {
        Activity activity = getActivity();
        if (activity == null) return;
        // CATEGORY_BROWSABLE limits the target to activities that accept links from a browser; if
        // none exists nothing happens.
        try {
            activity.startActivity(
                new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            );
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static String originOf(Uri uri) {
        return lower(uri.getScheme()) + "://" + lower(uri.getEncodedAuthority());
    }

    private void allowBridge(String site) {
        String origin = originOf(Uri.parse(site));
        // Re-registering for the same origin is skipped; a different origin first drops the old
        // script, so one origin at a time carries the bridge.
        if (origin.equals(siteScriptOrigin)) return;
        removeBridge();
        // Without DOCUMENT_START_SCRIPT support site pages get no bridge, and only the removal
        // above takes effect.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

        String script = bridgeScript();
        if (script == null) return;
        try {
            // The script runs at document start only in frames whose origin equals this single
            // origin.
            siteScript = WebViewCompat.addDocumentStartJavaScript(
                getBridge().getWebView(),
                script,
                Collections.singleton(origin)
            );
            siteScriptOrigin = origin;
        } catch (IllegalArgumentException ignored) {
            Logger.warn("MkGuard", "Restoran kökenine köprü eklenemedi: " + origin);
        }
    }

    private void removeBridge() {
        if (siteScript != null) siteScript.remove();
        siteScript = null;
        siteScriptOrigin = null;
    }

    /**
     * Concatenates JSExport's global, bridge and plugin scripts, with WEBVIEW_SERVER_URL set to
     * the local address, for all registered plugins.
     */
    private String bridgeScript() {
        if (bridgeScript != null) return bridgeScript;
        try {
            Bridge bridge = getBridge();
            // Reads the private plugins map of Bridge by reflection; if the field is missing the
            // error is logged, null is returned and the next allowBridge tries again.
            Field pluginsField = Bridge.class.getDeclaredField("plugins");
            pluginsField.setAccessible(true);
            Map plugins = (Map) pluginsField.get(bridge);

            bridgeScript =
                JSExport.getGlobalJS(getContext(), bridge.getConfig().isLoggingEnabled(), bridge.isDevMode())
                    + "\n\nwindow.WEBVIEW_SERVER_URL = '" + bridge.getLocalUrl() + "';\n\n" +
                JSExport.getBridgeJS(getContext()) + "\n\n" +
                JSExport.getPluginJS(plugins.values());
        } catch (Exception error) {
            Logger.error("MkGuard", "Köprü betiği hazırlanamadı", error);
        }
        return bridgeScript;
    }

    private void onMain(Runnable work) {
        getBridge().executeOnMainThread(work);
    }

    private void goLocal(String reopen) {
        allowedSite = null;
        lastUrl = null;
        removeBridge();
        keepAwake(null);

        String url = getBridge().getLocalUrl() + "/";
        if (reopen != null) {
            // URLEncoder writes spaces as '+', which is replaced by %20 so the fragment decodes
            // back to the exact text.
            url += "#open=" + URLEncoder.encode(reopen, StandardCharsets.UTF_8).replace("+", "%20");
        }
        getBridge().getWebView().loadUrl(url);
    }

    /**
     * Same match as storedConnection with the 16-character token check added; the license is not
     * checked here.
     */
    private boolean hasConnection(String site, String role) {
        String raw = vaultRead(getContext());
        if (raw == null) return false;

        try {
            JSONArray connections = new JSONArray(raw);
            for (int i = 0; i < connections.length(); i++) {
                JSONObject connection = connections.optJSONObject(i);
                if (connection == null) continue;
                if (
                    site.equals(normalize(connection.optString("base", ""))) &&
                    role.equals(connection.optString("role")) &&
                    connection.optString("token").length() >= 16
                ) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    private void keepAwake(String url) {
        String site = allowedSite;
        String role = url != null && site != null ? pageRole(url, site) : null;
        boolean keepAwake = role != null && AWAKE_ROLES.contains(role);
        awakeScreen = keepAwake ? site + "|" + role : null;

        Activity activity = getActivity();
        if (activity == null) return;
        // Window flags are changed on the UI thread through runOnUiThread.
        activity.runOnUiThread(() -> {
            if (keepAwake) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Compares scheme and host only, so any port or path on the local scheme and host counts as
     * local.
     */
    private boolean isLocal(Uri uri) {
        Uri local = Uri.parse(getBridge().getLocalUrl());
        return lower(uri.getScheme()).equals(lower(local.getScheme())) &&
            lower(uri.getHost()).equals(lower(local.getHost()));
    }

    private boolean isLocalPage() {
        String url = getBridge().getWebView().getUrl();
        return url != null && isLocal(Uri.parse(url));
    }

    static String pageRole(String raw, String site) {
        String url = normalize(stripQuery(raw));
        String prefix = site + "/screens/";
        if (url == null || !url.startsWith(prefix) || !url.endsWith(".php")) return null;

        String role = url.substring(
            prefix.length(),
            url.length() - 4
        );
        return APP_ROLES.contains(role) ? role : null;
    }

    static String normalize(String raw) {
        if (raw == null) return null;
        try {
            URI uri = new URI(raw.trim());
            String scheme = lower(uri.getScheme());
            if (!scheme.equals("http") && !scheme.equals("https")) return null;

            String host = lower(uri.getHost());
            if (host.isEmpty() || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
                return null;
            }

            int port = uri.getPort();
            if (port == -1 || (scheme.equals("https") && port == 443) || (scheme.equals("http") && port == 80)) {
                port = -1;
            }

            StringBuilder path = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
            while (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
                path.setLength(path.length() - 1);
            }

            return scheme + "://" + host + (port == -1 ? "" : ":" + port) + path;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    static boolean isInside(String raw, String site) {
        String url = normalize(stripQuery(raw));
        return url != null && (url.equals(site) || url.startsWith(site + "/"));
    }

    /**
     * The fragment is cut first because it may contain '?'; e.g. "a#b?c" becomes "a" and "a?b#c"
     * also becomes "a".
     */
    private static String stripQuery(String raw) {
        if (raw == null) return null;
        int hash = raw.indexOf('#');
        if (hash >= 0) raw = raw.substring(0, hash);
        int query = raw.indexOf('?');
        return query >= 0 ? raw.substring(0, query) : raw;
    }

    /**
     * Expects "MK1.<payload>.<signature>" in base64url. The payload JSON's "site" must equal the
     * normalized site exactly, and the signature covers "MK1.<payload>" as text. Any exception,
     * including a null license, gives false.
     */
    static boolean verifyLicense(String license, String site) {
        try {
            // Limit -1 keeps trailing empty parts, so "MK1.a.b." has four parts and is rejected.
            String[] parts = license.split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("MK1")) return false;

            byte[] payload = b64u(parts[1]);
            byte[] signature = b64u(parts[2]);
            // 64 bytes is a 32-byte r followed by a 32-byte s, which derSignature converts to the
            // DER form Signature expects.
            if (signature.length != 64) return false;

            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            Object licensedSite = json.opt("site");
            if (!(licensedSite instanceof String) || !licensedSite.equals(site)) return false;

            byte[] x963 = Base64.decode(PUBLIC_KEY_X963, Base64.DEFAULT);
            byte[] spki = Arrays.copyOf(P256_SPKI_PREFIX, P256_SPKI_PREFIX.length + x963.length);
            System.arraycopy(x963, 0, spki, P256_SPKI_PREFIX.length, x963.length);
            PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spki));

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(derSignature(signature));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a SEQUENCE of two INTEGERs; one length byte suffices because each INTEGER is at most
     * 33 bytes, so the body is at most 70 bytes.
     */
    private static byte[] derSignature(byte[] raw) {
        byte[] r = derInteger(Arrays.copyOfRange(raw, 0, 32));
        byte[] s = derInteger(Arrays.copyOfRange(raw, 32, 64));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(r.length + 4 + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /**
     * Leading zero bytes are dropped, keeping at least one byte; a high bit set gets a 0x00 prefix
     * so the value stays positive. Example: 00 7f .. becomes 7f ..; 80 .. becomes 00 80 ...
     */
    private static byte[] derInteger(byte[] raw) {
        int offset = 0;
        while (offset < raw.length - 1 && raw[offset] == 0) offset++;
        byte[] number = Arrays.copyOfRange(raw, offset, raw.length);
        if ((number[0] & 0x80) == 0) return number;

        byte[] signed = new byte[number.length + 1];
        System.arraycopy(number, 0, signed, 1, number.length);
        return signed;
    }

    /**
     * Maps base64url to the standard alphabet and pads to a multiple of four; e.g. "abcdef"
     * becomes "abcdef==".
     */
    private static byte[] b64u(String value) {
        String standard = value.replace('-', '+').replace('_', '/');
        while (standard.length() % 4 != 0) standard += "=";
        return Base64.decode(standard, Base64.NO_WRAP);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An existing key under the alias is reused; otherwise an AES-256 GCM key without padding is
     * generated inside the Android Keystore.
     */
    private static SecretKey vaultKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);

        if (store.containsAlias(VAULT_KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(VAULT_KEY_ALIAS, null)).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            VAULT_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * Stored layout is Base64 of a 12-byte IV followed by the ciphertext with its 128-bit tag.
     * Static synchronized on the class, like vaultWrite, so reads and writes do not interleave.
     * Any failure returns null, the same as an empty vault.
     */
    static synchronized String vaultRead(Context context) {
        String stored = prefs(context).getString(VAULT_PREF, null);
        if (stored == null) return null;
        try {
            byte[] packed = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, vaultKey(), new GCMParameterSpec(128, packed, 0, 12));
            return new String(cipher.doFinal(packed, 12, packed.length - 12), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    static synchronized boolean vaultWrite(Context context, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied; the cipher generates one, which is read back and stored in front
            // of the ciphertext where vaultRead expects 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, vaultKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] packed = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
            // commit rather than apply, so the result reports whether the write reached storage
            // and save can reject on failure.
            return prefs(context).edit()
                .putString(VAULT_PREF, Base64.encodeToString(packed, Base64.NO_WRAP))
                .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String lower(String value) {
        // null becomes "", which lets callers compare schemes and hosts without null checks.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static Set<String> set(String... values) {
        // Returns an unmodifiable set, so the role and scheme constants cannot be changed at run
        // time.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    private static byte[] hex(String value) {
        // Two hex digits per byte; an odd trailing character is ignored.
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Outcome of postLaunch: on success location is set and error is null; on failure error holds
     * a message and code is "password" only for HTTP 401.
     */
    private static final class LaunchResult {
        final String location;
        final List<String> cookies;
        final String error;
        final String code;

        LaunchResult(String location, List<String> cookies, String error) {
            this(location, cookies, error, null);
        }

        LaunchResult(String location, List<String> cookies, String error, String code) {
            this.location = location;
            this.cookies = cookies;
            this.error = error;
            this.code = code;
        }
    }
}
