package com.velsatia.asura.flurry;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;

/**
 * Forwards Flurry ad events to the engine. Unused callbacks are left empty.
 */
class AsuraFlurryAdListener implements FlurryAdListener {
	@Override
	public void onAdClicked(String xAdZone) {
		
	}

	@Override
	public void onAdClosed(String xAdZone) {
		//  The advert has closed so attempt to cache another
		AsuraFlurryAPI.cacheAd(xAdZone);
		// Recaching happens before native code is told the ad finished.
		AsuraFlurryAPI.onAdFinished(xAdZone);
	}

	@Override
	public void onAdOpened(String xAdZone) {
	}

	@Override
	public void onApplicationExit(String xAdZone) {
	}

	@Override
	public void onRenderFailed(String xAdZone) {
		//  Treat a render failure as if the user was uninterested in the ad
		AsuraFlurryAPI.cacheAd(xAdZone);
		AsuraFlurryAPI.onAdFinished(xAdZone);
	}

	@Override
	public void onVideoCompleted(String xAdZone) {
		AsuraFlurryAPI.onVideoCompleted(xAdZone);
	}

	@Override
	public boolean shouldDisplayAd(String xAdZone, FlurryAdType xType) {
		// Every ad the SDK offers is allowed to display.
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String xAdZone) {
	}

	@Override
	public void spaceDidReceiveAd(String xAdZone) {
	}
	
	@Override
	public void onRendered(String xAdZone) {
	}

}
