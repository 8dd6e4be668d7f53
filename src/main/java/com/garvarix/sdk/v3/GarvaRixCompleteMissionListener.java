package com.garvarix.sdk.v3;

import java.util.EventListener;

/**
 * A listener for complete mission event.
 *
 */
public interface GarvaRixCompleteMissionListener extends EventListener
{
	/**
	 * Called when the mission has completed.
	 * @param anEvent The event.
	 */
	public void onGarvaRixCompleteMission(GarvaRixCompleteMissionEvent anEvent);
}
