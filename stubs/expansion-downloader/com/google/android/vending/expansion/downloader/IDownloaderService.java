package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): the requests a
 * client sends to the download service.
 */
public interface IDownloaderService
{
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	/**
	 * The library's interface also has abort, pause and status requests.
	 */
	void setDownloadFlags(int iFlags);

	void requestContinueDownload();

	void onClientUpdated(Messenger xClientMessenger);
}
