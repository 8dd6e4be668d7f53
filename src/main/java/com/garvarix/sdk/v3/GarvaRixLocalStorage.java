/*
 * Static wrapper over one SharedPreferences instance, keyed by string; init must run before any
 * getter or setter, since they dereference it directly.
 */
package com.garvarix.sdk.v3;

import android.content.SharedPreferences;

class GarvaRixLocalStorage 
{
	// ----------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------
	private static SharedPreferences m_preferences = null;

	// ----------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------
	public static void init(SharedPreferences aPreferences)
	{
		// Each call replaces the preferences for every caller.
		m_preferences = aPreferences;	
	}
	
	public static String getString(String aKey, String aDefault)
	{
		return m_preferences.getString(aKey, aDefault);
	}
	
	public static String getString(String aKey)
	{
		return getString(aKey, "");
	}	
	
	public static int getInt(String aKey, int aDefault)
	{
		return m_preferences.getInt(aKey, aDefault);
	}	
	
	public static int getInt(String aKey)
	{
		return getInt(aKey, 0);
	}	

	public static float getFloat(String aKey, float aDefault)
	{
		return m_preferences.getFloat(aKey, aDefault);
	}	
	
	public static float getFloat(String aKey)
	{
		return getFloat(aKey, 0);
	}	
	
	public static boolean getBool(String aKey, boolean aDefault)
	{
		return m_preferences.getBoolean(aKey, aDefault);
	}	
	
	/**
	 * The other single-argument getters default to 0 or "", but this one returns true for a
	 * missing key.
	 */
	public static boolean getBool(String aKey)
	{
		return getBool(aKey, true);
	}
	
	public static void deleteAll()
	{
		m_preferences.edit().clear().apply();
	}	
  
	public static void deleteKey(String aKey)
	{
		m_preferences.edit().remove(aKey).apply();
	}		
	
	public static boolean hasKey(String aKey)
	{
		return m_preferences.contains(aKey);
	}
		
	/**
	 * Does nothing before init; otherwise commits an editor with no pending changes.
	 */
	public static void save()
	{
		if (m_preferences != null)
			m_preferences.edit().commit();
	}

	public static void setFloat(String aKey, float aValue)
	{
		m_preferences.edit().putFloat(aKey, aValue).apply();
	}	
	
	/**
	 * The setters and deletes use apply, so the in-memory value changes at once and the disk write
	 * happens in the background.
	 */
	public static void setInt(String aKey, int aValue)
	{
		m_preferences.edit().putInt(aKey, aValue).apply();
	}	
	
	public static void setString(String aKey, String aValue)
	{
		m_preferences.edit().putString(aKey, aValue).apply();
	}	
	
	public static void setBool(String aKey, boolean aValue)
	{
		m_preferences.edit().putBoolean(aKey, aValue).apply();
	}
}
