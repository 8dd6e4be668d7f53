package com.velsatia.asura.mobileapptracking;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.velsatia.asura.Asura;

import java.io.File;
import java.io.IOException;

public class AsuraMobileAppTracking
{
	//--------------------------------------------------------------------------
	// Static Variables
	//--------------------------------------------------------------------------
	// A handle to the MobileAppTracker manager
	static private MobileAppTracker s_xMobileAppTracker = null;


	//--------------------------------------------------------------------------
	// INITIALIZATION AND SHUTDOWN
	//--------------------------------------------------------------------------
	/**
	 *	Handles first initialization of mobile app tracking
	 *
	 */
	static public void onCreate(String xAdvertiserID, String xConversionKey)
	{
		// Initialize the tracker instance
		MobileAppTracker.init(Asura.getAppContext(), xAdvertiserID, xConversionKey);
		// The tracker must be initialised before getInstance; onResume relies on this field, so
		// onCreate must run first.
		s_xMobileAppTracker = MobileAppTracker.getInstance();
		s_xMobileAppTracker.setReferralSources(Asura.getMainActivity());

		// Check for first-time app execution
		File xDataDirectory = Asura.getApplication().getFilesDir();

		// If data files exist from previous instances, then this is not a first-time app execution
		if(0 < xDataDirectory.listFiles().length)
		{
			s_xMobileAppTracker.setExistingUser(true);
		}

		// Get the latest Google Advertising ID
		new Thread(new Runnable() {
      @Override
      public void run()
      {
					try
					{
					  AdvertisingIdClient.Info xAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(Asura.getAppContext());
					  // Runs some time after onCreate returns, so the ID may arrive after tracking
					  // has started.
					  s_xMobileAppTracker.setGoogleAdvertisingId(xAdInfo.getId(), xAdInfo.isLimitAdTrackingEnabled());
					}
					catch(IOException e)
					{
						// Each failure is only logged; the tracker keeps running without an
						// advertising ID.
						Asura.OutputToDebugger.info("MobileAppTracker: Failed to access Advertising ID: GooglePlay services unrecoverable error - not supported by this version?");
					}
					catch(GooglePlayServicesNotAvailableException e)
					{
						Asura.OutputToDebugger.info("MobileAppTracker: Failed to access Advertising ID: GooglePlay Services not available.");
					}
					catch(GooglePlayServicesRepairableException e)
					{
						Asura.OutputToDebugger.info("MobileAppTracker: Failed to access Advertising ID: Error connecting to GooglePlay Services.");
					}
				}
		}).start();
	}


	/**
	 *	Handles mobile app tracking in the resume cycle
	 *
	 */
	static public void onResume()
	{
		// Requires onCreate to have run, otherwise the field is null.
		s_xMobileAppTracker.measureSession();
	}
}
