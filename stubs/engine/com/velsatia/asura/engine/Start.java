package com.velsatia.asura.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.velsatia.asura.facebook.AsuraFacebookAPI;
import com.velsatia.asura.facebookserver.FacebookServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric plays Android's part and starts the app from its manifest as a device
 * would (the application, then the launcher activity), with the engine stand-in in place of the
 * native library. It runs the activity through create, start, resume, focus, a touch, a key,
 * back, pause, stop and destroy; the engine stand-in prints each call it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] axArgs)
	{
		Result xResult = new JUnitCore().run(Request.method(Start.class, "run"));
		for (Failure xFailure : xResult.getFailures())
		{
			System.err.println(xFailure.getTrace());
		}
		System.exit(xResult.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		// Facebook's servers: the stand-in on 127.0.0.1, with the SDK pointed at it
		FacebookServer xFacebook = FacebookServer.start();
		String xPackage = RuntimeEnvironment.getApplication().getPackageName();
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(xPackage);
		Class<? extends Activity> xLauncher = Class.forName(xLaunch.getComponent().getClassName()).asSubclass(Activity.class);

		ActivityController<? extends Activity> xController = Robolectric.buildActivity(xLauncher, xLaunch);
		xController.create().start().resume().visible().windowFocusChanged(true);
		Activity xActivity = xController.get();
		AsuraFacebookAPI.init();
		AsuraFacebookAPI.onCreate();
		AsuraFacebookAPI.onResume();

		long lNow = SystemClock.uptimeMillis();
		xActivity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 200, 0));
		xActivity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		xActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		xActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		xActivity.onBackPressed();
		System.out.println("[start] back pressed, activity finishing: " + xActivity.isFinishing());

		AsuraFacebookAPI.onPause();
		AsuraFacebookAPI.onDestroy();
		xController.pause().stop().destroy();
		xFacebook.stop();
		System.out.println("[start] " + Engine.journal().size() + " engine calls");
	}
}
