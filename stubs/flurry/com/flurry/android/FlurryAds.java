package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plain stand-in for Flurry's ads (ad service, not served here): a zone the app fetched is ready
 * until it is displayed; a display without a ready ad fails to render. Once displayed, the ad is
 * on screen until the listener hears it closed (as the service would tell it).
 */
public class FlurryAds
{
	public static boolean initialised = false;
	public static boolean testAds = false;
	public static FlurryAdListener listener = null;
	/** The zones fetched, in order. */
	public static final List<String> fetches = new ArrayList<String>();
	/** The zones displayed, in order. */
	public static final List<String> displayed = new ArrayList<String>();
	private static final Set<String> s_xReady = new HashSet<String>();

	public static void initializeAds(Context xContext)
	{
		initialised = true;
	}

	public static void enableTestAds(boolean bEnabled)
	{
		testAds = bEnabled;
	}

	public static void setAdListener(FlurryAdListener xListener)
	{
		listener = xListener;
	}

	public static boolean isAdReady(String xAdZone)
	{
		return s_xReady.contains(xAdZone);
	}

	public static void fetchAd(Context xContext, String xAdZone, ViewGroup xLayout, FlurryAdSize xSize)
	{
		fetches.add(xAdZone);
		s_xReady.add(xAdZone);
		if (listener != null)
		{
			listener.spaceDidReceiveAd(xAdZone);
		}
	}

	public static void displayAd(Context xContext, String xAdZone, ViewGroup xLayout)
	{
		if (!s_xReady.contains(xAdZone))
		{
			if (listener != null)
			{
				listener.onRenderFailed(xAdZone);
			}
		}
		else if (listener == null || listener.shouldDisplayAd(xAdZone, FlurryAdType.VIDEO_TAKEOVER))
		{
			s_xReady.remove(xAdZone);
			displayed.add(xAdZone);
			if (listener != null)
			{
				listener.onAdOpened(xAdZone);
				listener.onRendered(xAdZone);
			}
		}
	}
}
