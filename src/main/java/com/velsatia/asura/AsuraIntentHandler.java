/*
 * Checks an incoming intent's data URI for a request_ids query parameter and, when it is present,
 * passes its value to native code and returns the native result. An intent without data, or
 * without that parameter, yields false.
 */
package com.velsatia.asura;

import android.content.Intent;
import android.net.Uri;

// AsuraIntentHandler

public class AsuraIntentHandler
{

	//-------------------------------------------------------------------------
	// Handles Intent
	//-------------------------------------------------------------------------
	public static boolean handleIntent(Intent xOriginatingIntent)
	{
		// If this is an intent from Facebook, returns true, false otherwise
		Uri xIntentUri = xOriginatingIntent.getData();
		if( xIntentUri != null )
		{
			String xRequestIds = xIntentUri.getQueryParameter("request_ids");
			if( xRequestIds != null )
			{
				// The whole parameter value is passed through as one string.
				return handleFacebookRequests(xRequestIds);
			}
		}
		return false;
	}
    
	//-------------------------------------------------------------------------
	// Native
	//-------------------------------------------------------------------------
    private static native boolean handleFacebookRequests(String xRequestIds);
}
