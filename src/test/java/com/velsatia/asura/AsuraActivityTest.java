/*
 * Robolectric tests that drive AsuraActivity through its lifecycle and input, then check the calls
 * the engine journals, read through Engine.journal and Engine.called. They also check what the
 * activity wrapper keeps for later: activity results by request code and the saved-state bundle.
 * Each test launches its own activity through the launch intent.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.velsatia.asura.engine.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AsuraActivityTest
{
	@After
	public void clearJournal()
	{
		// The journal is shared state, so it is emptied after each test to keep calls from leaking
		// into the next.
		Engine.clear();
	}

	private static ActivityController<AsuraActivity> launch()
	{
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks that the app's launcher entry resolves to AsuraActivity, so every test goes
		// through the real start path.
		assertEquals(AsuraActivity.class.getName(), xLaunch.getComponent().getClassName());
		return Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume().visible().windowFocusChanged(true);
	}

	private static MotionEvent touch(int iAction, float... afXY)
	{
		// Coordinates come as x,y pairs, pointer i taking id i; touch(DOWN, 10, 10, 20, 20) makes
		// two pointers with ids 0 and 1.
		int iPointers = afXY.length / 2;
		MotionEvent.PointerProperties[] axProperties = new MotionEvent.PointerProperties[iPointers];
		MotionEvent.PointerCoords[] axCoords = new MotionEvent.PointerCoords[iPointers];
		for (int i = 0; i < iPointers; i++)
		{
			axProperties[i] = new MotionEvent.PointerProperties();
			axProperties[i].id = i;
			axCoords[i] = new MotionEvent.PointerCoords();
			axCoords[i].x = afXY[2 * i];
			axCoords[i].y = afXY[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, iAction, iPointers, axProperties, axCoords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void applicationStartRegistersAndCallsTheEngine()
	{
		assertSame(RuntimeEnvironment.getApplication(), Asura.getApplication());
		// The application's start must have reached the engine first of all, before any activity
		// exists.
		assertEquals("AsuraLib.onApplicationCreate()", Engine.journal().get(0));
	}

	@Test
	public void lifecycleReachesTheEngineInOrder()
	{
		ActivityController<AsuraActivity> xController = launch();
		Activity xActivity = xController.get();
		assertSame(xActivity, Asura.getMainActivity());
		assertTrue((xActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(AsuraInput.m_xEditBox.getParent(), xActivity.findViewById(android.R.id.content));
		xController.pause().stop().restart().stop().destroy();

		List<String> axCalls = Engine.journal();
		String xFilesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertTrue(axCalls.contains("AsuraLib.setPaths(" + RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir + ", null, " + xFilesDir + ")"));
		List<String> axLifecycle = Arrays.asList("AsuraLib.onCreate()", "AsuraLib.onStart()", "AsuraLib.onResume()", "AsuraLib.onFocusGained()",
			"AsuraLib.onPause()", "AsuraLib.onStop()", "AsuraLib.onRestart()", "AsuraLib.onStart()", "AsuraLib.onStop()", "AsuraLib.onDestroy()");
		// retainAll keeps only the lifecycle entries, in journal order and with repeats, so the
		// comparison checks both the order and the second onStart and onStop from the restart.
		axCalls.retainAll(axLifecycle);
		assertEquals(axLifecycle, axCalls);
	}

	@Test
	public void inputIsRelayedNormalisedToTheDisplay()
	{
		Activity xActivity = launch().get();
		float fWidth = xActivity.getResources().getDisplayMetrics().widthPixels;
		float fHeight = xActivity.getResources().getDisplayMetrics().heightPixels;

		xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fWidth / 2, fHeight / 4));
		// A touch at half the width and a quarter of the height arrives as 0.5 and 0.25, with
		// pointer id 0.
		assertTrue(Engine.called("AsuraLib.setTouchInfo([0], [0.5], [0.25])"));

		xActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(Engine.called("AsuraLib.setKey(" + KeyEvent.KEYCODE_BUTTON_A + ", true)"));

		MotionEvent xStick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
			new MotionEvent.PointerCoords[] { new MotionEvent.PointerCoords() }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
		xActivity.onGenericMotionEvent(xStick);
		// Each of axes 0 to 5 must be reported; only the axis index is checked, not its value.
		for (int iAxis = 0; iAxis < 6; iAxis++)
		{
			assertTrue(Engine.called("AsuraLib.setAxis(" + iAxis + ", "));
		}

		xActivity.onBackPressed();
		assertTrue(Engine.called("AsuraLib.onBackPressed()"));
		// Back is passed to the engine and also finishes the activity.
		assertTrue(xActivity.isFinishing());
	}

	@Test
	public void cancelLeavesNoTouchDown()
	{
		Activity xActivity = launch().get();
		// POINTER_DOWN with index 1 shifted in means a second finger going down; after the cancel,
		// the last report must list no pointers.
		xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 20));
		xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10, 20, 20));

		List<String> axCalls = Engine.journal();
		assertEquals("AsuraLib.setTouchInfo([], [], [])", axCalls.get(axCalls.size() - 1));
	}

	@Test
	public void activityResultIsKeptOnceByRequestCode()
	{
		AsuraActivity xActivity = launch().get();
		Intent xData = new Intent("result");
		xActivity.onActivityResult(42, Activity.RESULT_OK, xData);

		assertTrue(Engine.called("AsuraLib.processActivityResult(42, " + Activity.RESULT_OK + ")"));
		// The result is handed out once: the second lookup for 42 is null.
		assertSame(xData, AsuraActivityWrapper.retrieveIntentForAPI(42));
		assertNull(AsuraActivityWrapper.retrieveIntentForAPI(42));
	}

	@Test
	public void savedStateIsHandedToTheEngine()
	{
		Bundle xOut = new Bundle();
		// Paused first, as Android does before saving state; the wrapper must hold this very
		// bundle.
		launch().pause().saveInstanceState(xOut);

		assertTrue(Engine.called("AsuraLib.onSaveInstanceState()"));
		assertSame(xOut, AsuraActivityWrapper.getOutInstanceState());
	}
}
