package com.garvarix.sdk.v3;

import java.util.EventObject;

/**
 * Event carrying a new GarvaRixState; its source is the GarvaRix singleton.
 */
public class GarvaRixStateChangedEvent extends EventObject
{
    private GarvaRixState m_state;
    
    protected GarvaRixStateChangedEvent(GarvaRixState aState)
    {
        super(GarvaRix.instance());
        m_state = aState;
    }
    
    public GarvaRixState getState() { return m_state; }
}
