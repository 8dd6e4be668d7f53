/*
 * Holds one shared Chartboost instance in a static field and exposes it through static methods,
 * which the rest of the program calls at activity lifecycle points and when caching or showing
 * interstitials. onCreate must run before any other method, because it assigns the field that
 * every other method dereferences; an earlier call would throw NullPointerException. When an
 * interstitial is dismissed, the delegate immediately caches another for the same location, so one
 * is ready for the next show. A failed load is only logged and nothing is retried.
 */
package com.velsatia.asura.chartboost;

import com.chartboost.sdk.Chartboost;
import com.velsatia.asura.Asura;

public class AsuraChartboostAPI {
	private static Chartboost s_xChartboost;

	static final void onCreate(String xAppID, String xAppSignature) {
		AsuraChartboostDelegate xDelegate = new AsuraChartboostDelegate() {
			@Override
			public void didDismissInterstitial(String xLocation) {
				Asura.OutputToDebugger.info("Chartboost: didDismissInterstitial");
				
				//  Immediately try to cache another interstitial
				AsuraChartboostAPI.cacheInterstitial(xLocation);
			}
			
			@Override
			public void didFailToLoadInterstitial(String xLocation) {
				Asura.OutputToDebugger.info("Chartboost: didFailToLoadInterstitial");
				//  Do nothing
			}
		};
		
		s_xChartboost = Chartboost.sharedChartboost();
		s_xChartboost.onCreate(Asura.getMainActivity(), xAppID, xAppSignature, xDelegate);
		s_xChartboost.setImpressionsUseActivities(true);
	}
	
	static final void onStart() {
		// Every start also opens a new session before forwarding onStart, so startSession runs
		// once for each onStart.
		s_xChartboost.startSession();
		s_xChartboost.onStart(Asura.getMainActivity());
	}
	
	static final void onStop() {
		s_xChartboost.onStop(Asura.getMainActivity());
	}

	static final void onDestroy() {
		s_xChartboost.onDestroy(Asura.getMainActivity());
	}
	
	/**
	 * The library's result is passed straight back, so the caller can tell whether the back press
	 * was handled.
	 */
	static final boolean onBackPressed() {
		return s_xChartboost.onBackPressed();
	}

	static final void showInterstitial(String xLocation) {
		s_xChartboost.showInterstitial(xLocation);
	}
	
	static final void cacheInterstitial(String xLocation) {
		s_xChartboost.cacheInterstitial(xLocation);
	}
	
	static final boolean hasCachedInterstitial(String xLocation) {
		return s_xChartboost.hasCachedInterstitial(xLocation);
	}

}
