/*
 * Receives service type, service path, posted body and the JSON result of each request.
 */
package com.garvarix.sdk.v3;

import org.json.JSONObject;

interface GarvaRixIOResultListener
{	
	public void onIOResult(GarvaRixIOServiceType aType, String aService, String aContent, JSONObject aResult);
}
