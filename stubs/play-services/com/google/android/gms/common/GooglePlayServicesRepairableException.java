package com.google.android.gms.common;

/** Plain stand-in for Google Play services' exception: the services need an update or repair. */
public class GooglePlayServicesRepairableException extends Exception
{
	public GooglePlayServicesRepairableException(int iErrorCode, String xMessage)
	{
		super(xMessage + " (" + iErrorCode + ")");
	}
}
