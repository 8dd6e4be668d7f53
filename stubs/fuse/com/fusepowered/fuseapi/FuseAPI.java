package com.fusepowered.fuseapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fusepowered.fuseactivities.FuseApiAdBrowser;
import com.fusepowered.fuseactivities.FuseApiMoregamesBrowser;
import com.fusepowered.util.FuseAdCallback;
import com.fusepowered.util.FuseCallback;
import com.fusepowered.util.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Plain stand-in for the Fuse SDK (ad and analytics service, not served here): it keeps what the
 * app hands it. A started session is answered later on the main thread (started, then the game
 * configuration: what gameConfiguration holds, as the service's dashboard would). Ads are
 * available once the session is initialised; an ad or more-games browser is started as an
 * activity, and an ad closes when its browser ends. Notifications are the ones waiting in
 * notifications, shown one at a time.
 */
public class FuseAPI
{
	/** The purchases registered so far, in order. */
	public static final List<VerifiedPurchase> registeredPurchases = new ArrayList<VerifiedPurchase>();

	public static void registerInAppPurchase(VerifiedPurchase xPurchase)
	{
		registeredPurchases.add(xPurchase);
	}

	/** The service's side: the game configuration and the notifications waiting. */
	public static final HashMap<String, String> gameConfiguration = new HashMap<String, String>();
	public static final List<String> notifications = new ArrayList<String>();

	public static String apiKey = null;
	/** "started", "suspended", "resumed" or "ended". */
	public static String session = null;
	public static boolean initialised = false;
	/** "name" or "name {key=value}", in call order. */
	public static final List<String> events = new ArrayList<String>();
	public static int level = 0;
	public static int optOut = -1;
	private static Activity s_xActivity = null;
	private static FuseAdCallback s_xAdCallback = null;

	public static void startSession(String xKey, Activity xActivity, Context xContext, final FuseCallback xCallback)
	{
		apiKey = xKey;
		session = "started";
		s_xActivity = xActivity;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				xCallback.sessionStartReceived();
				xCallback.gameConfigurationReceived();
			}
		});
	}

	public static void initializeFuseAPI(Activity xActivity, Context xContext)
	{
		initialised = true;
	}

	public static HashMap<String, String> getGameConfiguration()
	{
		return new HashMap<String, String>(gameConfiguration);
	}

	public static String getGameConfigurationValue(String xKey)
	{
		return gameConfiguration.get(xKey);
	}

	public static void suspendSession()
	{
		session = "suspended";
	}

	public static void resumeSession(FuseCallback xCallback)
	{
		session = "resumed";
	}

	public static void endSession()
	{
		session = "ended";
		initialised = false;
	}

	public static void displayNotifications(AlertDialog.Builder xBuilder)
	{
		if (!notifications.isEmpty())
		{
			xBuilder.setMessage(notifications.remove(0)).show();
		}
	}

	public static void displayMoreGames(FuseApiMoregamesBrowser xBrowser)
	{
		s_xActivity.startActivity(new Intent(s_xActivity, xBrowser.getClass()));
	}

	public static void checkAdAvailable(FuseAdCallback xCallback)
	{
		xCallback.adAvailabilityResponse(initialised ? 1 : 0, 0);
	}

	public static void displayAd(FuseApiAdBrowser xBrowser, FuseAdCallback xCallback)
	{
		s_xAdCallback = xCallback;
		s_xActivity.startActivity(new Intent(s_xActivity, xBrowser.getClass()));
		xCallback.adDisplayed();
	}

	/** Called by the ad browser as it ends. */
	public static void adBrowserClosed()
	{
		FuseAdCallback xCallback = s_xAdCallback;
		s_xAdCallback = null;
		if (xCallback != null)
		{
			xCallback.adWillClose();
		}
	}

	public static void registerEvent(String xEvent)
	{
		synchronized (events)
		{
			events.add(xEvent);
		}
	}

	public static void registerEvent(String xEvent, HashMap<String, String> xParameters)
	{
		synchronized (events)
		{
			events.add(xEvent + " " + new TreeMap<String, String>(xParameters));
		}
	}

	public static void registerLevel(int iLevel)
	{
		level = iLevel;
	}

	public static void userOptOut(int iOptOut)
	{
		optOut = iOptOut;
	}
}
