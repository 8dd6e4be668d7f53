/*
 * Mission types, each with an integer code that find maps back to its constant.
 */
package com.garvarix.sdk.v3;

public enum GarvaRixMissionType
{
	NONE(0),
	TEN_MINUTE_MISSION(1);

	// ----------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------	
	private final int 		m_type;

	// ----------------------------------------------------------------
	// Getters / Setters
	// ----------------------------------------------------------------	
	public int getType()
	{
		return m_type;
	}
	
	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------	
	private GarvaRixMissionType(int aType)
	{
		m_type = aType;
	}
	
	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------	
	public static GarvaRixMissionType find(int aType)
	{
		// Linear scan where an unknown code falls back to NONE: find(1) gives TEN_MINUTE_MISSION,
		// while find(7) gives NONE.
		for (GarvaRixMissionType mission : GarvaRixMissionType.values())
			if (mission.getType() == aType)
				return mission;
		return NONE;
	}
}
