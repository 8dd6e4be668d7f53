/*
 * Tags requests; queued messages persist it by ordinal, and NONE marks plain sends.
 */
package com.garvarix.sdk.v3;

enum GarvaRixIOServiceType
{
	NONE,
	ANALYTICS, 
	MISSION,
	MISSION_COMPLETE,
}
