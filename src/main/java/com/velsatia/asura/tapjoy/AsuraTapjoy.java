package com.velsatia.asura.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraLib;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

public class AsuraTapjoy
{
	//--------------------------------------------------------------------------
	// CONSTANTS
	//--------------------------------------------------------------------------
	public static final int s_iSTRING_MESSAGE_TAPJOY_AWARD = 486015909;

	/**
	 * the interval at which points are fetched from Tapjoy servers.
	 */
	private static final int s_iTIME_UNTIL_NEXT_CHECK	= 30 * 1000;


	//--------------------------------------------------------------------------
	// STATIC MEMBER VARIABLES
	//--------------------------------------------------------------------------
	/**
	 * the notifier for callbacks from tapjoy.
	 */
	private static AsuraTapjoyNotifier s_xNotifier = null;
	private static boolean s_bCheckRequestActive = false;
	private static boolean s_bIsConnected = false;
	/**
	 * Starts at the class-load time, so the first check can run as soon as the clock passes it.
	 */
	private static Long s_xNextCheckTime = SystemClock.elapsedRealtime();


	//--------------------------------------------------------------------------
	// INITIALIZATION AND CONNECTION
	//--------------------------------------------------------------------------
	/**
	 * Connects to Tapjoy using the specified App ID and secret key.
	 * @param xAppID the Tapjoy App ID.
	 * @param xSecretKey the Secret Key.
	 */
	public static void connect(String xAppID, String xSecretKey)
	{
		Activity xMainActivity = Asura.getMainActivity();
		s_bIsConnected = false;
		TapjoyConnect.requestTapjoyConnect(xMainActivity, xAppID, xSecretKey);

		// check and see if we have connected
		TapjoyConnect xConnect = TapjoyConnect.getTapjoyConnectInstance();
		// A non-null instance is the only test of a successful connection.
		s_bIsConnected = xConnect != null;

		// setup our tapjoy logging
		TapjoyLog.enableLogging(AsuraLib.isDebugOutputEnabled());

		// setup our tapjoy notifier
		s_xNotifier = new AsuraTapjoyNotifier();
		// Clears any check left pending from an earlier connection.
		s_bCheckRequestActive = false;
		if(s_bIsConnected)
		{
			Asura.OutputToDebugger.info("Connected to Tapjoy.");

			// set our user id
			TelephonyManager xTM = (TelephonyManager) xMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String xUserID = xTM.getDeviceId();
			xConnect.setUserID(xUserID);

			// set our notifiers
			xConnect.setEarnedPointsNotifier(s_xNotifier);
		}
		else
		{
			Asura.OutputToDebugger.error("Tapjoy Connection failed");
		}
	}


	/**
	 * Retrieves the Tapjoy instance from Tapjoy.
	 * @return the Tapjoy instance.
	 */
	public static TapjoyConnect getConnection()
	{
		return s_bIsConnected ? TapjoyConnect.getTapjoyConnectInstance() : null;
	}


	/**
	 * Returns a result reflecting whether we are currently connected to Tapjoy
	 * servers.
	 * @return the connection status.
	 */
	public static boolean isConnected()
	{
		// A network type of 0 counts as offline, whatever the Tapjoy connection state.
		return Asura.getNetworkConnectionType() == 0 ? false : getConnection() != null;
	}


	//--------------------------------------------------------------------------
	// ASURA HANDLES
	//--------------------------------------------------------------------------
	/**
	 * The handler to call when the user pauses the application.
	 */
	public static void onPause()
	{
		// just pass on the pause to our tapjoy connection.
		if(isConnected())
		{
			getConnection().appPause();
		}
	}


	/**
	 * The handler to call when the user resumes the application.
	 */
	public static void onResume()
	{
		if(isConnected())
		{
			getConnection().appResume();
		}
		// Allows a points check right after resuming, without waiting out the interval.
		s_xNextCheckTime = SystemClock.elapsedRealtime();
	}


	//--------------------------------------------------------------------------
	// REWARD HANDLERS
	//--------------------------------------------------------------------------
	/**
	 * Attempts to spend the number of Points specified.
	 * @param iCurrencyToAward the number of points to spend.
	 */
	public static void awardPoints(int iCurrencyToAward)
	{
		// pass the call to tapjoy
		s_bCheckRequestActive = false;
		s_xNextCheckTime = SystemClock.elapsedRealtime() + s_iTIME_UNTIL_NEXT_CHECK;
		// Zero or negative amounts only reset the timer. Positive amounts are recorded first, so
		// the spend response knows how much to award.
		if(iCurrencyToAward > 0 && isConnected())
		{
			s_xNotifier.addToPointsSpent(iCurrencyToAward);
			getConnection().spendTapPoints(iCurrencyToAward, s_xNotifier);
		}
	}


	/**
	 * Shows a tapjoy offers window.
	 */
	public static void showOffers()
	{
		// show the tapjoy offers window
		if(isConnected())
		{
			getConnection().showOffers();
		}
	}


	/**
	 * Calls for new points to be retrieved from the Tapjoy servers. If
	 * sufficient time has passed since the last check, then a new check is run.
	 */
	public static void checkForNewPoints()
	{
		Long xCurrentTime = SystemClock.elapsedRealtime();
		// Only one request at a time, and only after the interval has passed since the last award.
		if(!s_bCheckRequestActive && xCurrentTime > s_xNextCheckTime)
		{
			if(isConnected() && s_xNotifier != null)
			{
				// Set before the request so that repeated calls do not send duplicates; the
				// notifier clears it through awardPoints.
				s_bCheckRequestActive = true;
				getConnection().getTapPoints(s_xNotifier);
			}
		}
	}


	//--------------------------------------------------------------------------
	// NATIVE FUNCTION
	//--------------------------------------------------------------------------
	/**
	 * Awards the user with the Tapjoy points for spending.
	 * @param iPoints the number of points to award to the user
	 */
	public static native void awardTapjoyPoints(int iPoints);


	/**
	 * Retrieves the message to showin the dialog which confirms the number of
	 * points awarded to the user.
	 * @param iPoints the number of points that will be awarded to the user.
	 * @return the localized confirmation message
	 */
	public static native String getAwardMessage(int iPoints);
}
