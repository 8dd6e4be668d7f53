package com.fusepowered.util;

/** Plain stand-in for the Fuse SDK's ad callback type (ad service, not served here). */
public abstract class FuseAdCallback
{
	public abstract void adClicked();
	public abstract void adDisplayed();
	public abstract void adWillClose();

	public void adAvailabilityResponse(int iAvailable, int iError)
	{
	}
}
