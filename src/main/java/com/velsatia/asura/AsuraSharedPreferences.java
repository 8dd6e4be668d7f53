/*
 * Stores and reads single boolean, float, int and string values in the app's private shared
 * preference files, and the caller can optionally name the file. Each overload without a file name
 * forwards to the named-file version with a fixed default name. Every call looks the file up
 * afresh through the application context. Each setter opens its own editor and commits one key, so
 * writing several keys costs one synchronous commit per key.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.SharedPreferences;

//=============================================================================
// AsuraSharedPreferences
//=============================================================================

public class AsuraSharedPreferences
{
	// If a filename isn't specified, use this one
	private final static String szDEFAULT_FILE = "Asura";

	//-------------------------------------------------------------------------
	// getBooleanValue
	//-------------------------------------------------------------------------
   	public static boolean getBooleanValue(String xKey, boolean bDefaultValue)
	{
		// Same as the three-argument form on the default file; the same pattern repeats for every
		// type below.
		return getBooleanValue(szDEFAULT_FILE, xKey, bDefaultValue);
	}

   	public static boolean getBooleanValue(String xFile, String xKey, boolean bDefaultValue)
	{
		// Looked up on every call, so the next getter on the same file sees a value committed by a
		// setter.
		SharedPreferences xSettings   = getSettings(xFile);
		// The default comes back when the key is absent. If the key was stored under another type,
		// the platform throws ClassCastException instead.
		return xSettings.getBoolean(xKey, bDefaultValue);
	}

	//-------------------------------------------------------------------------
	// setBooleanValue
	//-------------------------------------------------------------------------
   	public static void setBooleanValue(String xKey, boolean bValue)
	{
		setBooleanValue(szDEFAULT_FILE, xKey, bValue);
	}

   	public static void setBooleanValue(String xFile, String xKey, boolean bValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		// Changes stay in the editor until commit, and readers see nothing before then.
		SharedPreferences.Editor xEditor = xSettings.edit();
		
		xEditor.putBoolean(xKey, bValue);
		// commit writes to storage before returning, so a caller on the UI thread waits for the
		// disk.
		xEditor.commit();
	}

	//-------------------------------------------------------------------------
	// getFloatValue
	//-------------------------------------------------------------------------
   	public static float getFloatValue(String xKey, float fDefaultValue)
	{
		return getFloatValue(szDEFAULT_FILE, xKey, fDefaultValue);
	}

   	public static float getFloatValue(String xFile, String xKey, float fDefaultValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		return xSettings.getFloat(xKey, fDefaultValue);
	}

	//-------------------------------------------------------------------------
	// setFloatValue
	//-------------------------------------------------------------------------
   	public static void setFloatValue(String xKey, float fValue)
	{
		setFloatValue(szDEFAULT_FILE, xKey, fValue);
	}

   	public static void setFloatValue(String xFile, String xKey, float fValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		SharedPreferences.Editor xEditor = xSettings.edit();
		
		xEditor.putFloat(xKey, fValue);
		xEditor.commit();
	}

	//-------------------------------------------------------------------------
	// getIntValue
	//-------------------------------------------------------------------------
   	public static int getIntValue(String xKey, int iDefaultValue)
	{
		return getIntValue(szDEFAULT_FILE, xKey, iDefaultValue);
	}

   	public static int getIntValue(String xFile, String xKey, int iDefaultValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		// Int and float are separate stored types, so an int written here is not returned by
		// getFloatValue.
		return xSettings.getInt(xKey, iDefaultValue);
	}

	//-------------------------------------------------------------------------
	// setIntValue
	//-------------------------------------------------------------------------
   	public static void setIntValue(String xKey, int iValue)
	{
		setIntValue(szDEFAULT_FILE, xKey, iValue);
	}

   	public static void setIntValue(String xFile, String xKey, int iValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		SharedPreferences.Editor xEditor = xSettings.edit();
		
		xEditor.putInt(xKey, iValue);
		xEditor.commit();
	}

	//-------------------------------------------------------------------------
	// getStringValue
	//-------------------------------------------------------------------------
   	public static String getStringValue(String xKey, String xDefaultValue)
	{
		return getStringValue(szDEFAULT_FILE, xKey, xDefaultValue);
	}

   	public static String getStringValue(String xFile, String xKey, String xDefaultValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		// With a null default, an absent key returns null, and callers must handle that.
		return xSettings.getString(xKey, xDefaultValue);
	}

	//-------------------------------------------------------------------------
	// setStringValue
	//-------------------------------------------------------------------------
   	public static void setStringValue(String xKey, String xValue)
	{
		setStringValue(szDEFAULT_FILE, xKey, xValue);
	}

   	public static void setStringValue(String xFile, String xKey, String xValue)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		SharedPreferences.Editor xEditor = xSettings.edit();
		
		// Putting a null string acts as removing the key.
		xEditor.putString(xKey, xValue);
		xEditor.commit();
	}
	
	//-------------------------------------------------------------------------
	// remove
	//-------------------------------------------------------------------------
   	public static void remove(String xKey)
	{
		remove(szDEFAULT_FILE, xKey);
	}

   	public static void remove(String xFile, String xKey)
	{
		SharedPreferences xSettings   = getSettings(xFile);
		SharedPreferences.Editor xEditor = xSettings.edit();
		
		// Removing an absent key still commits and leaves the file's contents unchanged.
		xEditor.remove(xKey);
		xEditor.commit();
	}

	//-------------------------------------------------------------------------
	// getSettings
	//-------------------------------------------------------------------------
	private static SharedPreferences getSettings(String xFile)
	{
		// MODE_PRIVATE keeps the file readable only by this app. The platform keeps one instance
		// per file name, so repeated lookups here share the same cached values.
		return Asura.getAppContext().getSharedPreferences(xFile, Activity.MODE_PRIVATE);
	}
}
