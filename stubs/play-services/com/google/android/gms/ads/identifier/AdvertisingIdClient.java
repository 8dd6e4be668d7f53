package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in for Google Play services' advertising id client (not served here): the device's
 * advertising id is one random id made on first use and kept for the process; ad tracking is not
 * limited. A test may make the lookup fail with setFailure().
 */
public class AdvertisingIdClient
{
	private static String s_xId = null;
	private static IOException s_xFailure = null;

	/** For a test's own case: each later lookup throws this (null: answers again). */
	public static synchronized void setFailure(IOException xFailure)
	{
		s_xFailure = xFailure;
	}

	/**
	 * No main-thread check, unlike Play services, whose lookup throws IllegalStateException on the
	 * main thread.
	 */
	public static Info getAdvertisingIdInfo(Context xContext) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		synchronized (AdvertisingIdClient.class)
		{
			if (s_xFailure != null)
			{
				throw s_xFailure;
			}
			if (s_xId == null)
			{
				s_xId = UUID.randomUUID().toString();
			}
			return new Info(s_xId, false);
		}
	}

	public static final class Info
	{
		private final String m_xId;
		private final boolean m_bLimitAdTracking;

		public Info(String xId, boolean bLimitAdTracking)
		{
			m_xId = xId;
			m_bLimitAdTracking = bLimitAdTracking;
		}

		public String getId()
		{
			return m_xId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_bLimitAdTracking;
		}
	}
}
