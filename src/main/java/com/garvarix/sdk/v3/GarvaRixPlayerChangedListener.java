package com.garvarix.sdk.v3;

import java.util.EventListener;

/**
 * Listener notified with a GarvaRixPlayerChangedEvent when the player changes.
 */
public interface GarvaRixPlayerChangedListener extends EventListener { public void onGarvaRixPlayerChanged(GarvaRixPlayerChangedEvent e); }
