package com.tapjoy;

/** Plain stand-in for the Tapjoy SDK's log switch (offers service, not served here). */
public class TapjoyLog
{
	public static boolean enabled = false;

	public static void enableLogging(boolean bEnabled)
	{
		// Only stores the flag here; the Tapjoy SDK then writes its log.
		enabled = bEnabled;
	}
}
