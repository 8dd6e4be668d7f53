package com.google.android.gms.common;

/** Plain stand-in for Google Play services' exception: the services are missing on the device. */
public class GooglePlayServicesNotAvailableException extends Exception
{
	public GooglePlayServicesNotAvailableException(int iErrorCode)
	{
		super("Google Play services not available: " + iErrorCode);
	}
}
