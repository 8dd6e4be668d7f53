package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): turns a client's
 * requests into messages to the download service's messenger.
 */
public class DownloaderServiceMarshaller
{
	public static final int MSG_SET_DOWNLOAD_FLAGS = 1;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	public static IDownloaderService CreateProxy(final Messenger xServiceMessenger)
	{
		return new IDownloaderService()
		{
			private void send(int iWhat, int iArg, Messenger xReplyTo)
			{
				// Parameters ride in arg1 and replyTo here; the library's proxy packs them into a
				// Bundle instead.
				Message xMessage = Message.obtain(null, iWhat, iArg, 0);
				xMessage.replyTo = xReplyTo;
				try
				{
					xServiceMessenger.send(xMessage);
				}
				catch (RemoteException xException)
				{
					xException.printStackTrace();
				}
			}

			public void setDownloadFlags(int iFlags)
			{
				send(MSG_SET_DOWNLOAD_FLAGS, iFlags, null);
			}

			public void requestContinueDownload()
			{
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void onClientUpdated(Messenger xClientMessenger)
			{
				send(MSG_REQUEST_CLIENT_UPDATE, 0, xClientMessenger);
			}
		};
	}
}
