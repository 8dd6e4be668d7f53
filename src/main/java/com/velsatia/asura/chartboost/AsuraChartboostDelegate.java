package com.velsatia.asura.chartboost;

import com.chartboost.sdk.ChartboostDelegate;

/**
 * The project's Chartboost delegate: plain defaults (every interstitial may display), so that
 * callers override only the events they handle.
 */
public class AsuraChartboostDelegate implements ChartboostDelegate {
	@Override
	public void didCacheInterstitial(String xLocation) {
	}

	@Override
	public void didFailToLoadInterstitial(String xLocation) {
	}

	/**
	 * Returning true lets every interstitial display; a subclass returns false to hold back one
	 * location.
	 */
	@Override
	public boolean shouldDisplayInterstitial(String xLocation) {
		return true;
	}

	@Override
	public void didShowInterstitial(String xLocation) {
	}

	@Override
	public void didDismissInterstitial(String xLocation) {
	}
}
