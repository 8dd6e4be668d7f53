package com.tapjoy;

/** Plain stand-in for the Tapjoy SDK's points notifier type (offers service, not served here). */
public interface TapjoyNotifier
{
	void getUpdatePoints(String xCurrencyName, int iPointTotal);
	void getUpdatePointsFailed(String xError);
}
