/*
 * Passes Firebase token refreshes to MkPush.tokenChanged. The raw mk data string of each incoming
 * message goes to MkPush.handle, and messages without an mk entry are ignored.
 */
package com.alvito.guard;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase token yenilemelerini ve "mk" veri alanı taşıyan mesajları
 * MkPush'a iletir.
 */
public class MkMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        MkPush.tokenChanged(getApplicationContext(), token);
    }
    @Override public void onMessageReceived(RemoteMessage message) {
        String raw = message.getData().get("mk");
        if (raw != null) MkPush.handle(getApplicationContext(), raw);
    }
}
