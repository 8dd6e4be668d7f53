/*
 * Progress and outcome of the background advertising id lookup.
 */
package com.garvarix.sdk.v3;

public enum GarvaRixDeviceState
{
	NONE,
	BUSY,
	SUCCESS,
	IO_EXCEPTION,
	NOT_AVAILABLE,
	RECOVERABLE_ERROR;
}
