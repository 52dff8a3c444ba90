/*
 * Turns a notification's staff-action broadcast into a form post to the restaurant server. The
 * site, role, tag and JSON action are checked first, and the stored connection is looked up. The
 * action is then flattened into form fields and posted on a background thread. The outcome goes to
 * MkPush.result for the same site, role and tag.
 */
package com.alvito.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bildirimdeki İşlem düğmesini karşılar ve isteği restoranın sunucusuna
 * gönderir; telefonda yerel olarak kayıtlı bağlantının tokenı kullanılır.
 */
public class MkActionReceiver extends BroadcastReceiver {
    static final String ACTION = "com.alvito.guard.STAFF_ACTION";
    static final String EXTRA_SITE = "site";
    static final String EXTRA_ROLE = "role";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_ACT = "act";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns without doing anything.
        if (!ACTION.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        String site = MkGuardPlugin.normalize(intent.getStringExtra(EXTRA_SITE));
        String role = intent.getStringExtra(EXTRA_ROLE);
        String tag = intent.getStringExtra(EXTRA_TAG);
        JSONObject act;
        // A missing or malformed act extra returns silently, so no result is shown.
        try { act = new JSONObject(intent.getStringExtra(EXTRA_ACT)); } catch (Exception e) { return; }
        if (site == null || role == null || tag == null || !MkGuardPlugin.PUSH_ROLES.contains(role)) return;

        MkPush.Connection c = MkPush.find(app, site, role);
        if (c == null) {
            MkPush.result(app, site, role, tag, "İşlem yapılamadı", "Bu restoran bağlantısı telefonda yok. Uygulamayı açın.", false, null);
            return;
        }

        // The a key becomes the act field, and every other key is copied as text. Arrays are
        // joined by commas, so {"a":"x","ids":[3,5]} gives act=x and ids=3,5.
        Map<String, String> form = MkPush.fields("role", role, "act", act.optString("a"));
        for (Iterator<String> it = act.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("a")) continue;
            Object val = act.opt(key);
            if (val instanceof JSONArray) {
                StringBuilder sb = new StringBuilder();
                JSONArray arr = (JSONArray) val;
                for (int i = 0; i < arr.length(); i++) sb.append(i > 0 ? "," : "").append(arr.opt(i));
                form.put(key, sb.toString());
            } else if (val != null) {
                form.put(key, String.valueOf(val));
            }
        }

        // goAsync keeps the broadcast alive while the network call runs off the main thread. The
        // finally block releases it even if post or result throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                MkPush.Reply r = MkPush.post(c.base + "/api/staff-action.php", c.token, form);
                // Success needs both HTTP 200 and ok true in the body. A status of 0 picks the
                // unreachable-server fallback text.
                boolean ok = r.status == 200 && r.body.optBoolean("ok", false);
                String fallbackTitle = ok ? "İşlem tamam" : "İşlem yapılamadı";
                String fallbackMessage = r.status == 0
                        ? "Restoranın sunucusuna ulaşılamadı. Ekranı açıp tekrar deneyin."
                        : "İşlem kaydedilemedi (" + r.status + "). Ekranı açıp tekrar deneyin.";
                MkPush.result(app, site, role, tag,
                        r.body.optString("title", fallbackTitle),
                        r.body.optString("message", fallbackMessage),
                        ok, ok ? r.body.optJSONObject("next") : null);
            } finally {
                pending.finish();
            }
        }, "mk-staff-action").start();
    }
}
