package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the Tapjoy SDK's connection (offers service, not served here): it keeps what
 * the app hands it. The user's points are the service's side, in balance (none unless a test puts
 * some there); point checks and spends are answered later on the main thread, and a spend beyond
 * the balance fails.
 */
public class TapjoyConnect
{
	private static TapjoyConnect s_xInstance = null;

	/** The service's side: the user's points and their currency's name. */
	public static int balance = 0;
	public static String currencyName = null;

	public final String appId;
	public final String secretKey;
	public String userId = null;
	public TapjoyEarnedPointsNotifier earnedPointsNotifier = null;
	public boolean paused = false;
	public int offersShown = 0;
	public int pointChecks = 0;

	private TapjoyConnect(String xAppId, String xSecretKey)
	{
		appId = xAppId;
		secretKey = xSecretKey;
	}

	public static void requestTapjoyConnect(Context xContext, String xAppId, String xSecretKey)
	{
		s_xInstance = new TapjoyConnect(xAppId, xSecretKey);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return s_xInstance;
	}

	public void setUserID(String xUserId)
	{
		userId = xUserId;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier xNotifier)
	{
		earnedPointsNotifier = xNotifier;
	}

	public void appPause()
	{
		paused = true;
	}

	public void appResume()
	{
		paused = false;
	}

	public void showOffers()
	{
		// Only counts calls here; the Tapjoy SDK opens its offers screen.
		offersShown++;
	}

	/**
	 * Never fails here, unlike Tapjoy, which asks its server.
	 */
	public void getTapPoints(final TapjoyNotifier xNotifier)
	{
		pointChecks++;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				xNotifier.getUpdatePoints(currencyName, balance);
			}
		});
	}

	public void spendTapPoints(final int iAmount, final TapjoySpendPointsNotifier xNotifier)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (iAmount > balance)
				{
					xNotifier.getSpendPointsResponseFailed("Balance too low");
				}
				else
				{
					balance -= iAmount;
					xNotifier.getSpendPointsResponse(currencyName, balance);
				}
			}
		});
	}
}
