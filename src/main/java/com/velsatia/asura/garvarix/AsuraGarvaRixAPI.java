package com.velsatia.asura.garvarix;

import com.velsatia.asura.Asura;
import com.garvarix.sdk.v3.GarvaRix;
import com.garvarix.sdk.v3.GarvaRixInitEvent;
import com.garvarix.sdk.v3.GarvaRixStateChangedEvent;

//======================================================================================================================
public class AsuraGarvaRixAPI
{
	/** GarvaRix API object */
	private static GarvaRix				s_xGarvaRix				;

	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Output log to the Asura Debugger.
	 * @param xString String to output.
	 */
	private static void info(String xString)
	{
		Asura.OutputToDebugger.info("AsuraGarvaRix: " + xString);
	}

	/**
	 * Start GarvaRix Reward service.
	 * @param xApiKey		String of the Api Key
	 * @param xApiSecret	String of the Api Secret
	 */
	final static void onCreate(String xApiKey, String xApiSecret)
	{
		// All other static methods use this field, so calling any of them before onCreate throws a
		// NullPointerException.
		s_xGarvaRix = GarvaRix.instance();

		info("Initialising GarvaRix, Key: " + xApiKey);

		// Listeners are added after init, so an init event raised during this call would not reach
		// the logging listener.
		s_xGarvaRix.init(Asura.getAppContext(), xApiKey, xApiSecret);

		s_xGarvaRix.addInitListener(new AsuraGarvaRixInitListener()
		{
			@Override
			public void onGarvaRixInit(GarvaRixInitEvent anEvent)
			{
				info(anEvent.toString());
			}
		});

		s_xGarvaRix.addStateChangedListener(new AsuraGarvaRixStateChangedListener()
		{
			@Override
			public void onGarvaRixStateChanged(GarvaRixStateChangedEvent anEvent)
			{
				info(anEvent.toString());
			}
		});
	}
	/**
	 * Pauses the GarvaRix service.
	 */
	@SuppressWarnings("unused")
	final static void onPause()
	{
		info("onPause");
		// Only logs and forwards; no state is kept here, so repeated pause or resume calls go
		// straight to the SDK.
		s_xGarvaRix.pause();
	}

	/**
	 * Resumes the GarvaRix service.
	 */
	@SuppressWarnings("unused")
	final static void onResume()
	{
		info("onResume");
		s_xGarvaRix.resume();
	}

	/**
	 * Start the tracking of gameplay for GarvaRix.
	 */
	@SuppressWarnings("unused")
	final static void startMission()
	{
		info("startMission");
		s_xGarvaRix.startMission();
	}

	/**
	 * Stops the tracking of gameplay for GarvaRix.
	 */
	@SuppressWarnings("unused")
	final static void stopMission()
	{
		info("stopMission");
		s_xGarvaRix.stopMission();
	}
}
//======================================================================================================================
