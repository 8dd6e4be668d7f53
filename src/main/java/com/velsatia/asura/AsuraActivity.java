/*
 * Android activity that logs each lifecycle callback and forwards it, along with key, touch,
 * joystick and activity-result events, to an AsuraActivityWrapper created at the start of
 * onCreate. Lifecycle overrides call the superclass before delegating, and most guard the wrapper
 * with an assertion plus a null check, so a callback arriving without a wrapper just gets default
 * behaviour. Key and back events go to the wrapper first and reach the Activity implementation
 * only when the wrapper does not claim them, while touches go to the wrapper alone.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AsuraActivity extends Activity
{
	/**
	 * Created in onCreate; every other callback reaches the engine only through this object.
	 */
	private AsuraActivityWrapper m_xActivityWrapper;
	
	// Creation and initialisation
	@Override
    protected void onCreate(Bundle xBundle_SavedInstanceState)
	{
		// Built before any logging or the super call; its constructor hands this activity to
		// Asura.setMainActivity and creates the shared activity-result map.
		m_xActivityWrapper = new AsuraActivityWrapper(this);

    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("Package: " + Asura.getAppContext().getPackageName());
    	Asura.displaySystemInfo();
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

    	String xAction = getIntent().getAction();
    	Asura.OutputToDebugger.info("AsuraActivity.onCreate (intent: " + (xAction == null ? "null" : xAction) + ")");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

        // The superclass must run first, because the wrapper's onCreate calls setContentView,
        // addContentView and window methods on this activity.
        super.onCreate(xBundle_SavedInstanceState);
        m_xActivityWrapper.onCreate(this, xBundle_SavedInstanceState);
    }
	
    // Main application loop
    @Override
    protected void onPause()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onPause");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onPause();
    	// Assertions are normally disabled on Android at runtime, so the null check below is what
    	// actually stops a crash when no wrapper exists.
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onPause();
        }
    }

    @Override
    protected void onResume()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onResume (intent: " + getIntent().getAction() + ")");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onResume();
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	// Passes this activity so the wrapper can register it again as Asura's main activity
        	// on every resume.
        	m_xActivityWrapper.onResume(this);
        }
    }

    @Override
    protected void onStart()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onStart (intent: " + getIntent().getAction() + ")");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onStart();
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onStart();
        }
    }

    @Override
    protected void onStop()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onStop");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onStop();
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onStop();
        }
    }

    @Override
    protected void onRestart()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onRestart (intent: " + getIntent().getAction() + ")");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onRestart();
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onRestart();
        }
    }

    @Override
    protected void onDestroy()
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onDestroy called");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onDestroy();
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onDestroy();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle xOutInstanceState)
    {
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onSaveInstanceState");
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
        super.onSaveInstanceState(xOutInstanceState);
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	// The superclass writes view state into the bundle first; the wrapper then exposes the
        	// same bundle to the engine so it can add its own entries.
        	m_xActivityWrapper.onSaveInstanceState(xOutInstanceState);
        }
    }

    @Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
    	Asura.OutputToDebugger.info("AsuraActivity.onWindowFocusChanged (" + (bHasFocus ? "Has Focus)" : "Lost Focus)"));
    	Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

    	super.onWindowFocusChanged(bHasFocus);
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onWindowFocusChanged(bHasFocus);
        }
	}
    
    @Override
    protected void onNewIntent(Intent xIntent)
    {
    	// getIntent() still returns the original launch intent here, so the new intent is logged
    	// and delegated directly from the parameter.
    	Asura.OutputToDebugger.info("AsuraActivity.onNewIntent (intent: " + xIntent.getAction() + ")");

    	super.onNewIntent(xIntent);
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	m_xActivityWrapper.onNewIntent(xIntent);
        }
    }
    
    // Key events
    @Override
    public boolean onKeyDown(final int iKeyCode, final KeyEvent xEvent)
    {
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
    	// Short-circuit order: the superclass sees the key only when there is no wrapper or the
    	// engine's setKey returns false, so unclaimed keys such as volume keep their default
    	// handling.
    	return (m_xActivityWrapper != null && m_xActivityWrapper.onKeyDown(iKeyCode, xEvent)) || super.onKeyDown(iKeyCode, xEvent);
    }
    
    @Override
    public boolean onKeyUp(final int iKeyCode, final KeyEvent xEvent)
    {
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
    	return (m_xActivityWrapper != null && m_xActivityWrapper.onKeyUp(iKeyCode, xEvent)) || super.onKeyUp(iKeyCode, xEvent);
    }

    @Override
    public void onBackPressed()
    {
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
    	// A true result from the engine skips the default back handling, which would otherwise
    	// finish the activity.
    	if (m_xActivityWrapper == null || !m_xActivityWrapper.onBackPressed())
    	{
    		super.onBackPressed();
    	}
    }
    
    // Joystick events for non touch devices
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
		// The wrapper always returns false here, so joystick motion is reported as unhandled even
		// after its axes are recorded.
		return m_xActivityWrapper.onGenericMotionEvent(event);
    }
    
    // Touch events
    @Override
    public boolean dispatchTouchEvent(MotionEvent xEvent)
    {
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
    	// The superclass is never called, so touches are not dispatched to the view hierarchy
    	// through the activity; only the wrapper's normalised touch info reaches the engine.
    	return (m_xActivityWrapper != null) ? m_xActivityWrapper.dispatchTouchEvent(xEvent) : false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration xNewConfig)
    {
    	// Nothing is forwarded to the wrapper; its stored display size is refreshed on the next
    	// window focus gain instead.
    	super.onConfigurationChanged(xNewConfig);
    }
    
    // Activity result events
    @Override
    public void onActivityResult(final int iRequestCode, final int iResultCode, final Intent xData)
    {
    	super.onActivityResult(iRequestCode, iResultCode, xData);
    	assert (m_xActivityWrapper != null) : "No Activity Wrapper object created yet!";
        if (m_xActivityWrapper != null)
        {
        	// The wrapper stores the result intent under the request code and then notifies the
        	// engine, which fetches that intent through AsuraActivityWrapper.retrieveIntentForAPI.
        	m_xActivityWrapper.onActivityResult(iRequestCode, iResultCode, xData);
        }
    }

    @Override
    public void onLowMemory()
	{
    	// Only logs the current memory usage; no memory is released here.
    	long lUsedMem = Asura.getUsedMemory();
    	
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**");
		Asura.OutputToDebugger.error("** WARNING - LOW MEMORY DETECTED");
		// Byte counts are divided by 1024 * 1024 with integer division, so 157286400 bytes logs as
		// 150MB and any remainder below a whole megabyte is dropped.
		Asura.OutputToDebugger.error("** App has used up " + (lUsedMem / (1024 * 1024)) + "MB. Free Memory is now " + (Asura.getAvailableMemory() / (1024 * 1024)) + "MB.");
		Asura.OutputToDebugger.error("**");
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**********************************************************************************");
	}
}
