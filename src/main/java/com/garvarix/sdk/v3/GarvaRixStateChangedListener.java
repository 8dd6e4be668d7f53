package com.garvarix.sdk.v3;

import java.util.EventListener;

/**
 * Listener notified with a GarvaRixStateChangedEvent on each state change.
 */
public interface GarvaRixStateChangedListener extends EventListener { public void onGarvaRixStateChanged(GarvaRixStateChangedEvent e); }
