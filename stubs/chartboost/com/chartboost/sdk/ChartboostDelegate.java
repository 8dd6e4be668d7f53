package com.chartboost.sdk;

/** Plain stand-in for Chartboost's delegate type (ad service, not served here). */
public interface ChartboostDelegate
{
	void didCacheInterstitial(String xLocation);
	void didFailToLoadInterstitial(String xLocation);
	boolean shouldDisplayInterstitial(String xLocation);
	void didShowInterstitial(String xLocation);
	void didDismissInterstitial(String xLocation);
}
