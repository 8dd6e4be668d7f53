package com.garvarix.sdk.v3;

/**
 * Possible outcomes delivered in a GarvaRixStartMissionEvent.
 */
public enum GarvaRixStartMissionResult
{
    NONE,
    NOT_INITIALIZED,
    NO_INTERNET,
    UNKNOWN_TYPE,
    NO_CLAIM,
    REQUIRE_REINITIALIZE,
    INVALID_PARAMETERS,
    NEW_CLAIM,
    CONTINUE_CLAIM,
    UNKNOWN_ERROR,
}
