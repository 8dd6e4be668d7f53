/*
 * Downloads the main expansion file over HTTP instead of through Google Play. An AsuraHttp object
 * fetches the first URL from AsuraGooglePlayExpansionAPK.getHTTPFilenames into the path from
 * getMainFilename. Its callbacks post messages to a Handler, which updates the shared download UI.
 * isUpToDate compares the local file's modification time with the server's. beginDownload and
 * retryDownload start the transfer, and onDestroy cancels a running transfer and marks it for
 * resuming.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.os.Handler;
import android.os.Message;

import com.velsatia.asura.AsuraConfig;
import com.velsatia.asura.AsuraHttp;

import java.io.File;
import java.util.Vector;

/**
 ***********************************************************************************************************************
 *
 *	Handle downloading an Expansion APK File via HTTP.
 *
 ***********************************************************************************************************************
 */
public class
AsuraGooglePlayExpansionAPK_HttpActivity extends AsuraGooglePlayExpansionAPK_Activity
{
	static final
	int							s_iMSG_SET_INDETERMINATE_PROGRESS = 0;

	static final
	int							s_iMSG_SET_PROGRESS = 1;

	/**
	 * Caches the status string resource ID, with -1 meaning it has not been looked up yet; being
	 * static, one lookup serves every instance.
	 */
	static
	int							s_iStatusTextID = -1;

	AsuraHttp					m_xHTTP;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * progress updates reach the UI there whatever thread AsuraHttp reports from.
	 */
	private Handler				m_xMessageHandler = new Handler ()
								{
									@Override
									public
									void handleMessage (Message xMessage)
									{
										super.handleMessage (xMessage);

										switch (xMessage.what)
										{
											case s_iMSG_SET_INDETERMINATE_PROGRESS:
												AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBarVisibility (false, true);
												break;

											case s_iMSG_SET_PROGRESS:
												// arg1 and arg2 carry progress and total as ints,
												// widened back to long for the progress bar.
												long lProgress = xMessage.arg1;
												long lTotal = xMessage.arg2;
												AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBarVisibility (true, false);
												AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBar (lProgress, lTotal);
												break;
										}
									}
								};

	/**
	 *******************************************************************************************************************
	 *	constructor
	 *******************************************************************************************************************
	 */
	public
	AsuraGooglePlayExpansionAPK_HttpActivity ()
	{
		// Each override calls the AsuraHttp version first to keep its own handling, then forwards
		// the numbers to the Handler.
		m_xHTTP = new AsuraHttp ()
		{
			protected
			void onTaskStarted (long liTotal)
			{
				super.onTaskStarted (liTotal);
				// Starts the bar at 0 of the reported total and makes it visible and determinate.
				m_xMessageHandler.sendMessage (Message.obtain (m_xMessageHandler, s_iMSG_SET_PROGRESS, 0, (int) liTotal));
			}

			protected
			void onTaskUpdated (long liProgress, long liTotal)
			{
				super.onTaskUpdated (liProgress, liTotal);
				setStatusText ();
				m_xMessageHandler.sendMessage (Message.obtain (m_xMessageHandler, s_iMSG_SET_PROGRESS, (int) liProgress, (int) liTotal));
			}

			protected
			void onTaskCompleted (long liProgress, long liTotal, boolean bSuccess)
			{
				super.onTaskCompleted (liProgress, liTotal, bSuccess);
				m_xMessageHandler.sendMessage (Message.obtain (m_xMessageHandler, s_iMSG_SET_PROGRESS, (int) liProgress, (int) liTotal));
				// After the final progress message, the base state becomes IS_TARGET_VALID.
				setState (State.IS_TARGET_VALID);
			}
		};
	}

	/**
	 *******************************************************************************************************************
	 *	Must implement the method to determine if this project is already up to date
	 *******************************************************************************************************************
	 */
	protected
	boolean isUpToDate ()
	{
		boolean bUpToDate			= false;
		Vector <String> vxHTTPFiles	= AsuraGooglePlayExpansionAPK.getHTTPFilenames ();
		String xFullPath			= AsuraGooglePlayExpansionAPK.getMainFilename ();
		// Only the first URL is used, so an empty list throws here.
		String xURL					= vxHTTPFiles.get (0);
		File xDestinationFile		= new File (xFullPath);

		// A missing file is never up to date. Otherwise, a file modified at 1000 against a server
		// time of 900 counts as current, and against 1100 it does not.
		if (xDestinationFile.exists ())
		{
			long lLastModifiedTime_File = xDestinationFile.lastModified ();
			long lLastModifiedTime_HTTP = m_xHTTP.getLastModifiedTime (xURL);

			if (lLastModifiedTime_File >= lLastModifiedTime_HTTP)
				bUpToDate = true;
		}

		return bUpToDate;
	}

	/**
	 *******************************************************************************************************************
	 *	This is over-ridden to start the download of the file from the HTTP server.
	 *******************************************************************************************************************
	 */
	protected
	Boolean beginDownload ()
	{
		Vector <String> vxHTTPFiles	= AsuraGooglePlayExpansionAPK.getHTTPFilenames ();
		String xFullPath			= AsuraGooglePlayExpansionAPK.getMainFilename ();
		String xURL					= vxHTTPFiles.get (0);
		setStatusText ();
		// s_bResumeDownload is the shared flag that onDestroy sets after cancelling a running
		// transfer, letting a later start resume instead of starting over.
		m_xHTTP.get (xURL, xFullPath, 10000, s_bResumeDownload);
		return true;
	}

	/**
	 *******************************************************************************************************************
	 *	Try again.
	 *******************************************************************************************************************
	 */
	protected
	Boolean retryDownload ()
	{
		Vector <String> vxHTTPFiles	= AsuraGooglePlayExpansionAPK.getHTTPFilenames ();
		String xFullPath			= AsuraGooglePlayExpansionAPK.getMainFilename ();
		String xURL					= vxHTTPFiles.get (0);
		setStatusText ();
		// A retry always passes false and does not resume, whatever the shared flag holds.
		m_xHTTP.get (xURL, xFullPath, 10000, false);
		return true;
	}

	/**
	 *******************************************************************************************************************
	 *	Update the status text
	 *******************************************************************************************************************
	 */
	private
	void setStatusText ()
	{
		if (s_iStatusTextID == -1)
			s_iStatusTextID = AsuraConfig.getResource ("string", "text_downloading_internal_assets");
		AsuraGooglePlayExpansionAPK.updateDownloadUIStatusText (s_iStatusTextID);
	}

	/**
	 *******************************************************************************************************************
	 *	Be sure to put this class in a resting state when this object is destroyed.
	 *******************************************************************************************************************
	 */
	protected
	void onDestroy ()
	{
		super.onDestroy ();

		// Only an active download is cancelled and flagged for resuming; other states leave the
		// flag unchanged.
		if (getState () == State.DOWNLOADING)
		{
			m_xHTTP.cancel (false);
			s_bResumeDownload = true;
		}
	}
}
