/*
 * Gives the rest of the program static access to the Android application and its main activity,
 * which setApplication and setMainActivity must store before most other calls work. It finds
 * package versions and asset sources: getAPKAssets registers one accessor per APK, and
 * getAssetDescriptor asks them in registration order. UI work such as dialogs, toasts and intents
 * is posted to the main activity's UI thread. At most one alert dialog is tracked at a time, in
 * s_xAlertDialog. The assert dialog writes the user's choice into a shared field that callers poll
 * with getAssertResponse. Device, memory and network queries and a logging wrapper finish the set.
 */
package com.velsatia.asura;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

public class Asura
{
	static final String xTIMES_GAME_HAS_BEEN_RUN = "TimesGameHasBeenRun";


	/**
	 * The single tracked dialog. showAlertDialog sets it and cancelAlertDialog clears it, both
	 * from UI-thread code, and isAlertDialogVisible reports whether it is set.
	 */
	private static AlertDialog						s_xAlertDialog				= null;
	private static AsuraApplication					s_xApplication				= null;
	private static Activity							s_xMainActivity				= null;

	/**
	 * Holds 999 (Invalid) while an assert dialog waits for an answer, and one of 0 to 3 once the
	 * user picks. A poller can tell "no answer yet" from a real choice because 999 lies outside 0
	 * to 3.
	 */
	private static int								s_iCurrentAssertResponse	= Asura.s_iAssertResponse_Invalid;
	/**
	 * Accessors are asked in insertion order and the first non-null descriptor wins, so the main
	 * APK, registered first by getAPKAssets, shadows the external assets APK for the same name.
	 * Nothing removes entries or checks for duplicates, so each getAPKAssets call appends again.
	 */
	private static Vector<AsuraAssetFileDescriptorAccessor>	s_xAssetFileDescriptorAccessors	= new Vector<AsuraAssetFileDescriptorAccessor>();
	
	/**
	 * -1 means no baseline has been sampled yet. The first getAvailableMemory call replaces it,
	 * and getUsedMemory measures against that value.
	 */
	private static long								s_liInitialFreeMem			= -1;
	
	/**
	 * Rewritten on every getExternalAssetsContext call, so it is only meaningful after
	 * getAPKAssets or a direct call has run.
	 */
	private static boolean							s_bIsUsingExternalAssetsAPK	= false;



	public static final int							INVALID_HANDLE				= -1;
	public static final int						    HASH_ID_UNSET				= 0;

	/**
	 * Answer codes for the assert dialog: "Ignore All" gives 1, "Break" gives 2, "Disable All"
	 * gives 3, and a plain cancel gives 0.
	 */
	private static final int            			s_iAssertResponse_IgnoreOnce = 0;
	private static final int					    s_iAssertResponse_IgnoreAll = 1;
	private static final int						s_iAssertResponse_Retry = 2;
	private static final int						s_iAssertResponse_DisableAsserts = 3;
	private static final int                        s_iAssertResponse_Invalid = 999;

	public static final int                         s_iTEXTPAGE_CUTSCENE = 633515914;
	public static final int                         s_iTEXTPAGE_MENU = 3347807;
	
	/**
	 * Must run before getAppContext, getResources, getPackageName or the memory queries. Until
	 * then getAppContext returns null, and the other calls dereference that null.
	 */
	public static void setApplication(AsuraApplication xApplication)
	{
		s_xApplication = xApplication;
	}

	public static void setMainActivity(Activity xActivity)
	{
		s_xMainActivity = xActivity;
	}

	public static AsuraApplication getApplication()
	{
		// The assert is checked only when Java assertions are enabled. Otherwise a null field is
		// returned as it is.
		assert s_xApplication != null : "Application has not been set";
		return (s_xApplication);
	}
	
	public static Activity getMainActivity()
	{
		assert s_xMainActivity != null : "Main Activity has not been set";
		return (s_xMainActivity);
	}

	public static Context getAppContext()
	{
		// Unlike getResources and getPackageName, this returns null instead of throwing when no
		// application has been set.
		return s_xApplication != null ? s_xApplication.getApplicationContext() : null;
	}

	public static Resources getResources()
	{
		return (getAppContext().getResources());
	}
	
	public static String getPackageName()
	{
		return (getAppContext().getPackageName());
	}

	public static String getPackageVersionName()
	{
		Context xContext = getAppContext();
		
		String xVersionName;
		try
		{
		    // Looks up this app's own package info with flags 0. If the lookup fails, the caller
		    // gets the fixed placeholder text instead of an exception.
		    xVersionName = xContext.getPackageManager().getPackageInfo(xContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			OutputToDebugger.info("Failed to find package!");
			xVersionName = "<Unknown Version>";
		}
		
		return (xVersionName);
	}

	public static int getPackageVersionCode()
	{
		// Stays 0 when the package lookup throws, so 0 means the code is unknown.
		int iVersionCode = 0;

		Context xContext = getAppContext();

		try
		{
		    iVersionCode = xContext.getPackageManager().getPackageInfo(xContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			OutputToDebugger.info("Failed to find package!");
		}

		return (iVersionCode);
	}

	public static boolean IsUsingExternalAssetsAPK()
	{
		return (s_bIsUsingExternalAssetsAPK);
	}

	
	public static void getAPKAssets()
	{
		String xMainPackagePath	= null;
		String xAssetPath		= null;
		String xStoragePath		= null;
		
		// getApplication returns the stored field directly, so with no application set and
		// assertions off, all three paths stay null and no accessor is registered.
		Context xContext = getApplication();
		
		if (xContext != null)
		{
			xMainPackagePath = xContext.getApplicationInfo().sourceDir;
			xStoragePath = getApplication().getFilesDir().getPath();
			
			// Registered before the external package so that the main APK's assets take priority
			// in getAssetDescriptor.
			registerAssetFileDescriptorAccess(new APKAssetFileDescriptorAccessor(xContext));
		}
		
		// Besides returning the context, this call sets s_bIsUsingExternalAssetsAPK.
		xContext = getExternalAssetsContext();
		if (xContext != null)
		{
			xAssetPath = xContext.getApplicationInfo().sourceDir;
			
			registerAssetFileDescriptorAccess(new APKAssetFileDescriptorAccessor(xContext));
		}

		// Paths that could not be found are passed as null. For example, the asset path is null in
		// a submission build or when no assets package is installed.
		AsuraLib.setPaths(xMainPackagePath, xAssetPath, xStoragePath);
	}
	

	public static Context getExternalAssetsContext()
	{
		Context	xContext = null;
		
		// Submission builds never look for the external package, so they return null and clear the
		// flag.
		if ((s_xApplication != null) && (!AsuraLib.isSubmissionBuild()))
		{
			try
			{
				String xPackage = s_xApplication.getPackageName();
				// The dot has to sit inside a character class because split takes a regex, where a
				// bare "." matches any character. Indexing [0] to [2] requires at least three
				// components, and only NameNotFoundException is caught.
				String[] axSplitPackage = xPackage.split("[.]");

				// First three components of the main package name
				xPackage = axSplitPackage[0];
				xPackage += "." + axSplitPackage[1];
				xPackage += "." + axSplitPackage[2];
				// Keeps the first three components and drops the rest. For example, "a.b.c.game"
				// becomes "a.b.c.assets".
				xPackage += "." + "assets";			// Assets Suffix
				
				// Throws NameNotFoundException when the assets package is not installed. That is
				// caught below, leaving the context null.
				xContext = s_xApplication.createPackageContext(xPackage, Context.CONTEXT_IGNORE_SECURITY);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				OutputToDebugger.info("Failed to find package!");
			}
		}

		s_bIsUsingExternalAssetsAPK = xContext != null;
		return (xContext);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static void quitApplication()
	{
		// Does nothing if no main activity has been set.
		if (s_xMainActivity != null)
		{
			s_xMainActivity.finish();
		}
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static String fixFilename(String szFilepath)
	{		
		// Make lower case. Replace Windows path components with the platform specific separator char.
		String szCorrected = szFilepath.toLowerCase(Locale.ENGLISH).replace('\\', '/');
		// Example on Android, where the separator is '/': "Data\Maps/Level1.BIN" becomes
		// "data/maps/level1.bin". Locale.ENGLISH keeps the lower-casing the same on every device
		// locale; Turkish, for example, maps 'I' differently.
		return (szCorrected.replace('/', File.separatorChar));
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void ensureDirectoryExists(String xPath)
	{
		// Only the part before the last "/" is treated as a directory, so the last component is
		// taken to be a file name. For example, "a/b/c.txt" creates "a", then "a/b". A path with
		// no "/" or only a leading one does nothing.
		int iIndex = xPath.lastIndexOf("/");
		if (iIndex > 0)
		{
			String xDirectory = xPath.substring(0, iIndex);

			File xDirectoryFile = new File(xDirectory);
			if (!xDirectoryFile.exists())
			{
				// The recursion creates parents before this level, because mkdir creates just one
				// level. mkdir's result is ignored, so a failure is silent.
				ensureDirectoryExists(xDirectory);
				xDirectoryFile.mkdir();
			}
		}
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void registerAssetFileDescriptorAccess(AsuraAssetFileDescriptorAccessor pxAccessor)
	{
		s_xAssetFileDescriptorAccessors.add(pxAccessor);
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------
	
	static class APKAssetFileDescriptorAccessor extends AsuraAssetFileDescriptorAccessor
	{
		/**
		 * Asset manager of the context given to the constructor: either the main APK or the
		 * external assets package.
		 */
		private AssetManager m_xAssets;		
		
		
		public APKAssetFileDescriptorAccessor(Context xContext)
		{
			m_xAssets = xContext.getAssets();
		}

		
		public AssetFileDescriptor getAssetFileDescriptor(String xFilename)
		{
			AssetFileDescriptor	pxDescriptor = null;
	
			try
			{
				// openFd throws when the file is absent or cannot be opened as a descriptor. Every
				// exception becomes null so that getAssetDescriptor moves on to the next accessor.
				pxDescriptor = m_xAssets.openFd(xFilename);
			}
			catch (Exception e)
			{
				// No packed file.
			}
	
			return (pxDescriptor);
		}
	};
	
	
	public static AssetFileDescriptor getAssetDescriptor(String xFilePath)
	{
		// The name is lower-cased before any lookup, so packed asset names must be lower-case to
		// be found.
		String xFixedFilename = fixFilename(xFilePath);
		
		for (AsuraAssetFileDescriptorAccessor pxAccessor : s_xAssetFileDescriptorAccessors)
		{
			AssetFileDescriptor assetFileDescriptor = pxAccessor.getAssetFileDescriptor(xFixedFilename);
			if (assetFileDescriptor != null)
			{
				return assetFileDescriptor;
			}
		}

		// Reached when no accessor has the file, including when getAPKAssets never ran and the
		// list is empty.
		OutputToDebugger.error("Unable to retrieve asset descriptor for " + (xFilePath == null ? "" : xFilePath));
		return (null);
	}

	
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public static int getLanguageCode()
	{
		String xLanguage = Locale.getDefault().getLanguage();
	    // Returns AsuraLib's hash of the language code, such as "en", not the string itself.
	    return (AsuraLib.getHashID(xLanguage));
	}
	

	//--------------------------------------------------------------------------------------------------------------------------------

	
	public static int getCountryCode()
	{
		String xCountry = Locale.getDefault().getCountry();
	    // Same as getLanguageCode, but hashes the country code, which the default Locale may leave
	    // empty.
	    return (AsuraLib.getHashID(xCountry));
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------

	
	private static void runOnUiThread(Runnable xRunnable)
	{
		// Activity.runOnUiThread runs the task at once on the UI thread, and posts it from any
		// other thread. With assertions off and no activity set, the task is dropped silently.
		assert s_xMainActivity != null : "Main Activity has not been set!";
		if (s_xMainActivity != null)
		{
			s_xMainActivity.runOnUiThread(xRunnable);
		}
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static String[] unpackMungedStringArray(String xMungedArray)
	{
		// For example, "a;b;c" gives {"a","b","c"}. String.split drops trailing empty entries, so
		// "a;b;" gives {"a","b"}, and "" gives a single empty string.
		return xMungedArray.split(";");
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static boolean openURL(final String szURL)
	{
		// Unlike the other intent helpers, this starts the activity on the caller's thread and
		// reports the outcome. It returns true only when startActivity did not throw, for instance
		// when some app can handle the URL.
		boolean bSuccess = false;

		// A null or empty URL returns false without trying.
		if ((szURL != null) && (!szURL.isEmpty()))
		{
			Intent xBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
			
			try
			{
				s_xMainActivity.startActivity(xBrowserIntent);
				bSuccess = true;
			}
			catch (Exception xException)
			{
				OutputToDebugger.error("Failed to open URL " + szURL, xException);
			}
		}

		return bSuccess;
	}
	

	//--------------------------------------------------------------------------------------------------------------------------------


	public static void openGooglePlay(final String szAppID)
	{
		// The caller gets no result, because the intent is started later on the UI thread and
		// failures are only logged.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				assert szAppID != null && !szAppID.isEmpty() : "Invalid URL String";
				if ((szAppID != null) && (!szAppID.isEmpty()))
				{
					String xURLString = "market://details?id=";
					xURLString += szAppID;
				
					Uri xURI = Uri.parse(xURLString);
					Intent xGooglePlayIntent = new Intent(Intent.ACTION_VIEW, xURI);
					
					try
					{
						s_xMainActivity.startActivity(xGooglePlayIntent);
					}
					catch (Exception e)
					{
						OutputToDebugger.error("Failed to open Google Play to view " + xURI.getPath(), e);
					}
				}
			}
		});
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static void sendMail(final String xAddress, final String xSubject, final String xBody)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent xMailIntent = new Intent(Intent.ACTION_SENDTO);
				xMailIntent.setType("plain/text");
				
				try
				{
					String xURIString = "mailto:";
					xURIString += xAddress;
					xURIString += "?subject=";
					// URLEncoder turns spaces into "+", which a mailto URI does not read as a
					// space, so "+" is rewritten to "%20". A literal "+" in the text was already
					// encoded as "%2B" and is unaffected. The address itself is not encoded.
					xURIString += URLEncoder.encode(xSubject, "UTF-8").replace("+", "%20");
					xURIString += "&body=";
					xURIString += URLEncoder.encode(xBody, "UTF-8").replace("+", "%20");
					
					Uri xMailURI = Uri.parse(xURIString);
					
					xMailIntent.setData(xMailURI);
					// A chooser with an empty title lets the user pick the mail app.
					s_xMainActivity.startActivity(Intent.createChooser(xMailIntent, ""));
				}
				catch (UnsupportedEncodingException xException)
				{
					OutputToDebugger.error("Failed to encode URL data", xException);
				}
			}
		});
	}

	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static AlertDialog.Builder createAlertDialogBuilder(final Activity xActivity, final String xTitle, final String xMessage, final OnCancelListener xOnCancel)
	{
		AlertDialog.Builder xBuilder = new AlertDialog.Builder(xActivity);
		// The dialog icon comes from AsuraConfig's lookup of the drawable resource named "icon".
		int iIconID = AsuraConfig.getResource("drawable", "icon");
	
		// The dialog can be cancelled by the back key or an outside touch only when a cancel
		// listener is supplied.
		xBuilder.setCancelable(xOnCancel != null);
		xBuilder.setOnCancelListener(xOnCancel);
		xBuilder.setInverseBackgroundForced(true);
		xBuilder.setIcon(iIconID);
	
		// An empty title leaves the dialog without a title bar, which displayPopupDialog relies on
		// when it passes "".
		if (xTitle.length() > 0)
		{
			xBuilder.setTitle(xTitle);
		}
		xBuilder.setMessage(xMessage);
	
		return (xBuilder);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static boolean isAlertDialogVisible()
	{
		// Reports whether the tracking field is set, which only cancelAlertDialog clears.
		return (s_xAlertDialog != null);
	}
	

	//--------------------------------------------------------------------------------------------------------------------------------


	private static void showAlertDialog(AlertDialog.Builder xBuilder)
	{
		if (isAlertDialogVisible())
		{
			// showAlertDialog already runs on the UI thread, so dismissAlertDialog's runOnUiThread
			// runs the cancel at once. The old dialog is cancelled and the field cleared before
			// the new one is created.
			dismissAlertDialog();
		}

		s_xAlertDialog = xBuilder.create();
		s_xAlertDialog.show();
	}

	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static void displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final OnCancelListener xOnCancel, final String xButtonText, final OnClickListener xOnClick)
	{
		// Any thread may call this. The button listener must call dismissAlertDialog to clear the
		// tracking field, as displayPopupDialog's listener does.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder xBuilder = createAlertDialogBuilder(xActivity, xTitle, xMessage, xOnCancel);

				// The neutral button alone carries the caller's click listener.
				xBuilder.setNeutralButton(xButtonText, xOnClick);
				showAlertDialog(xBuilder);
			}
		});
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final OnCancelListener xOnCancel, final String xPositiveButtonText, final OnClickListener xPositiveOnClick, final String xNegativeButtonText, final OnClickListener xNegativeOnClick)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Same as the one-button form, with positive and negative buttons instead of a
				// neutral one.
				AlertDialog.Builder xBuilder = createAlertDialogBuilder(xActivity, xTitle, xMessage, xOnCancel);
	
				xBuilder.setPositiveButton(xPositiveButtonText, xPositiveOnClick);
				xBuilder.setNegativeButton(xNegativeButtonText, xNegativeOnClick);
				showAlertDialog(xBuilder);
			}
		});
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public static void displayPopupDialog(String xDialogMsg)
	{
		// Passing a null cancel listener makes the popup non-cancellable, so "OK" is the only way
		// to close it and clear the field.
		displayAlertDialog(s_xMainActivity, "", xDialogMsg, null,
				"OK", new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int id)
				    {
						dismissAlertDialog();
				    }
				});
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void dismissAlertDialog()
	{
		// Safe to call from any thread, because the cancel and the field update are done on the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				cancelAlertDialog();
			}
		});
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	private static void cancelAlertDialog()
	{
		// The null check makes repeated calls harmless. The field is cleared after cancel, so
		// isAlertDialogVisible reports false from then on.
		if (s_xAlertDialog != null)
		{
			s_xAlertDialog.cancel();
			s_xAlertDialog = null;
		}
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void displayToast(final CharSequence xMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				OutputToDebugger.info(xMessage.toString());
				// The main activity is the toast's context, so a main activity must be set. The
				// message is also logged through info.
				Toast.makeText(s_xMainActivity, xMessage, /*duration*/ Toast.LENGTH_SHORT).show();
			}
		});
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static void displayToast(int iMessage)
	{
		// The string resource is resolved on the caller's thread before posting.
		displayToast(s_xMainActivity.getResources().getText(iMessage));
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static boolean isExternalStorageAvailable()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and so returns
		// false.
		boolean bIsAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return (bIsAvailable);
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static String getExternalStoragePath()
	{
		String xStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return (xStoragePath);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static MemoryInfo getMemoryInfo()
	{
		// Uses the application, not the activity, and fills a fresh MemoryInfo on each call, so
		// every value is a new snapshot.
		final ActivityManager xActivityManager = (ActivityManager)s_xApplication.getSystemService(Activity.ACTIVITY_SERVICE);
		MemoryInfo xMemoryInfo = new MemoryInfo();

	    xActivityManager.getMemoryInfo(xMemoryInfo);
	    return xMemoryInfo;
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	@TargetApi(16)
	public static long getTotalMemory()
	{
		long liTotalMem = 0;

		// Available from API 16...
		if (Build.VERSION.SDK_INT >= 16)
		{
			// MemoryInfo.totalMem first appears in API 16, so older devices get 0.
			MemoryInfo xMemoryInfo = getMemoryInfo();
			liTotalMem = xMemoryInfo.totalMem;
		}
		
		return (liTotalMem);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static long getAvailableMemory()
	{
		MemoryInfo xMemoryInfo = getMemoryInfo();
		long liAvailMem = xMemoryInfo.availMem;

		// Only the first call stores the baseline; later calls leave it unchanged.
		if (s_liInitialFreeMem == -1)
		{
			s_liInitialFreeMem = liAvailMem;
		}
		
		return (liAvailMem);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static long getLowMemThreshold()
	{
		MemoryInfo xMemoryInfo = getMemoryInfo();
		long liLowMemThreshold = xMemoryInfo.threshold;
		
		return (liLowMemThreshold);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static long getUsedMemory()
	{
		long liFreeMem = getAvailableMemory();
		// Example: a baseline of 800 MB available and 650 MB now gives 150 MB used. The first call
		// ever sets the baseline itself and returns 0. The result is negative when more memory is
		// free than at the baseline.
		long liUsedMem = s_liInitialFreeMem - liFreeMem;

		return (liUsedMem);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static int getNetworkConnectionType()
	{
		boolean bIsWifiConnected = false;
		boolean bIsMobileDataConnected = false;

		// Requires a main activity to be set.
		ConnectivityManager connectivityManager = (ConnectivityManager) s_xMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null)
		{
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		    
			for (NetworkInfo ni : netInfo)
			{
				if (ni.isConnected())
		        {
					// Types are matched by name, ignoring case. Connected networks of any other
					// type are ignored and leave the result at 0.
					if (ni.getTypeName().equalsIgnoreCase("WIFI"))
						bIsWifiConnected = true;
					else if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
						bIsMobileDataConnected = true;
		        }
		    }
		}
		    		    
		// 2 = mobile data, 1 = WiFi, 0 = no connection
		int iConnectionType;
		// Mobile data takes priority, so with both Wi-Fi and mobile connected the result is 2.
		if (bIsMobileDataConnected)
		{
			iConnectionType = 2;
		}
		else if (bIsWifiConnected)
		{
			iConnectionType = 1;
		}
		else
		{
			iConnectionType = 0;
		}
		    	
		return (iConnectionType);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static String getPhoneDetails()
	{
		String xPhoneData = "";

		int iAPI = Build.VERSION.SDK_INT;
		
		if (iAPI >= 1)
			xPhoneData += Build.MODEL + " running Android ver. " + Build.VERSION.RELEASE + "\n";

		return (xPhoneData);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static String getModel()
	{
		String xModel = "";

		if (Build.VERSION.SDK_INT >= 1)
		{
			xModel = Build.MODEL;
		}
		
		return (xModel);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static String getSerialNo()
	{
		String xSerialNo = "";

		// Build.SERIAL first appears in API 9, so older devices get an empty string.
		if (Build.VERSION.SDK_INT >= 9)
			xSerialNo = Build.SERIAL;

		return (xSerialNo);
	}


	//--------------------------------------------------------------------------------------------------------------------------------


	public static String getUserName()
	{
		String xUserName = "";
		
		try
		{
			// Only the first account of this type is used.
			Account[] axAccounts = AccountManager.get(getAppContext()).getAccountsByType("com.google");
			
			if (axAccounts.length > 0)
			{
				String xMailAddress = axAccounts[0].name;			
				if (!xMailAddress.isEmpty())
				{
					// Keeps the part before the first '@', so "name@host" gives "name". The result
					// stays empty when no such account exists or when the permission is missing.
					xUserName = xMailAddress.split("@")[0];
				}
			}
		}
		catch (SecurityException xException)
		{
			OutputToDebugger.error("Failed to get User name due to missing GET_ACCOUNTS permission");
		}
		
		return (xUserName);
	}


	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public static String getMACAddress()
	{
		String xMacAddress = "";
		
		try
		{
			WifiManager manager = (WifiManager)getAppContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo xInfo = manager.getConnectionInfo();

			// Only a SecurityException falls back to the empty string. Whatever getMacAddress
			// returns is passed on as it is.
			xMacAddress = xInfo.getMacAddress();
		}
		catch (SecurityException xException)
		{
			OutputToDebugger.error("Failed to get MAC address due to missing ACCESS_WIFI_STATE permission");
		}
		
		return (xMacAddress);
	}
	

	//--------------------------------------------------------------------------------------------------------------------------------
	
	
	public static void displaySystemInfo()
	{
		int iAPI = Build.VERSION.SDK_INT;

		// System info
		if (iAPI >= 1)
			OutputToDebugger.info(getModel() + " running Android ver. " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")");
		// Each line is gated on the API level where its field appeared: CPU_ABI from 4, CPU_ABI2
		// from 8, SERIAL from 9.
		if (iAPI >= 9)
			OutputToDebugger.info("Serial No: " + getSerialNo());

		// CPU info
		if (iAPI >= 4)
			OutputToDebugger.info("Primary CPU Instruction set: " + Build.CPU_ABI);

		if (iAPI >= 8)
			OutputToDebugger.info("Secondary CPU Instruction set: " + Build.CPU_ABI2);

		int iProcessors = Runtime.getRuntime().availableProcessors();
		OutputToDebugger.info("Available Processors: " + iProcessors);

		
		// Display resolution info
		DisplayMetrics xMetrics = new DisplayMetrics();
		DecimalFormat xFormat1dp = new DecimalFormat("#.#");
		DecimalFormat xFormat2dp = new DecimalFormat("#.##");

		// Needs the main activity for its window manager.
		s_xMainActivity.getWindowManager().getDefaultDisplay().getMetrics(xMetrics);

		// Get screen resolution.
		OutputToDebugger.info("Screen Resolution: " + xMetrics.widthPixels + " x " + xMetrics.heightPixels);

		// Get the physical screen size.
		float fPhysicalWidth = xMetrics.widthPixels / xMetrics.xdpi;
		float fPhysicalHeight = xMetrics.heightPixels / xMetrics.ydpi;
		// Pixels divided by dots per inch gives inches per side, and Pythagoras gives the
		// diagonal. For example, 1080 px at 440 dpi is about 2.45 inches wide.
		double dfPhysicalSize = FloatMath.sqrt((fPhysicalWidth*fPhysicalWidth) + (fPhysicalHeight*fPhysicalHeight));
		OutputToDebugger.info("Screen Size: " + xFormat1dp.format(dfPhysicalSize) + "\" (" + xFormat1dp.format(fPhysicalWidth) + "\" x " + xFormat1dp.format(fPhysicalHeight) + "\")");

		// Get density.
		String xDensityDPI;
		// Only these five densities have names; any other value prints DENSITY_UNKNOWN.
		switch (xMetrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW    : xDensityDPI = "DENSITY_LOW";		break;
			case DisplayMetrics.DENSITY_MEDIUM : xDensityDPI = "DENSITY_MEDIUM";	break;
			case DisplayMetrics.DENSITY_HIGH   : xDensityDPI = "DENSITY_HIGH";		break;
			case DisplayMetrics.DENSITY_XHIGH  : xDensityDPI = "DENSITY_XHIGH";		break;
			case DisplayMetrics.DENSITY_TV     : xDensityDPI = "DENSITY_TV";		break;
			default                            : xDensityDPI = "DENSITY_UNKNOWN";	break;
		}
		OutputToDebugger.info(xDensityDPI + " => " + xMetrics.toString());

		// Get the aspect ratio.
		float fAspectRatio = fPhysicalWidth/fPhysicalHeight;
		String szAspectRatio = "Aspect Ratio: " + xFormat2dp.format(fAspectRatio) + ":1";
		// The ratio is truncated to hundredths before matching. For example, 1920 x 1080 at equal
		// dpi gives 1.777..., which becomes 177 and is labelled 16:9. Neighbouring cases absorb
		// truncation and small dpi differences. A portrait screen gives a ratio below 1, matches
		// no case and gets no label.
		switch ((int)(fAspectRatio * 100))
		{
			case 133 :
			case 132 : szAspectRatio += " (4:3)"; break;

			case 167 :				
			case 166 :				
			case 165 : szAspectRatio += " (15:9)"; break;

			case 178 :				
			case 177 :				
			case 176 : szAspectRatio += " (16:9)"; break;

			case 220 : szAspectRatio += " (11:5)"; break;
			case 210 : szAspectRatio += " (21:10)"; break;
			case 185 : szAspectRatio += " (37:20)"; break;
			case 175 : szAspectRatio += " (7:4)"; break;
			case 150 : szAspectRatio += " (15:10)"; break;
			case 237 : szAspectRatio += " (64:27)"; break;
			case 235 : szAspectRatio += " (47:20)"; break;
			case 276 : szAspectRatio += " (11:4)"; break;
			case 259 : szAspectRatio += " (13:5)"; break;

			case 267 :				
			case 266 : szAspectRatio += " (24:9)"; break;

			case 160 : szAspectRatio += " (16:10)"; break;
		}
		OutputToDebugger.info(szAspectRatio);

		// Display memory info
		OutputToDebugger.info("Total memory = " + (getTotalMemory()/1048576) + "Mb");
		// Dividing by 1048576 (1024 x 1024) converts bytes to whole megabytes, truncated. This
		// getAvailableMemory call also sets the used-memory baseline if no earlier call has.
		OutputToDebugger.info("Available memory = " + (getAvailableMemory()/1048576) + "Mb (low-memory threshold = " + (getLowMemThreshold()/1048576) + "Mb)");
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------

	
	public static void requestAssertResponse(final String xDescription, final String xCondition, final String xFile, final int iLine, final boolean bAllowDisableAll)
	{
		// Removes every "../", so "../../src/x.cpp" is shown as "src/x.cpp".
		String xStrippedFile = xFile.replace("../", "");
		final String xMessage = "Condition: " + xCondition + "\nFile: " + xStrippedFile + "\nLine: " + iLine;

		OutputToDebugger.error("-------------------------------------------------------------------------------");
		OutputToDebugger.error("Assert Fired...");
		OutputToDebugger.error("-------------------------------------------------------------------------------");
		OutputToDebugger.error(xDescription);
		OutputToDebugger.error(xMessage);
		OutputToDebugger.error("-------------------------------------------------------------------------------");

		// Reset before posting, so a caller polling getAssertResponse sees Invalid until the user
		// answers. This method returns at once, without waiting for the dialog.
		s_iCurrentAssertResponse = s_iAssertResponse_Invalid;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				OnCancelListener xOnCancel = new OnCancelListener()
				{
					public void onCancel(DialogInterface xDialog)
					{
						// The button handlers call cancelAlertDialog, and cancelling a dialog also
						// fires this listener. This check keeps a button's choice from being
						// overwritten, so only a plain cancel (back key or outside touch) becomes
						// IgnoreOnce; a dialog that replaced this one is neither answered for nor
						// closed.
						if (s_xAlertDialog != xDialog)
						{
							return;
						}
						if (s_iCurrentAssertResponse == s_iAssertResponse_Invalid)
						{
							OutputToDebugger.info("[assertion once]");
							s_iCurrentAssertResponse = s_iAssertResponse_IgnoreOnce;
						}
						cancelAlertDialog();
					}
				};

				// The description becomes the dialog title, so an empty description shows no
				// title.
				AlertDialog.Builder xBuilder = createAlertDialogBuilder(s_xMainActivity, xDescription, xMessage, xOnCancel);

				xBuilder.setCancelable(true);

				// Each button handler stores its code, then clears the tracked dialog itself, so
				// the cancel listener above leaves that code alone.
				xBuilder.setNegativeButton("Ignore All", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						OutputToDebugger.info("[assertion ignore all]");
						s_iCurrentAssertResponse = s_iAssertResponse_IgnoreAll;
						cancelAlertDialog();
					}
				});


				xBuilder.setNeutralButton("Break", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{	
						OutputToDebugger.info("[assertion break]");
						s_iCurrentAssertResponse = s_iAssertResponse_Retry;
						cancelAlertDialog();
					}
				});

				// "Disable All" is offered only when the caller allows it. Without it the dialog
				// has two buttons.
				if (bAllowDisableAll)
				{
					xBuilder.setPositiveButton("Disable All", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							OutputToDebugger.info("[assertion disable all]");
							s_iCurrentAssertResponse = s_iAssertResponse_DisableAsserts;
							cancelAlertDialog();
						}
					});
				}

				showAlertDialog(xBuilder);			
			}
		});
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------


	public static int getAssertResponse()
	{
		// Reading does not reset the value. It stays 999 while the dialog is pending and keeps the
		// last answer until the next requestAssertResponse.
		return (s_iCurrentAssertResponse);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------

	public static class OutputToDebugger
	{
		public static final String szTAG	= "Asura";

		public static void info(String szMessage)
		{
			// info and warn log only when AsuraLib enables debug output. Both error overloads
			// always log.
			if (AsuraLib.isDebugOutputEnabled())
			{
				Log.i(szTAG, szMessage);
			}
		}

		public static void warn(String szMessage)
		{
			if (AsuraLib.isDebugOutputEnabled())
			{
				Log.w(szTAG, szMessage);
			}
		}

		public static void error(String szMessage)
		{
			// A null message is logged as "[NULL]" instead of being passed to Log.
			Log.e(szTAG, szMessage == null ? "[NULL]" : szMessage);
		}

		public static void error(String szMessage, Throwable th)
		{
			// Passes the message unchanged and adds the throwable's stack trace to the log.
			Log.e(szTAG, szMessage, th);
		}
	}

}
