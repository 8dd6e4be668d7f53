/*
 * Supplies an empty state change callback, letting anonymous subclasses override it without
 * declaring anything else.
 */
package com.velsatia.asura.garvarix;

import com.garvarix.sdk.v3.GarvaRixStateChangedEvent;
import com.garvarix.sdk.v3.GarvaRixStateChangedListener;

abstract class AsuraGarvaRixStateChangedListener implements GarvaRixStateChangedListener
{
	@Override
	public void onGarvaRixStateChanged(GarvaRixStateChangedEvent anEvent)
	{
	}
}
