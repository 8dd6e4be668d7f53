package com.velsatia.asura.googleplay.expansionapk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;

import java.io.File;

// Base activity class for downloading the expansion APKs
public abstract class AsuraGooglePlayExpansionAPK_Activity extends Activity
{
	/**
	 *	Enum to handle the internal workings of the downloader.
	 */
	protected enum State
	{
		/**
		 * doInBackground polls this state. Dialog click handlers and subclasses change it from the
		 * UI thread to move the machine on.
		 */
		INITIALISING, DOES_TARGET_EXIST, IS_TARGET_UP_TO_DATE, IS_TARGET_VALID, BEGIN_DOWNLOAD, RETRY_DOWNLOAD, DOWNLOAD_SUCCESSFUL, DOWNLOADING, WAITING_FOR_DIALOG_RESPONSE, QUIT_APPLICATION
	};

	/**
	 * This is static so it survives across activity instances. When set, the existence, date and
	 * validity checks are skipped on the next onCreate.
	 */
	protected static boolean s_bResumeDownload = false;				///< Resume flag: when set, the activity goes straight to beginning the download

	private volatile State m_eState = State.INITIALISING;	///< State of the download process.
	
	private AsyncTask<Object, DownloadProgressInfo, Boolean> m_xTask = null;	///< The actual task doing the checks and downloading

	
	/**
	 *	Output an indented info message to the debugger
	 */
	protected void info(String xString)
	{
		Asura.OutputToDebugger.info("\t" + xString);
	}
	
	protected State getState()
	{
		return m_eState;
	}

	protected void setState(State eNewState)
	{
		// Leaving DOWNLOADING dismisses any visible dialog, such as the quit prompt from
		// onBackPressed, so it cannot act on a state that has moved on. Setting the same state
		// again does nothing.
		if (eNewState != m_eState)
		{
			if (m_eState == State.DOWNLOADING)
			{
				if (Asura.isAlertDialogVisible())
				{
					Asura.dismissAlertDialog();
				}
			}

			m_eState = eNewState;
		}
	}

	/**
	 * Ask the user whether to update the out-of-date assets.
	 */
	protected void displayDownloadOutOfDateMessage()
	{
		Asura.displayAlertDialog(this,
				AsuraConfig.getResource_String("text_assets_out_of_date"), 
				AsuraConfig.getResource_String("text_assets_update_prompt"), 
				null, 
				AsuraConfig.getResource_String("text_assets_update_yes"),	/* positive */
				new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// They hit the "Yes" button, so update the package
							setState(State.BEGIN_DOWNLOAD);
						}
				},
			AsuraConfig.getResource_String("text_assets_update_no"),		/* negative */
			new DialogInterface.OnClickListener()
			{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// They hit the "No" button, so download is complete - without updating to the latest!
						setState(State.DOWNLOAD_SUCCESSFUL);
					}
				});

		// Set State to waiting for a response which will be triggered above once the user selects an option
		setState(State.WAITING_FOR_DIALOG_RESPONSE);
	}

	protected void displayDownloadFailedMessage(String xResourceID)
	{
		// Put up an alert dialog indicating that the download failed, giving the
		// user options for retry or quit
		String xTitle = AsuraConfig.getResource_String("text_download_failed");
		String xMessage = AsuraConfig.getResource_String(xResourceID);

		// Set first: leaving DOWNLOADING dismisses any visible dialog, which must not be this one
		setState(State.WAITING_FOR_DIALOG_RESPONSE);
		Asura.displayAlertDialog(this,
				xTitle,
				xMessage,
				null, /* ICON */
				AsuraConfig.getResource_String("text_retry"),		/* positive button */
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// They hit the retry button, so begin trying to re-connect
						setState(State.RETRY_DOWNLOAD);
					}
				},
				AsuraConfig.getResource_String("text_quit"),		/* negative button */
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// They hit the quit button, so quit
						setState(State.QUIT_APPLICATION);
					}
				});
	}
	
	/**
	 * Unlike the other dialogs, this one does not enter WAITING_FOR_DIALOG_RESPONSE. It is only
	 * shown while DOWNLOADING, which already idles.
	 */
	protected void displayQuitDialog()
	{
		Asura.displayAlertDialog(this,
				"" /*title*/,
				AsuraConfig.getResource_String("text_do_you_want_to_quit"),
				null,
				AsuraConfig.getResource_String("text_resume_download"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface xDialog, int id)
					{
						
					}
				},
				AsuraConfig.getResource_String("text_quit"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface xDialog, int id)
					{
						setState(State.QUIT_APPLICATION);
					}
				});
	}
	
	/**
	 *	Display an alert dialog box explaining that the downloaded zip file is corrupted
	 *	- the application quits once the dialog is dismissed.
	 */
	protected void displayFileInvalidMessage()
	{
		// Put up an alert dialog indicating that the file is corrupt, giving the user the option to quit
		String xTitle = AsuraConfig.getResource_String("text_download_failed");
		String xMessage = AsuraConfig.getResource_String("text_file_invalid");

		Asura.displayAlertDialog(this, xTitle, xMessage, null,
			AsuraConfig.getResource_String("text_quit"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface xDialog, int iButtonID)
				{
					// They hit the quit button
					setState(State.QUIT_APPLICATION);
				}
			});

		// Set State to waiting for a response which will be triggered above once the user selects an option
		setState(State.WAITING_FOR_DIALOG_RESPONSE);
	}
	
	/**
	 * This helper function will call the appropriate methods for each state.
	 * Called in the AsyncTask to prevent blocking on the main thread
	 */
	protected void handleStates()
	{
		m_xTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected void onCancelled(Boolean bResult)
			{
			}

			@Override
			protected synchronized Boolean doInBackground(Object... params)
			{
				do
				{
					// Handle each state appropriately on the background thread.
					switch(m_eState)
					{
					// Initial states, figure out if we need to download or skip it.
					case INITIALISING:
						setState(State.DOES_TARGET_EXIST);
						break;
					case DOES_TARGET_EXIST:
						if(AsuraGooglePlayExpansionAPK.haveFilesBeenDelivered())
							setState(State.IS_TARGET_UP_TO_DATE);
						else
							setState(State.BEGIN_DOWNLOAD);
						break;
					case IS_TARGET_UP_TO_DATE:
						if(isUpToDate())
							setState(State.IS_TARGET_VALID);
						else
							displayDownloadOutOfDateMessage();
						break;
					case IS_TARGET_VALID:
						if(AsuraGooglePlayExpansionAPK.validateZipFiles())
							setState(State.DOWNLOAD_SUCCESSFUL);
						else
						{
							// Downloaded files are corrupted, so delete them
							// -- next time user runs the APK the download will start again
							File xFile = new File(AsuraGooglePlayExpansionAPK.getMainFilename());
							xFile.delete();
							new File(AsuraGooglePlayExpansionAPK.getPatchFilename()).delete();

							// Report the download failure
							AsuraGooglePlayAPI.onAPKDownloadCancelled();

							// Display alert dialog indicating downloaded file is corrupted (will be quit once OK is pressed).
							displayFileInvalidMessage();

							// Set State to waiting for a response which will be triggered in the alert dialog
							setState(State.WAITING_FOR_DIALOG_RESPONSE);
						}
						break;
					// Regular download statuses
					case BEGIN_DOWNLOAD:
						if(beginDownload())
							setState(State.DOWNLOADING);
						else
							displayDownloadFailedMessage("text_download_fail_description");
						break;
					case RETRY_DOWNLOAD:
						if(retryDownload())
							setState(State.DOWNLOADING);
						else
							displayDownloadFailedMessage("text_download_fail_description");
						break;
					case DOWNLOAD_SUCCESSFUL:
						// Mount and register the downloaded game assets
						AsuraGooglePlayExpansionAPK.mountZipFiles();
					
						// Report the download as complete so the game can start
						AsuraGooglePlayAPI.onAPKDownloadComplete();

						// Close the download activity
						AsuraGooglePlayExpansionAPK_Activity.this.finish();
						// This is the only path that returns true. Mounting happens before
						// completion is reported, so the game never starts with the assets
						// unregistered.
						return true;
					case DOWNLOADING:
					case WAITING_FOR_DIALOG_RESPONSE:
						try
						{
							// Polling once a second keeps this thread alive while the download or
							// dialog proceeds elsewhere. Cancellation is noticed at the loop test
							// or through an interrupt.
							wait(1000L);
						}
						catch(Exception e)
						{
							// Ignore exceptions whilst waiting
						}
						break;
					case QUIT_APPLICATION:
						AsuraGooglePlayExpansionAPK_Activity.this.finish();
						return false;
					}
				} while (!isCancelled()); 

				// Cancelled
				return false;
			}
		};
		ExecuteTask();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void ExecuteTask()
	{
		// From Honeycomb, execute() runs tasks serially. The thread pool keeps this long-lived
		// loop from blocking other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			m_xTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
		}
		else
		{
			m_xTask.execute();
		}
	}

	/**
	 * Entry point of the activity that downloads the expansion APKs.
	 */
	@Override
	public void onCreate(Bundle xSavedInstanceState)
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onCreate() (intent: " + this.getIntent().getAction() + ") (obj #" + hashCode() + ")");
		info("-------------------------------------------------------------------------------");
		super.onCreate(xSavedInstanceState);

		// The UI must be set up before any state handling, because the progress updates depend on
		// the stored activity.
		AsuraGooglePlayExpansionAPK.initialiseDownloadUI(this);

		// Make sure the screen doesn't go to sleep whilst downloading
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Downloading via Google Play needs a user account: if there is none, tell the user and quit once they respond
		if (getClass() == AsuraGooglePlayExpansionAPK_GoogleActivity.class && Asura.getUserName().equals(""))
		{
			Asura.OutputToDebugger.error("No Google Play user account found.");

			Asura.displayAlertDialog(this, "Error",
				"No Google Play user account found - please create one.", null, "OK",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface xDialog, int iButtonID)
					{
						setState(State.QUIT_APPLICATION);
					}
				});

			// The state is set directly, bypassing setState, because no earlier state needs dialog
			// cleanup at creation.
			m_eState = State.WAITING_FOR_DIALOG_RESPONSE;
		}
		else
		{
			// Normal set-up: either resume the download straight away or start by checking the existing files
			m_eState = s_bResumeDownload ? State.BEGIN_DOWNLOAD : State.INITIALISING;
		}

		// Begin doing what we need to in preparation for downloading
		handleStates();
	}

	@Override
	protected void onStart()
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onStart() (intent: " + this.getIntent().getAction() + ") (obj #" + hashCode() + ")");
		info("-------------------------------------------------------------------------------");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onResume() (intent: " + this.getIntent().getAction() + ") (obj #" + hashCode() + ")");
		info("-------------------------------------------------------------------------------");
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onStop() (obj #" + hashCode() + ")");
		info("-------------------------------------------------------------------------------");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onDestroy() (obj #" + hashCode() + ")");
		info("-------------------------------------------------------------------------------");
		super.onDestroy();

		// If we were asked to quit the APK in some way, quit the main activity too
		if (m_eState == State.QUIT_APPLICATION)
		{
			Asura.getMainActivity().finish();
		}

		// When this activity dies, cancel the AsyncTask
		if (m_xTask != null)
		{
			// cancel(true) interrupts the wait and stops the loop, so it does not keep running
			// against a finished activity.
			m_xTask.cancel(true);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		info("-------------------------------------------------------------------------------");
		info("AsuraGooglePlayExpansionAPK_Activity.onBackPressed()");
		info("-------------------------------------------------------------------------------");

		// If we're currently downloading, prompt the user to confirm they want to quit
		if (m_eState == State.DOWNLOADING)
		{
			// Back does nothing outside DOWNLOADING, since super.onBackPressed is never called, so
			// the user cannot leave mid-check.
			displayQuitDialog();
		}
	}
	
	/**
	 * This returns whether the download started. A false result shows the retry/quit dialog.
	 */
	protected abstract Boolean beginDownload();

	/**
	 *	Check if the downloaded assets are "up to date"
	 */
	protected abstract boolean isUpToDate();

	protected abstract Boolean retryDownload();
}
