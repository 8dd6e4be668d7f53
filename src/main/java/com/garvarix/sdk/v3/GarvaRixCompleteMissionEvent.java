package com.garvarix.sdk.v3;

import java.util.EventObject;

/**
 * An object that encapsulates the data for the GarvaRixCompleteMissionEvent.
 */
public class GarvaRixCompleteMissionEvent extends EventObject
{
	private GarvaRixCompleteMissionResult m_result;
	
	//--------------------------------------------------------------------------------------------

	protected GarvaRixCompleteMissionEvent(GarvaRixCompleteMissionResult aResult)
	{
		// The event source is always the GarvaRix singleton.
		super(GarvaRix.instance());
		m_result = aResult;
	}
	
	/**
	 * The result of the complete mission event
	 * @return The result of the complete mission event
	 */
	public GarvaRixCompleteMissionResult getResult()
	{
		return m_result;
	}
}
