/*
 * Starts and stops full-screen video playback through AsuraFMV_Activity, passing the file path,
 * looping flag and skip delay as intent extras. s_bPlaying is set to true before the launch is
 * even queued, and it is cleared here only if startActivity throws.
 */
package com.velsatia.asura;

import android.content.Intent;

class AsuraFMV
{
	// The open video activity, and whether a video runs from play until that activity finishes.
	static AsuraFMV_Activity s_xActivity = null;
	static volatile boolean s_bPlaying = false;

	static void play(final String sz_FMVFile, final boolean b_looping, final float f_time_before_skip)
	{
		s_bPlaying = true;
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent xIntent = new Intent(Asura.getMainActivity(), AsuraFMV_Activity.class);
				xIntent.putExtra(AsuraFMV_Activity.szVIDEO_FILE_PATH, sz_FMVFile);
				xIntent.putExtra(AsuraFMV_Activity.szVIDEO_LOOPING, b_looping);
				xIntent.putExtra(AsuraFMV_Activity.szVIDEO_DISABLE_SKIP_TIME, f_time_before_skip);

				try
				{
					Asura.getMainActivity().startActivity(xIntent);
				}
				catch (Exception e)
				{
					s_bPlaying = false;
					Asura.OutputToDebugger.error("Unable to start FMV activity." + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Finishes only the activity stored in s_xActivity. If none is stored, the posted task does
	 * nothing.
	 */
	static void stop()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (s_xActivity != null)
				{
					s_xActivity.finish();
				}
			}
		});
	}

	static boolean isPlaying()
	{
		return s_bPlaying;
	}

}
