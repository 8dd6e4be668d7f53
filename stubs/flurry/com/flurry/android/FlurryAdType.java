package com.flurry.android;

/** Plain stand-in for Flurry's ad types (ad service, not served here). */
public enum FlurryAdType
{
	VIDEO_TAKEOVER
}
