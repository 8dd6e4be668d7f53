package com.google.android.vending.expansion.downloader;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): the progress the
 * download service reports, in bytes over all expansion files.
 */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;

	/**
	 * The library's version also carries the time remaining and the current speed.
	 */
	public DownloadProgressInfo(long lOverallTotal, long lOverallProgress)
	{
		mOverallTotal = lOverallTotal;
		mOverallProgress = lOverallProgress;
	}
}
