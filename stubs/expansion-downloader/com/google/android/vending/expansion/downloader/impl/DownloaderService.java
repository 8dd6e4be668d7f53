package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Play expansion downloader library's download service (not served here).
 * Before fetching anything it asks Google Play's licensing server which files to fetch, with the
 * app's public key and salt; that server's stand-in always refuses, so the download ends
 * unlicensed. Each state is reported to the client that last asked for updates.
 */
public abstract class DownloaderService extends Service
{
	private static final List<DownloaderService> s_xRunning = new ArrayList<DownloaderService>();
	private static final Map<IDownloaderClient, Class<?>> s_xClients = new HashMap<IDownloaderClient, Class<?>>();

	private int m_iState = IDownloaderClient.STATE_IDLE;
	private int m_iFlags = 0;
	private Messenger m_xClient = null;

	private final Messenger m_xMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message xMessage)
		{
			switch (xMessage.what)
			{
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					m_iFlags = xMessage.arg1;
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					checkLicence();
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					m_xClient = xMessage.replyTo;
					setState(m_iState);
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/** A client's stub links to the running service of its class, now or once it is created. */
	public static synchronized void bindClient(Class<?> xServiceClass, IDownloaderClient xClient)
	{
		s_xClients.put(xClient, xServiceClass);
		for (DownloaderService xService : s_xRunning)
		{
			if (xService.getClass() == xServiceClass)
			{
				xService.connect(xClient);
			}
		}
	}

	public static synchronized void unbindClient(IDownloaderClient xClient)
	{
		s_xClients.remove(xClient);
	}

	private void connect(final IDownloaderClient xClient)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				synchronized (DownloaderService.class)
				{
					if (!s_xClients.containsKey(xClient))
					{
						return;
					}
				}
				xClient.onServiceConnected(m_xMessenger);
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (DownloaderService.class)
		{
			s_xRunning.add(this);
			for (Map.Entry<IDownloaderClient, Class<?>> xEntry : s_xClients.entrySet())
			{
				if (xEntry.getValue() == getClass())
				{
					connect(xEntry.getKey());
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent xIntent, int iFlags, int iStartId)
	{
		checkLicence();
		return START_NOT_STICKY;
	}

	/** The licensing server's stand-in: it refuses whatever key and salt the app holds. */
	private void checkLicence()
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		String xPublicKey = getPublicKey();
		byte[] axSalt = getSALT();
		// Only the lengths of the key and salt are used here, whereas the library sends them to
		// Google Play's licensing server.
		Log.i("DownloaderService", "Licence check (key of " + xPublicKey.length() + " chars, salt of " + axSalt.length + " bytes): refused");
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int iState)
	{
		m_iState = iState;
		if (m_xClient != null)
		{
			try
			{
				m_xClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, iState, 0));
			}
			catch (RemoteException xException)
			{
				xException.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent xIntent)
	{
		return m_xMessenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		synchronized (DownloaderService.class)
		{
			s_xRunning.remove(this);
		}
		super.onDestroy();
	}
}
