/*
 * State of play-time tracking, as returned by the analytics getState.
 */
package com.garvarix.sdk.v3;

public enum GarvaRixAnalyticsState
{
	IDLE,
	TRACKING,
	PAUSED;
}
