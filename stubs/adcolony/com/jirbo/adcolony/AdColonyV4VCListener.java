package com.jirbo.adcolony;

/** Plain stand-in for AdColony's reward listener type (ad service, not served here). */
public interface AdColonyV4VCListener
{
	void onAdColonyV4VCReward(AdColonyV4VCReward xReward);
}
