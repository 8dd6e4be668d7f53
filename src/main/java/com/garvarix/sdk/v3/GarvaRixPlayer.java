/*
 * Holds the current player's name and id taken from a JSON object. It sends a
 * GarvaRixPlayerChangedEvent to registered listeners when the name or emptiness changes. process
 * is the only writer of the fields, and the listener list is guarded by the instance lock.
 */
package com.garvarix.sdk.v3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GarvaRixPlayer 
{
	// ----------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------
	private String									m_userName = "";
	private String									m_playerId = "";
	private boolean									m_empty = true;
	private List<GarvaRixPlayerChangedListener>		m_listeners = new ArrayList<GarvaRixPlayerChangedListener>();
	
	// ----------------------------------------------------------------
	// Getters / setters
	// ----------------------------------------------------------------
	public String getUserName()
	{
		return m_userName;
	}
	
	public String getPlayerId()
	{
		return m_playerId;
	}
	
	public boolean getEmpty()
	{
		return m_empty;
	}
	
	// ----------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------
	public synchronized void addChangedEventListener(GarvaRixPlayerChangedListener aListener)
	{
		m_listeners.add(aListener);
	}
	  
	public synchronized void removeChangedEventListener(GarvaRixPlayerChangedListener aListener)
	{
		m_listeners.remove(aListener);
	}
	
	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------
	protected GarvaRixPlayer()
	{
	}
	
	// ----------------------------------------------------------------
	// Protected Methods
	// ----------------------------------------------------------------
	protected void process(JSONObject aData, boolean aRequired)
	{
		// The id is updated on every call that has "player", but listeners fire only when the name
		// differs or the player was empty. While the name stays "", every call fires again because
		// m_empty stays true.
		if (aData.has("player"))
		{
			JSONObject player = aData.optJSONObject("player");
			String newName = player.optString("userName");
			m_playerId = player.optString("playerId");
			if ((!newName.equals(m_userName)) || (m_empty))
			{
				m_userName = newName;
				m_empty = newName.length() == 0;
				onChanged();
			}
		}
		else if ((!m_empty) && (aRequired))
		{
			// Without "player", an existing player is marked empty only when aRequired is set, and
			// the old name and id are kept.
			m_empty = true;
			onChanged();
		}
	}
	
	protected JSONObject debugInfo()
	{	
		JSONObject result = new JSONObject();
		try
		{
			result.put("UserName", getUserName());
			result.put("PlayerId", getPlayerId());
			result.put("Empty", getEmpty());
		}
		catch (Exception ignore)
		{
		}
		return result;
	}
	
	// ----------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------
	private void onChanged()
	{
		// Prepare
	    List<GarvaRixPlayerChangedListener> listeners = null;
	    // Listeners are copied under the lock and called outside it, so a listener may add or
	    // remove listeners during a callback without affecting this round.
	    synchronized (this) 
	    { 
	      listeners = new ArrayList<GarvaRixPlayerChangedListener>(m_listeners);
	    }
	    GarvaRixPlayerChangedEvent event = new GarvaRixPlayerChangedEvent(this); 
	    
	    // Call all listeners
	    for (GarvaRixPlayerChangedListener listener : listeners)
	    	listener.onGarvaRixPlayerChanged(event);
	}
}
