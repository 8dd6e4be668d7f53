package com.tapjoy;

/** Plain stand-in for the Tapjoy SDK's spend notifier type (offers service, not served here). */
public interface TapjoySpendPointsNotifier
{
	void getSpendPointsResponse(String xCurrencyName, int iPointTotal);
	void getSpendPointsResponseFailed(String xError);
}
