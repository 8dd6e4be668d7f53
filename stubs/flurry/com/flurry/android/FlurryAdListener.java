package com.flurry.android;

/** Plain stand-in for Flurry's ad listener type (ad service, not served here). */
public interface FlurryAdListener
{
	void onAdClicked(String xAdZone);
	void onAdClosed(String xAdZone);
	void onAdOpened(String xAdZone);
	void onApplicationExit(String xAdZone);
	void onRenderFailed(String xAdZone);
	void onVideoCompleted(String xAdZone);
	boolean shouldDisplayAd(String xAdZone, FlurryAdType xType);
	void spaceDidFailToReceiveAd(String xAdZone);
	void spaceDidReceiveAd(String xAdZone);
	void onRendered(String xAdZone);
}
