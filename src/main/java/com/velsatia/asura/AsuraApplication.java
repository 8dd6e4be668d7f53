/*
 * Application subclass whose onCreate runs once per process, before any activity starts. It hands
 * itself to Asura, loads the native library, logs a banner and then calls
 * AsuraLib.onApplicationCreate, in that order.
 */
package com.velsatia.asura;

import android.app.Application;

public class AsuraApplication extends Application
{
	final static String TAG = AsuraApplication.class.getSimpleName();

	@Override
	public void onCreate()
	{
		super.onCreate();

		//----
		Asura.setApplication(this);

		//----
		// Load the native library
		AsuraLib.loadSystemLibrary();

		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraApplication.onCreate");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		//----
		AsuraLib.onApplicationCreate();
	}

}
