/*
 * Outcomes a complete mission event can report to its listeners.
 */
package com.garvarix.sdk.v3;

public enum GarvaRixCompleteMissionResult
{
	NONE						,
	REQUIRE_REINITIALIZE		,
	INVALID_PARAMETERS			,
	COMPLETE_WITH_NEW_CLAIM		,
	COMPLETE_WITH_NO_CLAIM		,
	UNKNOWN_ERROR				,
	SERVER_ERROR				;
}
