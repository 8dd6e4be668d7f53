package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): starts the download
 * service and links a client to it. The client's stub reaches the service once that runs (as a
 * binding that doesn't create the service) and turns the service's messages into the client's
 * callbacks on the main thread.
 */
public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String EXTRA_PENDING_INTENT = "EPI";

	/**
	 * Starts the service: the files to fetch are known only after its licence check, so a download
	 * is always required here.
	 */
	public static int startDownloadServiceIfRequired(Context xContext, PendingIntent xNotificationClient, Class<?> xServiceClass) throws PackageManager.NameNotFoundException
	{
		xContext.getPackageManager().getPackageInfo(xContext.getPackageName(), 0);
		Intent xIntent = new Intent(xContext, xServiceClass);
		xIntent.putExtra(EXTRA_PENDING_INTENT, xNotificationClient);
		xContext.startService(xIntent);
		// The library's version returns NO_DOWNLOAD_REQUIRED instead when the expansion files are
		// already in place.
		return DOWNLOAD_REQUIRED;
	}

	/** The same, from an intent carrying the notification's pending intent (the service's alarm). */
	public static int startDownloadServiceIfRequired(Context xContext, Intent xIntent, Class<?> xServiceClass) throws PackageManager.NameNotFoundException
	{
		return startDownloadServiceIfRequired(xContext, (PendingIntent) xIntent.getParcelableExtra(EXTRA_PENDING_INTENT), xServiceClass);
	}

	public static IStub CreateStub(final IDownloaderClient xClient, final Class<?> xServiceClass)
	{
		return new IStub()
		{
			private final Messenger m_xMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message xMessage)
				{
					// Progress messages are dropped here, unlike in the library, which passes them
					// on to onDownloadProgress.
					if (xMessage.what == MSG_ONDOWNLOADSTATE_CHANGED)
					{
						xClient.onDownloadStateChanged(xMessage.arg1);
					}
				}
			});

			public void connect(Context xContext)
			{
				DownloaderService.bindClient(xServiceClass, xClient);
			}

			public void disconnect(Context xContext)
			{
				DownloaderService.unbindClient(xClient);
			}

			public Messenger getMessenger()
			{
				return m_xMessenger;
			}
		};
	}
}
