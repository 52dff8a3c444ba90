/*
 * Starts the app as a Capacitor bridge activity with no changes.
 */
package com.alvito.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
