package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesService;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Google Play services' API client (not served here). connect answers later on
 * the main thread, as the service does: connected, or failed with the error a test set through
 * PlayGamesService.setConnectError.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		/**
		 * Only onConnected here; the library's interface also has onConnectionSuspended, which
		 * this stub never calls.
		 */
		void onConnected(Bundle xConnectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult xResult);
	}

	public static final class Builder
	{
		private final List<Api> m_xApis = new ArrayList<Api>();
		private final ConnectionCallbacks m_xCallbacks;
		private final OnConnectionFailedListener m_xFailedListener;

		/**
		 * The context is ignored in this stub; the library's builder uses it to reach Google Play
		 * services.
		 */
		public Builder(Context xContext, ConnectionCallbacks xCallbacks, OnConnectionFailedListener xFailedListener)
		{
			m_xCallbacks = xCallbacks;
			m_xFailedListener = xFailedListener;
		}

		public Builder addApi(Api xApi)
		{
			m_xApis.add(xApi);
			return this;
		}

		public GoogleApiClient build()
		{
			if (m_xApis.isEmpty())
			{
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(m_xCallbacks, m_xFailedListener);
		}
	}

	private final ConnectionCallbacks m_xCallbacks;
	private final OnConnectionFailedListener m_xFailedListener;
	private final Handler m_xHandler = new Handler(Looper.getMainLooper());
	private boolean m_bConnected = false;

	private GoogleApiClient(ConnectionCallbacks xCallbacks, OnConnectionFailedListener xFailedListener)
	{
		m_xCallbacks = xCallbacks;
		m_xFailedListener = xFailedListener;
	}

	public void connect()
	{
		m_xHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int iError = PlayGamesService.getConnectError();
				m_bConnected = (iError == ConnectionResult.SUCCESS);
				if (m_bConnected)
				{
					m_xCallbacks.onConnected(null);
				}
				else
				{
					m_xFailedListener.onConnectionFailed(new ConnectionResult(iError));
				}
			}
		});
	}

	public void disconnect()
	{
		m_bConnected = false;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}
}
