package com.velsatia.asura.adcolony;

import android.content.pm.PackageManager;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.velsatia.asura.Asura;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsuraAdColony
{
	/**
	 * Creates the zone map, so isAdReady and displayAd must not run before this.
	 */
	public static void initialise(String xAppID, String[] axAdZones)
	{
		Asura.OutputToDebugger.info("Initialising Ad Colony");
		
		s_bIsInitialised = true;
		s_xAdZoneMap = Collections.synchronizedMap(new HashMap<String, AdColonyV4VCAd>());

		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{			
				// Stays "0.0" if the package lookup fails.
				String xVerNo = "0.0";
				
				try
				{
					xVerNo = Asura.getMainActivity().getPackageManager().getPackageInfo(Asura.getMainActivity().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e){}
				
				// For versionName "1.4" this gives "1.4,<store name>", with ",skippable" added
				// when ads are skippable.
				xVerNo += "," + getStoreName();
				xVerNo += areAdsSkippable() ? ",skippable" : "";
				
				AdColony.configure(Asura.getMainActivity(), xVerNo, xAppID, axAdZones);
				AdColony.setCustomID("zHQAd");

				AdColony.addV4VCListener(new AdColonyV4VCListener()
				{
					public void onAdColonyV4VCReward(AdColonyV4VCReward xReward)
					{
						// Only successful rewards reach native code.
						if (xReward.success())
						{
							onCurrencyAwarded(xReward.name(), xReward.amount());
						}
					}
				});
			}
		});
	}

	public static void onPause()
	{
		if (s_bIsInitialised)
		{
			AdColony.pause();
		}
	}

	public static void onResume()
	{
		if (s_bIsInitialised)
		{
			AdColony.resume(Asura.getMainActivity());
		}
	}

	public static boolean isAdReady(String xAdZone)
	{
		boolean bAdIsReady = false;
		
		//
		// With no network connection (type 0) the ad is reported as not ready without asking AdColony.
		//
		
		if (Asura.getNetworkConnectionType() != 0)
		{		
			AdColonyV4VCAd xAd = null;
			
			//
			// Insert the zone's ad into the map if we haven't seen it before.
			//
			if (!s_xAdZoneMap.containsKey(xAdZone))
			{
				xAd = new AdColonyV4VCAd(xAdZone);
				s_xAdZoneMap.put(xAdZone, xAd);
			}
			else
			{
				xAd = s_xAdZoneMap.get(xAdZone);
			}
	
			bAdIsReady = xAd.isReady();
			
			//
			// 'Recycle' the AdColonyV4VCAd object every time we know an ad isn't available.
			//
			if (!bAdIsReady)
			{
				s_xAdZoneMap.remove(xAdZone);
			}
		}
		
		return(bAdIsReady);
	}
	
	public static void displayAd(final String xAdZone)
	{
		// The not-ready path still calls onVideoFinished, so every displayAd request ends with
		// exactly one finish callback.
		if (isAdReady(xAdZone))
		{
			// The ad object was put in the map by the isAdReady call just above; it is taken here,
			// as the UI thread may find the zone's entry gone.
			final AdColonyV4VCAd xAd = s_xAdZoneMap.get(xAdZone);
			Asura.getMainActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{		
					AsuraAdColonyAdListener xListener = new AsuraAdColonyAdListener(xAdZone)
					{
						public void onAdColonyAdAttemptFinished(AdColonyAd xAd)
						{
							//
							// Remove from the map so a fresh ad object is created for this zone next time.
							//
							s_xAdZoneMap.remove(getAdZone());
							
							onVideoFinished(getAdZone());
						}
						
						public void onAdColonyAdStarted(AdColonyAd xAd){}
					};
					
					xAd.withListener(xListener).show();
				}
			});
		}
		else
		{
			//
			// See earlier comment.
			//
			s_xAdZoneMap.remove(xAdZone);
			
			onVideoFinished(xAdZone);
		}
	}
	
	public native static void onVideoFinished(String xAdZone);
	public native static void onCurrencyAwarded(String xCurrencyName, int iAmountAwarded);
	public native static String getStoreName();
	public native static boolean areAdsSkippable();
	
	static boolean s_bIsInitialised = false;
	
	private static Map<String, AdColonyV4VCAd> s_xAdZoneMap = null;
}
