package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain stand-in for Flurry's analytics agent (analytics service, not served here): it keeps the
 * session key and the events the app hands it, one line each, in call order.
 */
public class FlurryAgent
{
	public static String sessionKey = null;
	public static boolean sessionActive = false;
	public static boolean logEnabled = false;
	public static int logLevel = 0;
	/** "name", "name {key=value} timed" or "end name {key=value}". */
	public static final List<String> events = new ArrayList<String>();

	public static void onStartSession(Context xContext, String xKey)
	{
		sessionKey = xKey;
		sessionActive = true;
	}

	public static void onEndSession(Context xContext)
	{
		sessionActive = false;
	}

	public static void setLogEnabled(boolean bEnabled)
	{
		logEnabled = bEnabled;
	}

	public static void setLogLevel(int iLevel)
	{
		logLevel = iLevel;
	}

	public static void logEvent(String xEvent)
	{
		synchronized (events)
		{
			events.add(xEvent);
		}
	}

	public static void logEvent(String xEvent, Map<String, String> xParameters, boolean bTimed)
	{
		synchronized (events)
		{
			events.add(xEvent + " " + new TreeMap<String, String>(xParameters) + (bTimed ? " timed" : ""));
		}
	}

	public static void endTimedEvent(String xEvent, Map<String, String> xParameters)
	{
		synchronized (events)
		{
			events.add("end " + xEvent + " " + new TreeMap<String, String>(xParameters));
		}
	}
}
