package com.velsatia.asura.flurry;

import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Static Flurry wrapper for analytics sessions, parameterised events and fullscreen ads.
 * initialiseAdSystem must run before cacheAd, because the cache-time map starts out null.
 */
public class AsuraFlurryAPI {

    //  Minimum time between attempting to re-cache an ad
	private static final long luCACHE_TIMEOUT = 10;      //  Seconds
	
	private static AsuraFlurryAdListener s_xAdListener = null;
	private static FrameLayout           s_xAdLayout = null;
	
	// Cache the last time an ad was downloaded for each zone
	private static Map<String, Long> s_xLastAdCacheTime = null;
	
	
	public static void startSession(String xFlurryKey) {
		FlurryAgent.onStartSession(Asura.getMainActivity(), xFlurryKey);
		
		// Verbose SDK logging follows the library's own debug-output switch.
		if (AsuraLib.isDebugOutputEnabled()) {
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);
		}
	}

	public static void stopSession() {
		FlurryAgent.onEndSession(Asura.getMainActivity());

	}
	
	public static void logEvent(String szEvent) {
		FlurryAgent.logEvent(szEvent);
	}
	
	/**
	 * Work runs on a new thread, so events may reach Flurry out of call order. Arguments unpack to
	 * alternating key, value entries. With an odd count the last key is dropped, and a repeated
	 * key keeps its last value.
	 */
	public static void logEventWithParams(final String szEvent, final boolean bTimed, final String axArgsArray) {
		new Thread(new Runnable() {
			public void run() {
				String[] axArgs = Asura.unpackMungedStringArray(axArgsArray);
				Map<String, String> xArticleParams = new HashMap<String, String>();
				String[] axPairArray = new String[2];
				
				int iPos = 0;
				for (String xCurrent : axArgs) {
					axPairArray[iPos++] = xCurrent;
					
					if (iPos == 2) {
						String key = axPairArray[0];
						String value = axPairArray[1];
						xArticleParams.put(key, value);
						iPos = 0;
					}
				}
				
				FlurryAgent.logEvent(szEvent, xArticleParams, bTimed);
			}
		}).start();
	}
	
	/**
	 * Same pairing rules as logEventWithParams. The parameters are sent when the timed event ends.
	 */
	public static void stopTimedEventWithParams(final String xEvent, final String axArgsArray) {
		new Thread(new Runnable() {
			public void run() {
				String[] axArgs = Asura.unpackMungedStringArray(axArgsArray);
				Map<String, String> xArticleParams = new HashMap<String, String>();
				String[] axPairArray = new String[2];
				
				int iPos = 0;
				for (String xCurrent : axArgs) {
					axPairArray[iPos++] = xCurrent;
					
					if (iPos == 2) {
						String key = axPairArray[0];
						String value = axPairArray[1];
						xArticleParams.put(key, value);
						iPos = 0;
					}
				}
				
				FlurryAgent.endTimedEvent(xEvent, xArticleParams);
			}
		}).start();
	}
	
	
	//**
	//**  Advertising
	//**
	public static void initialiseAdSystem() {
		s_xLastAdCacheTime = new HashMap<String, Long>();
		
		FlurryAds.initializeAds(Asura.getMainActivity());
		// Test ads are on exactly when debug output is on.
		FlurryAds.enableTestAds(AsuraLib.isDebugOutputEnabled());
		
		// The listener and layout are created once, so calling this again only resets the cache
		// times.
		if (s_xAdListener == null) {
			s_xAdLayout = new FrameLayout(Asura.getMainActivity());
			s_xAdListener = new AsuraFlurryAdListener();
			FlurryAds.setAdListener(s_xAdListener);
		}
	}
	
	
	//  Returns true if an ad is currently available
	public static boolean isAdAvailable(String xAdZone) {
		boolean bAvailable = false;
		
		// A connection type of 0 means offline here. In that case false is returned without any
		// fetch.
		if (Asura.getNetworkConnectionType() != 0) {
			//  Only query Flurry if we're online, otherwise assume that the ad is unavailable
			if (FlurryAds.isAdReady(xAdZone)) {
				bAvailable = true;
			}
			else {
				// An ad that is not ready triggers a throttled fetch, so polling this method warms
				// the cache.
				cacheAd(xAdZone);
			}
		}
		
		return bAvailable;
	}
	
	
	//  Caches an ad if one isn't already available
	public static void cacheAd(String xAdZone) {
		//  If the ad is already available don't bother re-caching it (saves on network usage)
		boolean bFetchAd = !FlurryAds.isAdReady(xAdZone);
		
		//  Check to see if enough time has passed since the last attempt to cache
		//  this ad, we don't want to be hitting the network too hard in a loop
		Long xCurrentTime = SystemClock.elapsedRealtime();
		
		//  Unless there has been no attempt to cache for this zone yet, check that
		//  at least luCACHE_TIMEOUT seconds have passed since the last cache attempt
		if (s_xLastAdCacheTime.containsKey(xAdZone)) {
			Long xLastCacheTime = s_xLastAdCacheTime.get(xAdZone);
			// The timeout is in seconds and the clock in milliseconds. With a last attempt at
			// 50000 ms, fetches are blocked until 60000 ms.
			if (xCurrentTime < xLastCacheTime+(luCACHE_TIMEOUT*1000)) {
				bFetchAd = false;
			}
		}
		
		if (bFetchAd) {
			//  Mark that we've attempted to cache this zone
			s_xLastAdCacheTime.put(xAdZone, xCurrentTime);
			
			FlurryAds.fetchAd(Asura.getMainActivity(), xAdZone, s_xAdLayout, FlurryAdSize.FULLSCREEN);
		}
	}
	
	//  Displays a cached ad
	public static void displayAd(final String xAdZone) {
		// Display must happen on the UI thread.
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FlurryAds.displayAd(Asura.getMainActivity(), xAdZone, s_xAdLayout);
			}
		});
	}
	
	
	public native static void onVideoCompleted(String xAdSpace);
	public native static void onAdFinished(String xAdSpace);
}
