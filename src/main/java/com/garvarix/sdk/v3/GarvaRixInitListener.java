package com.garvarix.sdk.v3;

import java.util.EventListener;

/**
 * Receives the outcome of initialisation through a GarvaRixInitEvent.
 */
public interface GarvaRixInitListener extends EventListener
{
	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------
	void onGarvaRixInit(GarvaRixInitEvent aEvent);	
}
