/*
 * Looks up app resources by type and name in Asura's package, logging errors and returning
 * fallback values instead of throwing.
 */
package com.velsatia.asura;

import android.content.res.Resources;

public class AsuraConfig
{

	/**
	 * Resource type names, passed as the type argument of getIdentifier.
	 */
	public final static String RTYPE_DRAWABLE = "drawable";
	public final static String RTYPE_STYLE    = "style";
	public final static String RTYPE_LAYOUT   = "layout";
	public final static String RTYPE_STRING   = "string";
	public final static String RTYPE_ID       = "id";

	/**
	 * Returns the id from Resources.getIdentifier, which is 0 when no resource matches. It returns
	 * -1 only if the lookup itself throws.
	 */
	public static int getResource(String xType, String xID)
	{
		int iResourceID = -1;

		//----
		try
		{
			Resources xResources = Asura.getResources();

			iResourceID = xResources.getIdentifier(xID, xType, Asura.getPackageName());
		}
		catch (Exception e)
		{
			Asura.OutputToDebugger.error("Failed to find resource R." + xType + "." + xID);
		}

		return (iResourceID);
	}

	/**
	 * Returns an empty string only in the -1 case. An unknown name gives id 0, so getString(0)
	 * throws, and the int overload returns "<Not found>".
	 */
	public static String getResource_String(String xID)
	{
		int iResourceID = AsuraConfig.getResource(AsuraConfig.RTYPE_STRING, xID);

		if (iResourceID == -1)
		{
			return ("");
		}
		else
		{
			return (AsuraConfig.getResource_String(iResourceID));
		}
	}

	public static String getResource_String(int iResourceID)
	{
		String xString;

		//----
		try
		{
			Resources xResources = Asura.getResources();

			xString = xResources.getString(iResourceID);
		}
		catch (Exception e)
		{
			Asura.OutputToDebugger.error("Failed to find resource-string " + iResourceID);
			xString = "<Not found>";
		}

		return (xString);
	}

}
