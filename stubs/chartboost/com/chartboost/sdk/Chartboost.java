package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for the Chartboost SDK (ad service, not served here): one shared instance that
 * keeps what the app hands it. A location the app cached has an interstitial until it is shown;
 * showing one without a cache fails to load. A shown interstitial stays until back is pressed,
 * which dismisses it.
 */
public class Chartboost
{
	private static Chartboost s_xShared = null;

	public String appId = null;
	public String appSignature = null;
	public ChartboostDelegate delegate = null;
	public boolean impressionsUseActivities = false;
	public int sessions = 0;
	public boolean started = false;
	public boolean destroyed = false;
	/** The location of the interstitial on screen, or null. */
	public String showing = null;
	private final Set<String> m_xCached = new HashSet<String>();

	public static Chartboost sharedChartboost()
	{
		if (s_xShared == null)
		{
			s_xShared = new Chartboost();
		}
		return s_xShared;
	}

	public void onCreate(Activity xActivity, String xAppId, String xAppSignature, ChartboostDelegate xDelegate)
	{
		appId = xAppId;
		appSignature = xAppSignature;
		delegate = xDelegate;
		destroyed = false;
	}

	public void setImpressionsUseActivities(boolean bUseActivities)
	{
		impressionsUseActivities = bUseActivities;
	}

	public void startSession()
	{
		sessions++;
	}

	public void onStart(Activity xActivity)
	{
		started = true;
	}

	public void onStop(Activity xActivity)
	{
		started = false;
	}

	public void onDestroy(Activity xActivity)
	{
		destroyed = true;
	}

	public boolean onBackPressed()
	{
		if (showing == null)
		{
			return false;
		}
		String xLocation = showing;
		showing = null;
		delegate.didDismissInterstitial(xLocation);
		return true;
	}

	public void showInterstitial(String xLocation)
	{
		if (!m_xCached.contains(xLocation))
		{
			delegate.didFailToLoadInterstitial(xLocation);
		}
		else if (delegate.shouldDisplayInterstitial(xLocation))
		{
			m_xCached.remove(xLocation);
			showing = xLocation;
			delegate.didShowInterstitial(xLocation);
		}
	}

	public void cacheInterstitial(String xLocation)
	{
		m_xCached.add(xLocation);
		delegate.didCacheInterstitial(xLocation);
	}

	public boolean hasCachedInterstitial(String xLocation)
	{
		return m_xCached.contains(xLocation);
	}
}
