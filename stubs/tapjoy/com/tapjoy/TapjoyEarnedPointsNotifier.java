package com.tapjoy;

/** Plain stand-in for the Tapjoy SDK's earned points notifier type (offers service, not served here). */
public interface TapjoyEarnedPointsNotifier
{
	void earnedTapPoints(int iAmount);
}
