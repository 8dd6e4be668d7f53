package com.garvarix.sdk.v3;

import java.util.EventObject;

/**
 * Event carrying the outcome of a mission start request; its source is the GarvaRix singleton.
 */
public class GarvaRixStartMissionEvent extends EventObject
{
    private GarvaRixStartMissionResult m_result;
    
    protected GarvaRixStartMissionEvent(GarvaRixStartMissionResult aResult)
    {
        super(GarvaRix.instance());
        m_result = aResult;
    }
    
    public GarvaRixStartMissionResult getResult() { return m_result; }
}
