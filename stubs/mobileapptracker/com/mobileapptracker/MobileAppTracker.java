package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for the MobileAppTracker SDK (install and session tracking service, not served
 * here): one tracker that keeps what the app hands it and counts the sessions measured.
 */
public class MobileAppTracker
{
	private static MobileAppTracker s_xInstance = null;

	public final String advertiserId;
	public final String conversionKey;
	public String referralSource = null;
	public boolean existingUser = false;
	public volatile String googleAdvertisingId = null;
	public boolean limitAdTracking = false;
	public int sessionsMeasured = 0;

	private MobileAppTracker(String xAdvertiserId, String xConversionKey)
	{
		advertiserId = xAdvertiserId;
		conversionKey = xConversionKey;
	}

	public static void init(Context xContext, String xAdvertiserId, String xConversionKey)
	{
		s_xInstance = new MobileAppTracker(xAdvertiserId, xConversionKey);
	}

	public static MobileAppTracker getInstance()
	{
		return s_xInstance;
	}

	/** The referral source is the package that started the activity, if any. */
	public void setReferralSources(Activity xActivity)
	{
		referralSource = xActivity.getCallingPackage();
	}

	public void setExistingUser(boolean bExistingUser)
	{
		existingUser = bExistingUser;
	}

	public void setGoogleAdvertisingId(String xId, boolean bLimitAdTracking)
	{
		googleAdvertisingId = xId;
		limitAdTracking = bLimitAdTracking;
	}

	public void measureSession()
	{
		sessionsMeasured++;
	}
}
