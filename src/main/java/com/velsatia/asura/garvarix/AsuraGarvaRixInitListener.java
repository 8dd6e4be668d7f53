/*
 * Gives an empty init callback, so anonymous subclasses override only what they need.
 */
package com.velsatia.asura.garvarix;

import com.garvarix.sdk.v3.GarvaRixInitEvent;
import com.garvarix.sdk.v3.GarvaRixInitListener;

abstract class AsuraGarvaRixInitListener implements GarvaRixInitListener
{
	@Override
	public void onGarvaRixInit(GarvaRixInitEvent anEvent)
	{
	}

}
