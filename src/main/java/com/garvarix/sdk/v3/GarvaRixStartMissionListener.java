package com.garvarix.sdk.v3;

import java.util.EventListener;

/**
 * Listener notified with a GarvaRixStartMissionEvent when a mission start finishes.
 */
public interface GarvaRixStartMissionListener extends EventListener { public void onGarvaRixStartMission(GarvaRixStartMissionEvent e); }
