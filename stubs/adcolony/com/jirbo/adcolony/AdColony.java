package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain stand-in for the AdColony SDK (ad service, not served here): it keeps what the app
 * configures; the zones it was configured with have an ad ready. Rewards reach the listeners the
 * app added (as the service would send them).
 */
public class AdColony
{
	public static String clientOptions = null;
	public static String appId = null;
	public static List<String> zones = new ArrayList<String>();
	public static String customId = null;
	public static boolean paused = false;
	public static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

	public static void configure(Activity xActivity, String xClientOptions, String xAppId, String... axZones)
	{
		clientOptions = xClientOptions;
		appId = xAppId;
		zones = Arrays.asList(axZones);
	}

	public static void setCustomID(String xId)
	{
		customId = xId;
	}

	public static void addV4VCListener(AdColonyV4VCListener xListener)
	{
		v4vcListeners.add(xListener);
	}

	public static void pause()
	{
		paused = true;
	}

	public static void resume(Activity xActivity)
	{
		paused = false;
	}
}
