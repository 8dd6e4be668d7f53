/*
 * Keeps the claim id from a mission's JSON and passes mission start, start-error and completing
 * notices to the GarvaRix singleton.
 */
package com.garvarix.sdk.v3;

import org.json.JSONObject;

class GarvaRixMission 
{
	// ----------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------
	private String							m_claimId;
		
	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------	
	protected GarvaRixMission(JSONObject aData, boolean aNewMission)
	{
		// optJSONObject yields null when "activeClaim" is missing or not an object, leaving
		// m_claimId null; a claim without "claimId" gives an empty string.
		JSONObject claim = aData.optJSONObject("activeClaim");		
		if (claim != null)
			m_claimId = claim.optString("claimId");
	}

	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------	
	protected void start()
	{	
	}
	
	protected void stop()
	{
	}
	
	protected void update()
	{
	}
	
	protected void clear()
	{
	}
	
	protected void pause()
	{
	}
	
	protected void resume()
	{
	}
	
	protected void complete()
	{
	}
	
	// ----------------------------------------------------------------
	// Public getters / setters
	// ----------------------------------------------------------------
	public String getClaimId()
	{
		return m_claimId;
	}

	// ----------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------	
	protected void missionStarted()
	{
		// These helpers keep no state of their own.
		GarvaRix.instance().missionStarted();
	}
	
	protected void missionStartError(JSONObject aServerResult)
	{
		GarvaRix.instance().missionStartError(aServerResult);
	}
	
	protected void missionCompleting()
	{
		GarvaRix.instance().missionCompleting();
	}

}
