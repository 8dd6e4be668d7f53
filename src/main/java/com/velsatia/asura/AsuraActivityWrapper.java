/*
 * Activity-side logic that AsuraActivity delegates to: it sets up the fullscreen window, the
 * content view and an edit box, then relays lifecycle, focus, key, joystick and touch events to
 * AsuraLib and the other Asura helpers. State that must outlive one activity instance lives in
 * static fields: the incoming and outgoing instance-state bundles, and a map of activity-result
 * intents keyed by request code that the engine reads back through the static getters. Touch
 * positions are normalised against the display size measured in onCreate and on each focus gain,
 * so onCreate has to run before touches are handled.
 */
package com.velsatia.asura;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;

public class AsuraActivityWrapper
{
	/**
	 * Created once per process and shared by every wrapper; a result for a request code overwrites
	 * any earlier unread one with the same code, and retrieveIntentForAPI removes an entry as it
	 * reads it.
	 */
	private static HashMap<Integer, Intent> s_xActivityResultMap = null;
	
	/**
	 * Bundle passed to onCreate, and the bundle most recently passed to onSaveInstanceState; both
	 * are static so the engine can reach them without a wrapper reference.
	 */
	private static Bundle s_xSavedInstanceState = null;
	private static Bundle s_xOutInstanceState = null;

	/**
	 * Display size in pixels, used as the divisors for touch coordinates; 0 until storeDisplaySize
	 * first runs.
	 */
	private float m_fDisplayWidth = 0.0f;
	private float m_fDisplayHeight = 0.0f;
	
	/**
	 * Set in onCreate; the pause, resume and focus methods use it directly, so they rely on
	 * onCreate having run.
	 */
	private AsuraView m_View = null;
	
	// Creation and initialisation
	public AsuraActivityWrapper(final Activity xActivity)
	{
		Asura.setMainActivity(xActivity);
		
		// Created only if absent, so intents stored before the activity is recreated are still
		// there for the new wrapper.
		if (s_xActivityResultMap == null)
		{
			s_xActivityResultMap = new HashMap<Integer, Intent>();
		}
	}
	
    public void onCreate(final Activity xActivity, Bundle xBundle_SavedInstanceState)
	{
    	assert (xActivity != null) : "Activity has not been set!";
    	if (xActivity != null)
		{
	    	if (android.os.Build.VERSION.SDK_INT <= 8) // Force landscape orientation on old devices
	    	{
	    		xActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	}
	    	
	    	// The same flags serve as value and mask, so exactly these three bits are turned on
	    	// and all other window flags are left as they were.
	    	xActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	
	    	Application xApp = xActivity.getApplication();
			Asura.getAPKAssets();
			m_View = new AsuraView(xApp);
			xActivity.setContentView(m_View);

			AsuraInput.m_xEditBox = new AsuraEditText(Asura.getAppContext());
			// The edit box is laid over the whole view but made unfocusable, so it takes no focus
			// or key input when the activity starts.
			xActivity.addContentView(AsuraInput.m_xEditBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			AsuraInput.m_xEditBox.setFocusableInTouchMode(false);
			AsuraInput.m_xEditBox.setFocusable(false);
			
			// Stored before onNewIntent and the AsuraLib setup below, so code they reach can read
			// it through getSavedInstanceState; it is null on a fresh start.
			s_xSavedInstanceState = xBundle_SavedInstanceState;

	        // The launching intent goes through the same handlers that later intents reach via
	        // onNewIntent.
	        onNewIntent(xActivity.getIntent());
	        
	        xActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);  //Use music sound channel when activity start
	        
	        // Must run before any touch is handled, since dispatchTouchEvent divides by these
	        // values.
	        storeDisplaySize();
	        
			AsuraInput.onCreate();
			AsuraLib.onCreate();
			AsuraConnectivityReceiver.register();
		}
	}

	@SuppressWarnings("deprecation")
	private void storeDisplaySize()
	{
		Display xDisplay = Asura.getMainActivity().getWindowManager().getDefaultDisplay();

        if (android.os.Build.VERSION.SDK_INT < 13) // Display.getSize() was added for API 13+
        {
        	getDisplaySize_SDK8(xDisplay);
        }
        else
        {
        	getDisplaySize_SDK13(xDisplay);
        }
	}

	@SuppressWarnings("deprecation")
	private void getDisplaySize_SDK8(Display xDisplay)
	{
        m_fDisplayWidth = xDisplay.getWidth();
        m_fDisplayHeight = xDisplay.getHeight();
	}

	@TargetApi(13)
	private void getDisplaySize_SDK13(Display xDisplay)
	{
		Point xDisplaySize = new Point();
        // getSize fills the passed Point in place, so x and y hold the width and height
        // afterwards.
        xDisplay.getSize(xDisplaySize); 
        m_fDisplayWidth = xDisplaySize.x;
        m_fDisplayHeight = xDisplaySize.y;
	}
	
	// Main application pause/resume loops
    public void onPause()
    {
    	// Receivers and keyboard are shut down before the engine, input and view pause; onResume
    	// restarts them in the reverse order.
    	AsuraBatteryLevelReceiver.unregister();
		AsuraInput.hideKeyboard();
		AsuraLib.onPause();
		AsuraInput.onPause();
		m_View.onPause();
    }

    public void onResume(final Activity xNewActivity)
    {
		// Re-registers this activity so Asura points at the activity that is now in front.
		Asura.setMainActivity(xNewActivity);

		AsuraBatteryLevelReceiver.register();
		m_View.onResume();
		AsuraInput.onResume();
		AsuraLib.onResume();
    }

    public void onStart()
    {
    	AsuraLib.onStart();
    }
    
    public void onStop()
    {
		AsuraInput.hideKeyboard();
		
		if (android.os.Build.VERSION.SDK_INT >= 14) // HttpResponseCache was added in API 14
		{
			flushWebResponseCache();
		}
		
		AsuraLib.onStop();
    }

    public void onRestart()
    {
    	AsuraLib.onRestart();
    }
    
    public void onDestroy()
    {
		// Matches the register call in onCreate, so the connectivity receiver exists only between
		// creation and destruction.
		AsuraConnectivityReceiver.unregister();
		AsuraInput.hideKeyboard();

		AsuraLib.onDestroy();
    }
    
    /**
     * Only stores the bundle for the engine to fill during AsuraLib.onSaveInstanceState.
     */
    public void onSaveInstanceState(Bundle xOutInstanceState)
    {
    	s_xOutInstanceState = xOutInstanceState;
    	AsuraLib.onSaveInstanceState();
    }
    
    @TargetApi(14)
	private void flushWebResponseCache()
	{
		// getInstalled returns null when no response cache has been installed, hence the check;
		// flush writes buffered cache data to storage.
		HttpResponseCache xCache = HttpResponseCache.getInstalled();
		if (xCache != null) 
		{
		    xCache.flush();
		}
	}
	
    // Focus events
	public void onWindowFocusChanged(final boolean bHasFocus)
	{
		// The view hears of the change first, then the display size is re-measured on each focus
		// gain so a rotation or resize shows in later touch normalisation.
		m_View.onFocusChanged(bHasFocus);
        if (bHasFocus)
        {
        	storeDisplaySize();
            AsuraLib.onFocusGained();
        }
        else
        {
        	AsuraLib.onFocusLost();
        }
	}
    
    // New intent
    public void onNewIntent(final Intent xIntent)
    {
        // The alarm system gets first refusal; only intents it does not handle reach the general
        // intent handler.
        if (!AsuraAlarmSystem.handleIntent(xIntent))
    	{
    		AsuraIntentHandler.handleIntent(xIntent);
    	}
    }
    
    // Key events
    public boolean onKeyDown(final int iKeyCode, final KeyEvent xEvent)
    {
    	// The boolean from AsuraLib.setKey decides whether AsuraActivity falls back to the default
    	// key handling.
    	return AsuraLib.setKey(iKeyCode, true);
    }
    
    public boolean onKeyUp(final int iKeyCode, final KeyEvent xEvent)
    {
    	return AsuraLib.setKey(iKeyCode, false);
    }

    public boolean onBackPressed()
    {
    	return AsuraLib.onBackPressed();
    }
    
    // Joystick events for non touch devices
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean onGenericMotionEvent(final MotionEvent event)
    {
    	//The left stick is read from AXIS_X and AXIS_Y, the right stick from AXIS_Z and AXIS_RZ,
    	//and the triggers from AXIS_LTRIGGER and AXIS_RTRIGGER. The event is never consumed.
    	if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
    	{
    		// Left thumb stick
    	    float fLeftStickX = event.getAxisValue(MotionEvent.AXIS_X);
    	    float fLeftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
    	    // Raw values are passed unscaled: Android reports stick axes from -1 to 1 and trigger
    	    // axes from 0 to 1.
    	    AsuraLib.setAxis(0, fLeftStickX);
    	    AsuraLib.setAxis(1, fLeftStickY);
    	    
    	    // Right thumb stick
    	    float fRightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
    	    float fRightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
    	    AsuraLib.setAxis(2, fRightStickX);
    	    AsuraLib.setAxis(3, fRightStickY);
    	    
    	    // Triggers
    	    float fLeftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
    	    float fRightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
    	    AsuraLib.setAxis(4, fLeftTrigger);
    	    AsuraLib.setAxis(5, fRightTrigger);
    	}
    	return false;
    }
    
    // Touch events
    public boolean dispatchTouchEvent(final MotionEvent xEvent) // pointers that are being lifted are left out of the touch info
    {
	    int iNumPointers = xEvent.getPointerCount();
	    int iAction = xEvent.getActionMasked();
	    
	    boolean bLifted = false;
	    if (iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_POINTER_UP)
	    {
	    	bLifted = true;
	    }
	    // A cancel ends every pointer at once, so no touch is left down.
	    boolean bCancelled = (iAction == MotionEvent.ACTION_CANCEL);
	    
	    // On up the action pointer is still counted in getPointerCount, so one is
	    // subtracted: two fingers down with one lifting gives one touch.
	    int iTouches = bCancelled ? 0 : iNumPointers - (bLifted ? 1 : 0);
	    
	    int[] aiTouchID = new int[iTouches];
	    float[] afTouchX = new float[iTouches];
	    float[] afTouchY = new float[iTouches];
	    
	    int iTouch = 0;
	    for (int iPointer = 0; iPointer < iNumPointers; iPointer++)
	    {
	    	// On a lift, the pointer at getActionIndex is skipped and the rest keep their order;
	    	// pointers 0, 1 and 2 with 1 lifting give two touches, from 0 and 2.
	    	if (!bCancelled && (!bLifted || iPointer != xEvent.getActionIndex()))
	    	{
	    		// Dividing by the display size gives values around 0 to 1; x = 540 on a
	    		// 1080-pixel-wide display becomes 0.5.
	    		afTouchX[iTouch] = xEvent.getX(iPointer) / m_fDisplayWidth;
	    		afTouchY[iTouch] = xEvent.getY(iPointer) / m_fDisplayHeight;
				// Pointer IDs, unlike indices, stay the same for a finger across events, so the
				// engine can follow each touch.
				aiTouchID[iTouch] = xEvent.getPointerId(iPointer);
				iTouch++;
	    	}
	    }
	    
	    if (iTouch != iTouches)
	    {
	    	Asura.OutputToDebugger.error("Unexpected number of touches");
	    }
	    
	    // After the last finger lifts or a cancel, the arrays are empty, telling the engine
	    // nothing is touching.
	    AsuraLib.setTouchInfo(aiTouchID, afTouchX, afTouchY);

	    return true;
    }
    
    // Activity result events
    public void onActivityResult(final int iAPI_ID, final int iResult, final Intent xData)
    {
    	// put replaces any unread intent already stored for the same request code.
    	s_xActivityResultMap.put(iAPI_ID, xData);
    	AsuraLib.processActivityResult(iAPI_ID, iResult);
    }
    
	// Intent retrieval
	public static Intent retrieveIntentForAPI(final int iAPI_ID)
	{
		// Removing right after get means a second call for the same ID returns null.
		Intent xAPIIntent = s_xActivityResultMap.get(iAPI_ID);
		s_xActivityResultMap.remove(iAPI_ID);
		return xAPIIntent;
	}
	
	// Saved instance state retrieval
	public static Bundle getSavedInstanceState()
	{
		return s_xSavedInstanceState;
	}
	
	public static Bundle getOutInstanceState()
	{
		return s_xOutInstanceState;
	}
}
