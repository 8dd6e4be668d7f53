package com.garvarix.sdk.v3;

/**
 * Lifecycle states reported in a GarvaRixStateChangedEvent.
 */
public enum GarvaRixState
{
    NONE,
    INITIALIZING,
    IDLE,
    MISSION_STARTING,
    MISSION_ACTIVE,
    MISSION_PAUSED,
    MISSION_COMPLETING,
    REQUIRE_REINITIALIZE,
    FATAL_ERROR,
}
