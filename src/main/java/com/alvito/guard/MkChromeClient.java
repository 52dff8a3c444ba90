/*
 * Hands every geolocation prompt from web content, with its origin and callback, to the guard
 * plugin to answer.
 */
package com.alvito.guard;

import android.webkit.GeolocationPermissions;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** Web içeriğinin konum izni istemini eklentiye devreder. */
class MkChromeClient extends BridgeWebChromeClient {
    private final MkGuardPlugin guard;
    MkChromeClient(Bridge bridge, MkGuardPlugin guard) { super(bridge); this.guard = guard; }
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        guard.geolocationPrompt(origin, callback);
    }
}
