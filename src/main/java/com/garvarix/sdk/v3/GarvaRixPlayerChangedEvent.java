package com.garvarix.sdk.v3;

import java.util.EventObject;

/**
 * Event whose source is the GarvaRixPlayer that changed. getPlayer returns it cast back to that
 * type.
 */
public class GarvaRixPlayerChangedEvent extends EventObject 
{
	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------
	protected GarvaRixPlayerChangedEvent(GarvaRixPlayer aPlayer)
	{
		super(aPlayer);
	}
	
	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------
	public GarvaRixPlayer getPlayer()
	{
		return (GarvaRixPlayer)getSource();
	}
}
