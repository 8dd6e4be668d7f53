/*
 * Turns the SDK's status and result enum values into readable English labels, with one static
 * getText overload per enum type. Each overload first builds a fallback label from the constant's
 * name(), then a switch overwrites it for every constant it lists, so a constant without a case
 * still yields text rather than null. A null argument throws NullPointerException at the name()
 * call, before the switch runs.
 */
package com.garvarix.sdk.v3;

public final class GarvaRixText
{
	public static String getText(GarvaRixState aState)
	{
		// The fallback embeds the constant's name, so a state added to the enum without a case
		// here shows its raw name in parentheses instead of a label.
		String state = "Unkown state (" + aState.name() + ")";

		// Every case ends in break, so exactly one label is assigned, and with no default branch
		// the fallback stays for unlisted constants.
		switch (aState)
		{
			case NONE:              state = "None"; break;
			case INITIALIZING:      state = "Initializing"; break;
			case IDLE:              state = "Idle"; break;
			case MISSION_STARTING:  state = "Mission starting"; break;
			case MISSION_ACTIVE:    state = "Mission active"; break;
			case MISSION_PAUSED:    state = "Mission paused"; break;
			case MISSION_COMPLETING:state = "Mission completing"; break;
			case REQUIRE_REINITIALIZE: state = "Require reinitialization"; break;
			case FATAL_ERROR:       state = "Fatal error"; break;
		}
		return state;
	}
	
	public static String getText(GarvaRixAnalyticsState aState)
	{
		String state = "Unkown state (" + aState.name() + ")";

		switch (aState)
		{
			case IDLE:      state = "Idle"; break;
			case TRACKING:  state = "Tracking"; break;
			case PAUSED:    state = "Paused"; break;
		}
		return state;
	}
	
	public static String getText(GarvaRixMissionType aType)
	{
		String type = "Unkown type (" + aType.name() + ")";

		switch (aType)
		{
			case NONE: type = "None"; break;
			// TEN_MINUTE_MISSION is the only mission type besides NONE with its own label.
			case TEN_MINUTE_MISSION: type = "Ten minute mission"; break;
		}
		return type;
	}
	
	public static String getText(GarvaRixCompleteMissionResult aResult)
	{
		String result = "Unkown result (" + aResult.name() + ")";

		switch (aResult)
		{
			case NONE: result = "None"; break;
			case REQUIRE_REINITIALIZE:      result = "Require reinitialization"; break;
			case INVALID_PARAMETERS:        result = "Invalid parameters"; break;
			// The two COMPLETE results differ only in whether a new claim became available, and
			// the labels keep that distinction.
			case COMPLETE_WITH_NEW_CLAIM:   result = "Completed with new claim available"; break;
			case COMPLETE_WITH_NO_CLAIM:    result = "Completed, no new claim available"; break;
			case UNKNOWN_ERROR:             result = "Unknown Error"; break;
		}
		return result;
	}
	
	public static String getText(GarvaRixStartMissionResult aResult)
	{
		String result = "Unkown result (" + aResult.name() + ")";

		switch (aResult)
		{
			case NONE: result = "None"; break;
			case NOT_INITIALIZED:           result = "Not initialized"; break;
			case NO_INTERNET:               result = "No internet"; break;
			case UNKNOWN_TYPE:              result = "Unknown mission type"; break;
			case NO_CLAIM:                  result = "No claim"; break;
			case REQUIRE_REINITIALIZE:      result = "Require reinitialization"; break;
			case INVALID_PARAMETERS:        result = "Invalid parameters"; break;
			case NEW_CLAIM:                 result = "New claim"; break;
			// CONTINUE_CLAIM is labelled as resuming an unfinished claim, unlike NEW_CLAIM above.
			case CONTINUE_CLAIM:            result = "Continue unfinished claim"; break;
			case UNKNOWN_ERROR:             result = "Unknown Error"; break;
		}
		return result;
	}
	
	public static String getText(GarvaRixInitResult aResult)
	{
		// Same pattern as the other overloads: a name-based fallback, then one label per listed
		// constant.
		String result = "Unkown result (" + aResult.name() + ")";

		switch (aResult)
		{
			case NONE: result = "None"; break;
			case NO_DEVICE_ID:              result = "No device id"; break;
			case NO_INTERNET:               result = "No internet"; break;
			case INVALID_PARAMETERS:        result = "Invalid parameters"; break;
			case UNKNOWN_PLAYER:            result = "Unknown player"; break;
			case NO_CLAIM:                  result = "No claim"; break;
			case PLAYER_NOT_ACTIVE:         result = "Player not active"; break;
			case DEVICE_NOT_ACTIVE:         result = "Device not active"; break;
			case SERVER_ERROR:              result = "Server error"; break;
			case UNKNOWN_SERVICE_ERROR:     result = "Unknown service error"; break;
			case UNFINISHED_CLAIM:          result = "Unfinished claim"; break;
			case EXPIRED_WITH_NEW_CLAIM:    result = "Expired with new claim"; break;
			case EXPIRED_WITH_NO_CLAIM:     result = "Expired with no new claim"; break;
			case NEW_CLAIM:                 result = "New claim"; break;
			case DIFFERENT_MISSION_TYPE:    result = "Different mission type"; break;
		}
		return result;
	}
	
	/**
	 * Protected constructor with an empty body; the class exposes only static methods.
	 */
	protected GarvaRixText()
	{
	}
}
