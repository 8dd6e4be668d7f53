package com.fusepowered.fuseactivities;

import android.app.Activity;

import com.fusepowered.fuseapi.FuseAPI;

/** Plain stand-in for the Fuse SDK's ad browser activity (ad service, not served here): its end closes the ad. */
public class FuseApiAdBrowser extends Activity
{
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		FuseAPI.adBrowserClosed();
	}
}
