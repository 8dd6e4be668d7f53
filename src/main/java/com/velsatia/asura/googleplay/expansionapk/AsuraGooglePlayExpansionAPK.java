package com.velsatia.asura.googleplay.expansionapk;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 *	This class manages the expansion APK files (a "main" and an optional "patch" archive) that hold the game's assets.
 *
 *	It works out the expansion file names, starts the download activity (Google Play or HTTP),
 *	validates the downloaded archives and mounts them, and drives the download progress UI.
 */
public class AsuraGooglePlayExpansionAPK
{
	private static String m_xMainFilename = "";						///< Full path to the "main" APK, containing all of the game's resources/assets/data etc.
	private static String m_xPatchFilename = "";					///< Full path to the "patch" APK, containing any extra resources/assets/data that the main APK (above) doesn't have
	private static Vector<String> m_xAPKFilenames	= new Vector<String>();	///< The filenames to be downloaded
	private static Vector<String> m_xHTTPFilenames	= new Vector<String>();	///< The HTTP paths to download from (empty when downloading via Google Play)
	
	/**
	 *	Activity we use when downloading the APK
	 */
	private static Activity m_xExpansionApkActivity = null;

	/**
	 * These elements are used to display the download progress bar and text
	 */
	private static TextView m_xStatusText;				///< Download status text
	private static TextView m_xProgressFractionText;	///< Download progress
	private static ProgressBar m_xProgressBar;			///< Download progress bar
	private static View m_xDownloadProgressView;		///< Download progress view that encompases the above
	
	
	/**
	 *	Get list of HTTP paths to download from
	 */
	public static final Vector<String> getHTTPFilenames()
	{
		return m_xHTTPFilenames;
	}

	/**
	 *	Get the filename of the main expansion APK file (may be blank if not yet set)
	 */
	public static String getMainFilename()
	{
		return m_xMainFilename;
	}

	/**
	 *	Get the filename of the patch expansion APK file (may be blank if not yet set)
	 */
	public static String getPatchFilename()
	{
		return m_xPatchFilename;
	}
	
	/**
	 * This helper function checks if the filesystem already has expected files or not.
	 * @return 	true if all expected files are present, false if not (or external storage isn't mounted).
	 */
	public static boolean haveFilesBeenDelivered()
	{
		boolean bRet = false;

		String xExternalStorage_Status = Environment.getExternalStorageState();
		if (xExternalStorage_Status.equals(Environment.MEDIA_MOUNTED))
		{
			Activity xMainActivity = Asura.getMainActivity();

			bRet = true;
			
			// Check all expected expansion files are in place.
			for (String xAPKFilename : m_xAPKFilenames)
			{
				// The path is built the same way downloadExpansionAPK builds m_xMainFilename, so a
				// file counts as delivered only where the mount step will look for it.
				String xFullPath = Helpers.generateSaveFileName(xMainActivity,xAPKFilename);
				File xFileForNewFile = new File(xFullPath);
				// Only existence is tested here. Size and content are left to validateZipFiles.
				if(!xFileForNewFile.exists())
				{
					bRet = false;
					break;
				}
			}
		}
		else
		{
			Asura.OutputToDebugger.error("*** External storage is not mounted (" + xExternalStorage_Status + "). ***");
		}

		return bRet;
	}

	/**
	 * Returns true if the downloaded zip files CRC's are valid.
	 */
	public static boolean validateZipFiles()
	{
		boolean bSuccess = true;
		
		try
		{
			Activity xMainActivity = Asura.getMainActivity();

			Asura.OutputToDebugger.info("AsuraGooglePlayExpansionAPK::validateZipFiles()...");
			
			for (String xAPKFilename : m_xAPKFilenames)
			{
				// Build the full path to the expansion file, then check each entry's CRC
				xAPKFilename = Helpers.generateSaveFileName( xMainActivity, xAPKFilename );
						
				// The buffer is reused for every entry of this archive, so entries of any size are
				// hashed in chunks of at most 256 KB rather than loaded whole.
				byte pcBuffer[] = new byte[256 * 1024];
				Asura.OutputToDebugger.info("- Validating \"" + xAPKFilename + "\"...");
				ZipResourceFile xZIPResourceFile = new ZipResourceFile(xAPKFilename);
				ZipResourceFile.ZipEntryRO[] xEntries = xZIPResourceFile.getAllEntries();
				
				for( ZipResourceFile.ZipEntryRO entry : xEntries )
				{
					// An entry whose stored CRC is -1 is skipped, so it passes validation without
					// its data being read.
					if(-1L != entry.mCRC32)
					{
						// Verify that the extracted data matches the CRC stored in the archive
						long iLength = entry.mUncompressedLength;
						CRC32 xCRC = new CRC32();
						DataInputStream pxDataInputStream = null;
						
						try
						{
							pxDataInputStream = new DataInputStream( xZIPResourceFile.getInputStream(entry.mFileName) );
							
							while (iLength > 0)
							{
								// The chunk is the smaller of the buffer size and the bytes left.
								// For a 600 KB entry that gives 256 KB, 256 KB, then 88 KB. The
								// cast is safe because the value never exceeds the buffer length.
								int iSeekPosition = (int) (iLength > pcBuffer.length ? pcBuffer.length : iLength);
								// readFully throws if the stream ends before the stated
								// uncompressed length. The outer catch turns that into a
								// validation failure.
								pxDataInputStream.readFully( pcBuffer, 0, iSeekPosition );
								xCRC.update( pcBuffer, 0, iSeekPosition );
								iLength -= iSeekPosition;
							}
							
							if(xCRC.getValue() != entry.mCRC32)
							{
								// This exception reaches the outer catch, so one bad entry fails
								// the whole validation, and archives later in the list are not
								// checked.
								throw new SecurityException("CRC does not match for entry: " + entry.mFileName);
							}
						}
						finally
						{
							if( pxDataInputStream != null )
								pxDataInputStream.close();
						}
					}
				}
			}
			Asura.OutputToDebugger.info("  ...success!!!");
		}
		catch( Exception xException )
		{
			Asura.OutputToDebugger.error("Failed to validate Expansion APK file.", xException);
			bSuccess = false;
		}
		
		return bSuccess;
	}
	
	/**
	 *	Mount the zip archives as pseudo-filesystems
	 */
	public static void mountZipFiles()
	{
		// Make AsuraLib aware of which expansion files are in use
		AsuraLib.setPathsForExpansionAPK(m_xMainFilename, m_xPatchFilename);

		// Mount and register paths to the file archives (if any/all are specified)
		if(false == m_xPatchFilename.isEmpty())
		{
			try
			{
				Asura.registerAssetFileDescriptorAccess(new ZipFileAssetFileDescriptorAccessor(m_xPatchFilename));
			}
			catch (IOException pxException)
			{
				Asura.OutputToDebugger.error("Failed to Open Patch APK file " + m_xPatchFilename, pxException);
			}
		}
		
		if(false == m_xMainFilename.isEmpty())
		{
			try
			{
				Asura.registerAssetFileDescriptorAccess(new ZipFileAssetFileDescriptorAccessor(m_xMainFilename));
			}
			catch (IOException pxException)
			{
				Asura.OutputToDebugger.error("Failed to Open Expansion APK file" + m_xMainFilename, pxException);
			}
		}
	}
	
	/**
	 *	Starts downloading the expansion APK files
	 */
	public static boolean downloadExpansionAPK(int iMainVersion, int iPatchVersion, String xHTTPPath)
	{
		boolean bStarted = false;

		// With an external assets APK installed, no activity is started and completion is reported
		// at once, yet the method returns false.
		if( Asura.IsUsingExternalAssetsAPK() )
		{
			Asura.OutputToDebugger.info("Skipping expansion APK download - using installed APK instead ");

			// Able to find AssetsAPK, so report the download as complete
			AsuraGooglePlayAPI.onAPKDownloadComplete();
		}
		else
		{	
			Activity xMainActivity = Asura.getMainActivity();
			
			// Reset variables
			m_xAPKFilenames.clear();
			m_xHTTPFilenames.clear();
	
			// Determine filenames so we can start downloading them (only if they have been set)
			if( iMainVersion > 0 )
			{
				final String xMainFile = Helpers.getExpansionAPKFileName( xMainActivity, true, iMainVersion );
				Asura.OutputToDebugger.info("*** APK main-file = " + xMainFile + " ***");
				m_xAPKFilenames.add( xMainFile ); // Main Expansion APK file
				m_xMainFilename = Helpers.generateSaveFileName(xMainActivity, xMainFile);
				Asura.ensureDirectoryExists( m_xMainFilename ); // A device given no file by Play has no obb folder yet
				
				// Only the main file can come from HTTP. A non-empty path here is what switches
				// the download to the HTTP activity below. xHTTPPath must not be null.
				if( xHTTPPath.length() > 0 )
				{
					m_xHTTPFilenames.add( xHTTPPath );
				}
			}
	
			if( iPatchVersion > 0 )
			{
				final String xPatchFile = Helpers.getExpansionAPKFileName(xMainActivity, false, iPatchVersion);
				Asura.OutputToDebugger.info("*** APK patch-file = " + xPatchFile + " ***");
				m_xAPKFilenames.add( xPatchFile ); // Patch Expansion APK file
				m_xPatchFilename = Helpers.generateSaveFileName(xMainActivity, xPatchFile);
			}
	
			// Download either from HTTPServer or Google Play
			try
			{
				Intent xExpansionIntent;
				
				// An empty HTTP list means Google Play delivery. The check relies on the clear()
				// above to drop paths from earlier calls.
				if( m_xHTTPFilenames.size() == 0 )
				{
					// Intent: download with Google Play
					xExpansionIntent = new Intent( xMainActivity, AsuraGooglePlayExpansionAPK_GoogleActivity.class );
				}
				else
				{
					xExpansionIntent = new Intent( xMainActivity, AsuraGooglePlayExpansionAPK_HttpActivity.class );
				}
				
				xMainActivity.startActivity( xExpansionIntent );
				
				bStarted = true;
			}
			catch( Exception xException )
			{
				// On failure bStarted stays false. The file names set above remain stored.
				Asura.OutputToDebugger.error("AsuraGooglePlayAPI::downloadExpansionAPK(): Unable to start expansion APK activity." + xException.getMessage(), xException);
			}
		}
		
		return bStarted;
	}

	
	/**
	 * The activity is stored statically, so the update methods below act only after this has run.
	 * They are no-ops while it is null.
	 */
	public static void initialiseDownloadUI(Activity xActivity)
	{
		// Remember the activity whose UI elements are being used
		m_xExpansionApkActivity = xActivity;

		xActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Set the download layout and find its UI elements
					m_xExpansionApkActivity.setContentView(AsuraConfig.getResource("layout", "googleplay_expansionapk_layout"));

					m_xDownloadProgressView = m_xExpansionApkActivity.findViewById(AsuraConfig.getResource("id", "downloadProgress"));
					m_xProgressBar = (ProgressBar) m_xExpansionApkActivity.findViewById(AsuraConfig.getResource( "id", "progressBar")); 
					m_xStatusText = (TextView) m_xExpansionApkActivity.findViewById(AsuraConfig.getResource( "id", "statusText"));
					m_xProgressFractionText = (TextView) m_xExpansionApkActivity.findViewById(AsuraConfig.getResource( "id", "progressAsFraction"));

					// Without debug output the status and fraction texts are blanked once here.
					// Later updates still write to them.
					if (AsuraLib.isDebugOutputEnabled() == false)
					{
						m_xProgressFractionText.setText("");
						m_xStatusText.setText("");
					}

					// If the layout has a field for the name of the game we're installing, fill it in
					TextView xAppText = (TextView) m_xExpansionApkActivity.findViewById(AsuraConfig.getResource("id", "appText") );

					// The app-name field is optional in the layout, so a missing view is allowed.
					if (xAppText != null)
					{
						xAppText.setText(AsuraLib.getProjectName());
					}
					
					// The progress view starts hidden and indeterminate until a download reports
					// progress.
					AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBarVisibility(false,true);
				}
				catch(Exception xException)
				{
					Asura.OutputToDebugger.error("Failed to Initialise Download Activity's UI elements", xException);
				}
			}
		});
	}

	// Functions to update text of the download progress bar.
	public static void updateDownloadUIStatusText(final int iTextID)
	{
		if (m_xExpansionApkActivity != null)
		{
			m_xExpansionApkActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// iTextID is a string resource id, not a literal value. The view is assumed to
					// exist, which initialiseDownloadUI ensures.
					m_xStatusText.setText(iTextID);
				}
			});
		}
	}

	public static void updateDownloadUIProgressBar(final long lProgress, final long lTotal)
	{
		if(m_xExpansionApkActivity != null)
		{
			m_xExpansionApkActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Convert download total in range >> 8 so it can fit within int values (and keep visual accuracy)
					m_xProgressBar.setMax((int)(lTotal >> 8));
					m_xProgressBar.setProgress((int)(lProgress >> 8));
					if (m_xProgressFractionText != null)
					{
						m_xProgressFractionText.setText(Helpers.getDownloadProgressString(lProgress, lTotal));
					}
				}
			});
		}
	}

	public static void updateDownloadUIProgressBarVisibility(final boolean bShowProgress, final boolean bIndeterminate)
	{
		if(m_xExpansionApkActivity != null)
		{
			m_xExpansionApkActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					int iVisibility = bShowProgress ? View.VISIBLE : View.GONE;
					// The visibility is only changed when it differs from the current one, which
					// avoids a redundant layout pass. The indeterminate flag is always applied.
					if(m_xDownloadProgressView.getVisibility() != iVisibility)
					{
						m_xDownloadProgressView.setVisibility(iVisibility);
					}
					
					m_xProgressBar.setIndeterminate(bIndeterminate);
				}
			});
		}
	}
}
