package com.garvarix.sdk.v3;

import java.util.EventObject;

/**
 * Event sent to init listeners. Its source is always the GarvaRix singleton, and it carries the
 * outcome of initialisation.
 */
public class GarvaRixInitEvent extends EventObject
{
	// ----------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------
	private GarvaRixInitResult	m_result;

	// ----------------------------------------------------------------
	// Public getters
	// ----------------------------------------------------------------
	public GarvaRixInitResult getResult()
	{
		return m_result;
	}

	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------
	protected GarvaRixInitEvent(GarvaRixInitResult aResult)
	{
		super(GarvaRix.instance());
		m_result = aResult;
	}
}
