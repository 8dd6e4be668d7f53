/*
 * Declares the Java entry points into the native engine and loads the library that implements
 * them. Every native method here resolves only after loadSystemLibrary has succeeded; calling one
 * earlier fails at the call with a link error. loadSystemLibrary may be called repeatedly, because
 * a flag skips the load once it has worked.
 */
package com.velsatia.asura;

public class AsuraLib
{
	// The Class for the main activity to use.  Change this if you wish to use
	// a class that derives from AsuraActivity
	public static Class<?> s_xMainActivityClass = AsuraActivity.class;

    // This is the interface to the C++ code
  	public static native void onApplicationCreate();
   	public static native void onCreate();
   	public static native void onDestroy();
   	public static native boolean onBackPressed();
   	
    public static native void init(int iScreenWidth, int iScreenHeight);
   	
	public static native void onStart();
   	public static native void onStop();

   	public static native void onPause();
   	public static native void onResume();

   	public static native void onSurfaceCreated();
   	public static native void onSurfaceDestroyed();

   	public static native void onFocusGained();
  	public static native void onFocusLost();
  	
  	public static native void onRestart();
  	public static native void onSaveInstanceState();
  	public static native void onLowBattery();

	public static native boolean step();
	public static native void setTouchInfo(int[] iPointerID, float[] fXs, float[] fYs);
	/**
	 * Receives the down direction that AsuraInput derives from the gravity sensor, with each
	 * component in units of standard gravity.
	 */
	public static native void setDeviceDownDirection(float fX, float fY, float fZ);
	public static native boolean setKey(int iKey, boolean bKeyPressed);
	public static native boolean setAxis(int iControllerID, float fAxis);
	public static native void processActivityResult(int iRequestCode, int iResultCode);
	public static native int  getHashID(String xText);
    public static native void setTextBuffer(String xBuffer, int iImeOptions);
	public static native void endTextInput();
    public static native boolean isSubmissionBuild();
    public static native boolean isDebugOutputEnabled();
    public static native void setPaths(String xInternalDirectory, String xExternalDirectory, String xCachePath);
    public static native void setPathsForExpansionAPK(String xPluginName, String xExpansionPath);
    /**
     * AsuraSplashScreen calls this with a text page and a screen's text ID to get the message
     * shown under a splash image.
     */
    public static native String getLocalisedString(int iHashID, int iStringId);
    public static native String getProjectName();
    
	/**
	 * Set only after a successful load, so a failed attempt leaves it false and the next call
	 * tries again.
	 */
	private static boolean s_bIsSystemLibraryLoaded = false;
	
	public static void loadSystemLibrary()
	{
		if (s_bIsSystemLibraryLoaded == false)
		{
			String xLibraryName = "Asura_Android";

			Asura.getAvailableMemory();

			try
			{			
				System.loadLibrary(xLibraryName);

				// Gets this message printed in the console
			    System.err.println("Native code library '" + xLibraryName + "' loaded successfully.\n");

			    // Comes after the load and the log line, so the flag is never set for a load that
			    // threw.
			    s_bIsSystemLibraryLoaded = true;
			}
			catch (Exception xException)
			{
			    System.err.println("Native code library '" + xLibraryName + "' failed to load.\n" + xException);
			}
		}
	}
}
