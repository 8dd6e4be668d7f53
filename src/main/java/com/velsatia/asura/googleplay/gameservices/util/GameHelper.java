/*
 * Wraps one GoogleApiClient whose callbacks are this object; setup must run first, since onStart,
 * onStop, signOut and beginUserInitiatedSignIn all use the client it builds. Connection outcomes
 * arrive in onConnected and onConnectionFailed, which report to the listener. A failure is kept in
 * m_xConnectionResult so that a later player-started sign-in can resolve it. A resolution starts a
 * screen with RC_RESOLVE, and the host must forward its result to onActivityResult, which
 * reconnects or gives up. m_bUserInitiated and m_bExpectingResolution tie these steps together.
 */
package com.velsatia.asura.googleplay.gameservices.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.velsatia.asura.Asura;

//=============================================================================
// GameHelper
//
// Signs the player in to Google Play game services through one API client and
// tells its listener how each attempt ended. A failure that needs the player
// (e.g. picking an account) is resolved only for a sign-in the player started;
// the resolution's screen answers through onActivityResult.
//=============================================================================

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * A bit flag tested in setup; only this one adds an API, Games.API.
	 */
	public static final int CLIENT_GAMES = 0x01;

	// Request code of the resolution's screen: the bridge's API id, with which it hands the result on
	public static final int RC_RESOLVE = 9001;

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public static class SignInFailureReason
	{
		/**
		 * Marks a failure that had no resolution screen; toString then leaves the result code out,
		 * e.g. code 4 prints as "SignInFailureReason(serviceErrorCode: 4)".
		 */
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private final int m_iServiceErrorCode;
		private final int m_iActivityResultCode;

		public SignInFailureReason(int iServiceErrorCode, int iActivityResultCode)
		{
			m_iServiceErrorCode = iServiceErrorCode;
			m_iActivityResultCode = iActivityResultCode;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason(serviceErrorCode: " + m_iServiceErrorCode
				+ ((m_iActivityResultCode == NO_ACTIVITY_RESULT_CODE) ? "" : ", activityResultCode: " + m_iActivityResultCode) + ")";
		}
	}

	private Activity m_xActivity;
	private final int m_iClients;
	private GoogleApiClient m_xApiClient = null;
	private GameHelperListener m_xListener = null;
	private boolean m_bDebugLog = false;
	private boolean m_bConnectOnStart = true;
	/**
	 * Set when the player asks to sign in and cleared on connect or give-up; a failure may start a
	 * resolution screen only while it is set.
	 */
	private boolean m_bUserInitiated = false;
	/**
	 * True only between starting a resolution screen and its answer, so other results carrying
	 * RC_RESOLVE are ignored.
	 */
	private boolean m_bExpectingResolution = false;
	/**
	 * The last connection failure, reused by beginUserInitiatedSignIn and read by onActivityResult
	 * for its error code; cleared on connect and on sign-out.
	 */
	private ConnectionResult m_xConnectionResult = null;
	private SignInFailureReason m_xSignInFailureReason = null;

	public GameHelper(Activity xActivity, int iClients)
	{
		m_xActivity = xActivity;
		m_iClients = iClients;
	}

	public void setup(GameHelperListener xListener)
	{
		m_xListener = xListener;
		GoogleApiClient.Builder xBuilder = new GoogleApiClient.Builder(m_xActivity, this, this);
		if ((m_iClients & CLIENT_GAMES) != 0)
		{
			xBuilder.addApi(Games.API);
		}
		m_xApiClient = xBuilder.build();
	}

	public void enableDebugLog(boolean bEnabled)
	{
		m_bDebugLog = bEnabled;
	}

	public void setConnectOnStart(boolean bConnectOnStart)
	{
		m_bConnectOnStart = bConnectOnStart;
	}

	public void onStart(Activity xActivity)
	{
		// The current activity is kept so that a resolution screen starts from it.
		m_xActivity = xActivity;
		if (m_bConnectOnStart)
		{
			debugLog("Connecting on start");
			m_xApiClient.connect();
		}
		else
		{
			// Not signing in on its own: reported as a failure, so the listener learns the player is signed out
			debugLog("Not connecting on start");
			notifyListener(false);
		}
	}

	public void onStop()
	{
		if (m_xApiClient.isConnected())
		{
			m_xApiClient.disconnect();
		}
	}

	public boolean isSignedIn()
	{
		return (m_xApiClient != null) && m_xApiClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		if (isSignedIn())
		{
			// Already connected: the listener hears success again without a reconnect.
			notifyListener(true);
			return;
		}
		m_bUserInitiated = true;
		// A remembered failure that has a resolution is resolved at once, instead of reconnecting
		// only to fail again.
		if ((m_xConnectionResult != null) && m_xConnectionResult.hasResolution())
		{
			resolveConnectionResult();
		}
		else
		{
			m_xApiClient.connect();
		}
	}

	public void signOut()
	{
		if (m_xApiClient.isConnected())
		{
			Games.signOut(m_xApiClient);
			m_xApiClient.disconnect();
		}
		// Forgetting the failure makes the next player sign-in connect afresh.
		m_xConnectionResult = null;
	}

	public GoogleApiClient getApiClient()
	{
		return m_xApiClient;
	}

	public SignInFailureReason getSignInError()
	{
		return m_xSignInFailureReason;
	}

	public void onActivityResult(int iRequestCode, int iResultCode, Intent xData)
	{
		// Other screens share the request code: only the resolution's answer is taken
		if ((iRequestCode != RC_RESOLVE) || !m_bExpectingResolution)
		{
			return;
		}
		m_bExpectingResolution = false;
		if (iResultCode == Activity.RESULT_OK)
		{
			debugLog("Resolution succeeded, connecting");
			m_xApiClient.connect();
		}
		else
		{
			// Any answer other than OK, such as RESULT_CANCELED (0), gives up, recording the
			// failure's error code together with that result code.
			giveUp(new SignInFailureReason(m_xConnectionResult.getErrorCode(), iResultCode));
		}
	}

	//-------------------------------------------------------------------------
	// GoogleApiClient callbacks
	//-------------------------------------------------------------------------
	@Override
	public void onConnected(Bundle xConnectionHint)
	{
		m_xConnectionResult = null;
		m_xSignInFailureReason = null;
		m_bUserInitiated = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult xResult)
	{
		m_xConnectionResult = xResult;
		debugLog("Connection failed: " + xResult.getErrorCode());
		// A failure during an automatic connect from onStart is never resolved, even if it could
		// be; the player must start sign-in.
		if (m_bUserInitiated && xResult.hasResolution())
		{
			resolveConnectionResult();
		}
		else
		{
			giveUp(new SignInFailureReason(xResult.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
		}
	}

	//-------------------------------------------------------------------------
	// Private
	//-------------------------------------------------------------------------
	private void resolveConnectionResult()
	{
		try
		{
			// Set before starting, because the answer must find it set; cleared again if the
			// screen can't start.
			m_bExpectingResolution = true;
			m_xConnectionResult.startResolutionForResult(m_xActivity, RC_RESOLVE);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The resolution's screen is gone: try the connection again
			m_bExpectingResolution = false;
			m_xApiClient.connect();
		}
	}

	private void giveUp(SignInFailureReason xReason)
	{
		m_bUserInitiated = false;
		m_xSignInFailureReason = xReason;
		notifyListener(false);
	}

	private void notifyListener(boolean bSuccess)
	{
		// Before setup there is no listener, and the outcome is dropped.
		if (m_xListener != null)
		{
			if (bSuccess)
			{
				m_xListener.onSignInSucceeded();
			}
			else
			{
				m_xListener.onSignInFailed();
			}
		}
	}

	private void debugLog(String xMessage)
	{
		if (m_bDebugLog)
		{
			Asura.OutputToDebugger.info("GameHelper: " + xMessage);
		}
	}
}
