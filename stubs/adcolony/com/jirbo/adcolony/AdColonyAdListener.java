package com.jirbo.adcolony;

/** Plain stand-in for AdColony's ad listener type (ad service, not served here). */
public interface AdColonyAdListener
{
	void onAdColonyAdAttemptFinished(AdColonyAd xAd);
	void onAdColonyAdStarted(AdColonyAd xAd);
}
