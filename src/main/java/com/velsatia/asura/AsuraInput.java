/*
 * Bridges Android input to the native engine: it shows and hides the soft keyboard on a shared
 * edit box and turns gravity readings into a down direction for native code. onResume registers
 * the gravity listener and onPause removes it, so readings arrive only between those calls.
 * Keyboard requests may come from any thread; each one is posted to the UI thread, where the edit
 * box is changed.
 */
package com.velsatia.asura;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

//=============================================================================
// AsuraInput
//=============================================================================

class AsuraInput
{
	/**
	 * The keyboard is attached to this edit box, which is set outside this class; while it is
	 * null, both keyboard calls only log an error.
	 */
	public static AsuraEditText m_xEditBox = null;
	
	// Debug trace output, currently disabled
	private static void info(final String xLogText)
	{
	}

	public static void onCreate()
	{
	}
	
	public static void onResume()
	{
		registerListener();
	}
	
	public static void onPause()
	{
		unregisterListener();
	}
	
	public static void showKeyboard(final String xDefaultTextMessage)
	{
		// View and input-method calls must run on the UI thread, so the work is posted and this
		// method returns before the keyboard appears.
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_xEditBox != null)
				{
					m_xEditBox.setFocusableInTouchMode(true);
					m_xEditBox.setFocusable(true);
					// Clearing the box and then appending leaves it holding exactly the given
					// default text, whatever was typed before.
					m_xEditBox.setText("");
					m_xEditBox.append(xDefaultTextMessage);
					m_xEditBox.requestFocus();
			
					if ( Asura.getMainActivity() != null && Asura.getMainActivity().getApplicationContext() != null)
					{
						InputMethodManager xManager = (InputMethodManager)Asura.getMainActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if( xManager != null )
						{
							xManager.showSoftInput(m_xEditBox, 0);
						}
					}
				}
				else
				{
					Asura.OutputToDebugger.error("No AsuraEditText, nothing to connect the keyboard to!");
				}
			}
		});	
	}
	
	public static void hideKeyboard()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_xEditBox != null)
				{			
					m_xEditBox.setFocusableInTouchMode(false);
					m_xEditBox.setFocusable(false);
			
					if (Asura.getMainActivity() != null && Asura.getMainActivity().getApplicationContext() != null)
					{
						InputMethodManager xManager = (InputMethodManager)Asura.getMainActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if( xManager != null )
						{
							xManager.hideSoftInputFromWindow(m_xEditBox.getWindowToken(), 0);
						}
					}
				}
				else
				{
					Asura.OutputToDebugger.error("No AsuraEditText, nothing to disconnect the keyboard from!");
				}
			}
		});	
	}	

	private static void registerListener()
	{
		info("Registering Gravity Sensor Listener");
		SensorManager xSensorManager = (SensorManager) Asura.getAppContext().getSystemService(Context.SENSOR_SERVICE);
		// Only the platform's gravity sensor is used. A device without one gets no listener, and
		// the native down direction is then never updated from here.
		Sensor xGravitySensor = xSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		if(xGravitySensor != null )
		{
			info("Found a gravity sensor!");
			xSensorManager.registerListener(s_xListener, xGravitySensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	private static void unregisterListener()
	{
		info("Unregistering Gravity Sensor Listener");
		SensorManager xSensorManager = (SensorManager) Asura.getAppContext().getSystemService(Context.SENSOR_SERVICE);
		xSensorManager.unregisterListener(s_xListener);
	}

	//-------------------------------------------------------------------------
	// Sensor Events
	//-------------------------------------------------------------------------
	static SensorEventListener s_xListener = new SensorEventListener()
	{
		// Starts false, so readings are dropped until onAccuracyChanged reports a status other
		// than unreliable or low.
		boolean m_bIsAccurate;

		public void onSensorChanged(SensorEvent xEvent)
		{
			Display xDisplay = Asura.getMainActivity().getWindowManager().getDefaultDisplay();

			if (m_bIsAccurate)
			{
				// Check rotation
				
				// if rotation is upside/right and the accelerometer sensor isn't compensating
				if (xDisplay.getRotation() >= 2)
				{
					// Display rotations count quarter turns from 0 to 3, and for 2 and 3 both axes
					// are flipped here. Traced from a raw reading (x, y), the final X and Y are:
					// rotation 0 gives (-x, y), 1 gives (y, x), 2 gives (x, -y), 3 gives (-y, -x).
					xEvent.values[0] = -xEvent.values[0];
					xEvent.values[1] = -xEvent.values[1];
				}
				if ( (xDisplay.getRotation() & 1) > 0 )
				{
					float fSwap = xEvent.values[1];
					xEvent.values[1] = xEvent.values[0];
					xEvent.values[0] = -fSwap;
				}
				// After the X inversion, each component is divided by standard gravity to put it
				// in units of g. A device lying flat and reading about 9.81 on Z therefore sends
				// roughly 1.0.
				xEvent.values[0] = -xEvent.values[0]; // We invert the X-axis because the treatment we apply has the effect of working but inverting the X-axis
				
				// Normalise
				AsuraLib.setDeviceDownDirection(xEvent.values[0] / SensorManager.GRAVITY_EARTH,
										 xEvent.values[1] / SensorManager.GRAVITY_EARTH,
										 xEvent.values[2] / SensorManager.GRAVITY_EARTH);
			}
		}

		// Low and unreliable statuses both switch readings off, while medium or high switches them
		// back on for every later event.
		public void onAccuracyChanged(Sensor xSensor, int iAccuracy)
		{
			// Only ignore data if the sensor is unreliable
			m_bIsAccurate = !(iAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || iAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		}
	};
}
