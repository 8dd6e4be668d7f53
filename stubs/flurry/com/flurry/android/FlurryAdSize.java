package com.flurry.android;

/** Plain stand-in for Flurry's ad sizes (ad service, not served here). */
public enum FlurryAdSize
{
	FULLSCREEN
}
