package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Plain stand-in for Google Play services' connection result (not served here): an error code;
 * only a sign-in that needs the player to pick an account has a resolution, which opens the
 * account screen for a result.
 */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.common.SIGN_IN";

	private final int m_iErrorCode;

	public ConnectionResult(int iErrorCode)
	{
		m_iErrorCode = iErrorCode;
	}

	public int getErrorCode()
	{
		return m_iErrorCode;
	}

	public boolean hasResolution()
	{
		return m_iErrorCode == SIGN_IN_REQUIRED;
	}

	/**
	 * Starts the sign-in screen even without a resolution; Play services' does nothing then.
	 */
	public void startResolutionForResult(Activity xActivity, int iRequestCode) throws IntentSender.SendIntentException
	{
		xActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), iRequestCode);
	}
}
