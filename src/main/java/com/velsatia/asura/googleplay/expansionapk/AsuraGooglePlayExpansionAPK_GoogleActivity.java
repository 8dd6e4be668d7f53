package com.velsatia.asura.googleplay.expansionapk;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;

/**
 ***********************************************************************************************************************
 *
 *	Handle retrieving an Expansion APK File from Google Play.
 *
 ***********************************************************************************************************************
 */
public class
AsuraGooglePlayExpansionAPK_GoogleActivity extends AsuraGooglePlayExpansionAPK_Activity implements IDownloaderClient
{
	/// The DownloaderService remote interface
	private
	IDownloaderService		m_xRemoteService;

	/// The DownloaderClient stub
	private
	IStub					m_xDownloaderClientStub;

	/// The last state of this activity to reduce the amount of state change text updates.
	private
	int						m_iState = IDownloaderClient.STATE_IDLE;


	/**
	 *******************************************************************************************************************
	 *	Offer to resume the download over cellular or to open the Wi-Fi settings.
	 *******************************************************************************************************************
	 */
	private
	void displayCellOptionsMessage ()
	{
		// Resource IDs are looked up by name at run time, so the named strings and icon must exist
		// in the app's resources.
		AlertDialog.Builder xBuilder	= new AlertDialog.Builder (this);

		int iIconID						= AsuraConfig.getResource ("drawable", "icon");
		int iTitleID					= AsuraConfig.getResource ("string", "text_wifi_disabled");
		int iMessageID					= AsuraConfig.getResource ("string", "text_paused_cellular");
		int iResumeID					= AsuraConfig.getResource ("string", "text_resume_download");
		int iWiFiSettingsID				= AsuraConfig.getResource ("string", "text_wifi_settings");

		// The dialog cannot be dismissed, so the user must pick cellular or Wi-Fi settings.
		xBuilder.setCancelable (false);
		xBuilder.setInverseBackgroundForced (true);
		xBuilder.setIcon (iIconID);
		xBuilder.setTitle (iTitleID);
		xBuilder.setMessage (iMessageID);

		xBuilder.setPositiveButton (iResumeID, new DialogInterface.OnClickListener ()
			{
				public
				void onClick (DialogInterface DIALOG, int iWHICH)
				{
					// The cellular flag must be set before the continue request, or the service
					// would pause again waiting for Wi-Fi.
					m_xRemoteService.setDownloadFlags (IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					m_xRemoteService.requestContinueDownload ();
				}
			});

		xBuilder.setNegativeButton (iWiFiSettingsID, new DialogInterface.OnClickListener ()
			{
				public
				void onClick (DialogInterface DIALOG, int iWHICH)
				{
					// Opens the Wi-Fi settings and does not resume the download, which carries on
					// once the service sees a usable connection.
					startActivity (new Intent (Settings.ACTION_WIFI_SETTINGS));
				}
			});

		AlertDialog xDialog = xBuilder.create ();
		xDialog.show ();
	}

	/**
	 *******************************************************************************************************************
	 *	Must implement the method to determine if this project is already up to date.  We are going to leave it up
	 *  to Google Play to determine if we are up to date.
	 *  @return <b>true</b> is returned, forcing Google Play to check if we are up to date.
	 *******************************************************************************************************************
	 */
	protected
	boolean isUpToDate ()
	{
		// Always true, so this activity never skips the download on its own and leaves the check
		// to the download service.
		return true;
	}

	/**
	 *******************************************************************************************************************
	 *	To be overridden by the derived class to begin the download process.
	 *******************************************************************************************************************
	 */
	protected
	Boolean beginDownload ()
	{
		try
		{
			Intent xLaunchIntent = getIntent ();

			// Copies the launch intent's action and categories so that the notification reopens
			// this activity as it was first launched.
			Intent xIntentToLaunchThisActivityFromNotification = new Intent (this, this.getClass ());
			xIntentToLaunchThisActivityFromNotification.setFlags (
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			xIntentToLaunchThisActivityFromNotification.setAction (xLaunchIntent.getAction ());

			if (xLaunchIntent.getCategories () != null)
			{
				for (String xCategory : xLaunchIntent.getCategories ())
					xIntentToLaunchThisActivityFromNotification.addCategory (xCategory);
			}

			// Build PendingIntent used to open this activity from Notification
			m_iState = IDownloaderClient.STATE_IDLE;
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras on each call.
			PendingIntent xPendingIntent = PendingIntent.getActivity (
				this, 0, xIntentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

			// Request to start the download
			int iResult = DownloaderClientMarshaller.startDownloadServiceIfRequired (
				this, xPendingIntent, AsuraGooglePlayExpansionAPK_DownloaderService.class);

			// A result of 0 means the expansion files are already present, so no stub is created
			// and false is returned.
			if (iResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				return false;

			// Create  DownloaderService stub, used to communicated with the DownloaderService for updates.
			if (m_xDownloaderClientStub == null)
			{
				m_xDownloaderClientStub = DownloaderClientMarshaller.CreateStub (
					this, AsuraGooglePlayExpansionAPK_DownloaderService.class);
			}
		}
		catch (PackageManager.NameNotFoundException xException)
		{
			// A missing package entry counts as "no download started".
			xException.printStackTrace ();
			return false;
		}

		return true;
	}

	/**
	 *******************************************************************************************************************
	 *	retryDownload will retry the download when the download has failed.
	 *******************************************************************************************************************
	 */
	protected
	Boolean retryDownload ()
	{
		// Retry only works once a stub exists, that is after onCreate or beginDownload.
		if (m_xDownloaderClientStub == null)
			return false;
		// Disconnecting and then reconnecting makes the service send its current state again, and
		// resetting m_iState lets onDownloadStateChanged act on it even if the state is unchanged.
		m_xDownloaderClientStub.disconnect (this);
		m_iState = IDownloaderClient.STATE_IDLE;
		m_xDownloaderClientStub.connect (this);
		return true;
	}

	/**
	 *******************************************************************************************************************
	 *	Called when the activity is first created.
	 *	@param xSavedInstanceState If the activity is being re-initialized after previously being shut down then this
	 *  Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 *******************************************************************************************************************
	 */
	public
	void onCreate (Bundle xSavedInstanceState)
	{
		// The stub is created before super.onCreate, which may call beginDownload, so the null
		// check there finds it already set.
		if (m_xDownloaderClientStub == null)
		{
			m_xDownloaderClientStub = DownloaderClientMarshaller.CreateStub (
				this, AsuraGooglePlayExpansionAPK_DownloaderService.class);
		}

		// The downloader library's string lookups must point at this app's resources before any
		// state text is resolved.
		Helpers.setResources (Asura.getResources (), Asura.getPackageName ());
		super.onCreate (xSavedInstanceState);
	}

	/**
	 *******************************************************************************************************************
	 *	Called when the activity is about to be shown to the user.
	 *******************************************************************************************************************
	 */
	public
	void onResume ()
	{
		// Connects on each resume and disconnects on each stop, so state updates arrive only while
		// the activity is visible.
		if (m_xDownloaderClientStub != null)
			m_xDownloaderClientStub.connect (this);
		super.onResume ();
	}

	/**
	 *******************************************************************************************************************
	 *	Called when the activity is no longer visible to the user.
	 *******************************************************************************************************************
	 */
	public
	void onStop ()
	{
		if (m_xDownloaderClientStub != null)
			m_xDownloaderClientStub.disconnect (this);
		super.onStop ();
	}

	/** Communicates the remote service Messanger to the DownloaderService. */
	public
	void onServiceConnected (Messenger xMessanger)
	{
		info ("AsuraGooglePlayExpansionAPK_GoogleActivity.onServiceConnected()");

		// m_xRemoteService stays null until this runs, so the cellular dialog buttons depend on
		// the service being connected first.
		m_xRemoteService = DownloaderServiceMarshaller.CreateProxy (xMessanger);
		// Passes the stub's messenger back so the service sends progress and state changes to this
		// client.
		m_xRemoteService.onClientUpdated (m_xDownloaderClientStub.getMessenger ());
	}

	/**
	 *******************************************************************************************************************
	 *	Called when the StateInfo object used changes uint the service.
	 *	@param iNewState This will be one of the IDownloaderClient.STATE_XXXX enumerations that contain more
	 *  information about the state of the download process.
	 *******************************************************************************************************************
	 */
	public
	void onDownloadStateChanged (int iNewState)
	{
		// First, convert the state ID into a string ID.
		int iStateTextID = Helpers.getDownloaderStringResourceIDFromState (iNewState);
		// State text is fetched here only for logging and the failure message.
		String xStateText = Asura.getApplication ().getResources ().getString (iStateTextID);

		info ("AsuraGooglePlayExpansionAPK_GoogleActivity.onDownloadStateChanged(): iNewState = \"" + xStateText +
			  "\" (" + iNewState + ")");

		// Repeated reports of the same state are ignored, so the dialogs and status text are not
		// shown again for each duplicate.
		if (m_iState != iNewState)
		{
			boolean bShowProgress		= true;
			boolean bIndeterminate		= false;

			m_iState = iNewState;

			// Update the status
			AsuraGooglePlayExpansionAPK.updateDownloadUIStatusText (
				Helpers.getDownloaderStringResourceIDFromState (iNewState));

			switch (iNewState)
			{
				case IDownloaderClient.STATE_IDLE:
				case IDownloaderClient.STATE_CONNECTING:
					// Only the bar mode changes here; visibility stays at its default of true.
					bIndeterminate = true;
					break;

				case IDownloaderClient.STATE_FETCHING_URL:
					bIndeterminate = true;
					bShowProgress = true;
					break;

				case IDownloaderClient.STATE_DOWNLOADING:
					bShowProgress = true;
					break;

				case IDownloaderClient.STATE_FAILED_CANCELED:
				case IDownloaderClient.STATE_FAILED:
				case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				case IDownloaderClient.STATE_FAILED_UNLICENSED:
					bShowProgress = false;
					Asura.OutputToDebugger.error ("Expansion file Download Failed: " + xStateText);
					// Every failure state, including a licensing failure, shows the same
					// description text.
					displayDownloadFailedMessage ("text_download_fail_description");
					break;

				case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
					bShowProgress = false;
					displayCellOptionsMessage ();
					break;

				case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				case IDownloaderClient.STATE_PAUSED_ROAMING:
				case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
					// These pauses keep the last progress display without any extra prompt.
					break;

				case IDownloaderClient.STATE_COMPLETED:
					bShowProgress = false;
					// Completion moves the base activity on to validating the target.
					super.setState (State.IS_TARGET_VALID);
					break;

				default:
					bIndeterminate = true;
			}

			AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBarVisibility (bShowProgress, bIndeterminate);
		}
	}

	/**
	 *******************************************************************************************************************
	 *	Called whenever there is updated status information.
	 *	@param xProgress Contains progress information about the download.
	 *******************************************************************************************************************
	 */
	public
	void onDownloadProgress (DownloadProgressInfo xProgress)
	{
		// Overall progress and total are byte counts across all expansion files.
		AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBar (
			xProgress.mOverallProgress, xProgress.mOverallTotal);
	}

	/**
	 *******************************************************************************************************************
	 *	Called by the system when the device configuration changes while your activity is running. Note that this will
	 *	only be called if you have selected configurations you would like to handle with the
	 *	android:configChanges attribute in your manifest. If any configuration change occurs that is not selected to
	 *	be reported by that attribute, then instead of reporting it the system will simply restart your activity (as if
	 *	the activity had been destroyed and a new instance recreated).
	 *	@param xNewConfig This field contains the new device configuration.
	 *******************************************************************************************************************
	 */
	public
	void onConfigurationChanged (Configuration xNewConfig)
	{
		super.onConfigurationChanged (xNewConfig);
	}
}
