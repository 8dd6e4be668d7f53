package com.fusepowered.fuseactivities;

import android.app.Activity;

/** Plain stand-in for the Fuse SDK's more-games browser activity (ad service, not served here). */
public class FuseApiMoregamesBrowser extends Activity
{
}
