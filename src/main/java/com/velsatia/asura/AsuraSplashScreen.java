/*
 * Shows a queued sequence of full-screen splash dialogs, each with an image, an optional localised
 * message and an optional spinner. Screens are queued with addToSequence; startSequence then runs
 * a DisplaySequence on its own thread, which times each screen and posts dialog creation and
 * closing to the UI thread. A screen ends when its display time passes or when an allowed touch
 * arrives through the dialog. endSequence ends the whole run early. The static s_xSequence marks a
 * running sequence and is cleared by that sequence's own thread when it finishes.
 */
package com.velsatia.asura;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

//=============================================================================
// AsuraSplashScreen
//=============================================================================

public class AsuraSplashScreen
{
	//-------------------------------------------------------------------------
	// ScreenInfo
	//-------------------------------------------------------------------------
	private static class ScreenInfo
	{
		public int m_iImageResourceID;
		/**
		 * Milliseconds before touches can end this screen. A value of -1 means touches never end
		 * it, and on the last screen the default minimum is then used before the sequence can be
		 * ended.
		 */
		public long m_liInputDisabledDuration;
		/**
		 * Milliseconds the screen stays up. A value of -1 means only an accepted touch or a forced
		 * end moves past it.
		 */
		public long m_liDisplayDuration;
		public int m_iTextID;
		public int m_iTextColour;
		public boolean m_bDisplaySpinner;
		
		public ScreenInfo(int iImageResourceID, int iInputDisabledDuration, int iDisplayDuration, int iTextID, int iTextColour, boolean bDisplaySpinner)
		{
			m_iImageResourceID         = iImageResourceID;
			m_liInputDisabledDuration  = iInputDisabledDuration;
			m_liDisplayDuration        = iDisplayDuration;
			m_iTextID                  = iTextID;
			m_iTextColour              = iTextColour;
			m_bDisplaySpinner          = bDisplaySpinner;
		}
	}
	
	private static CopyOnWriteArrayList<ScreenInfo> s_xScreenList = new CopyOnWriteArrayList<ScreenInfo>();
	/**
	 * Volatile because the display thread clears it while other threads read it. It is non-null
	 * from startSequence until that sequence's thread finishes.
	 */
	private static volatile DisplaySequence s_xSequence = null;
	private static Thread s_xDisplayThread = null;
	/**
	 * Used in place of the input-disabled time for screens whose own value is -1, and only to
	 * decide when the last screen can be ended.
	 */
	private static long s_liDefaultMinimumDuration = 3000; // 3 seconds

	//-------------------------------------------------------------------------
	// isSequenceActive
	//-------------------------------------------------------------------------
	public static boolean isSequenceActive()
	{
		return (s_xSequence != null);
	}

	//-------------------------------------------------------------------------
	// canSequenceBeEnded
	//-------------------------------------------------------------------------
	public static boolean canSequenceBeEnded()
	{
		// With no sequence running this reports true, so callers are not held back.
		return (s_xSequence != null ? s_xSequence.canBeEnded() : true);
	}

	//-------------------------------------------------------------------------
	// addToSequence
	//-------------------------------------------------------------------------
	public static void addToSequence(String xImage, int iInputDisabledDuration, int iDisplayDuration, int iTextID, boolean bDisplaySpinner)
	{
		int iImageId = AsuraConfig.getResource("drawable", xImage);
		// Images that cannot be resolved (0 when not found, -1 when the lookup throws) are
		// skipped without error, so the sequence just gets shorter.
		if( iImageId > 0 )
		{
			s_xScreenList.add(new ScreenInfo(iImageId, iInputDisabledDuration, iDisplayDuration, iTextID, Color.BLACK, bDisplaySpinner));
		}
	}

	/**
	 * Same as the overload above, but with a caller-chosen text colour instead of black.
	 */
	public static void addToSequence(String xImage, int iInputDisabledDuration, int iDisplayDuration, int iTextID, int iTextColour, boolean bDisplaySpinner)
	{
		int iImageId = AsuraConfig.getResource("drawable", xImage);
		if( iImageId > 0 )
		{
			s_xScreenList.add(new ScreenInfo(iImageId, iInputDisabledDuration, iDisplayDuration, iTextID, iTextColour, bDisplaySpinner));
		}
	}

	//-------------------------------------------------------------------------
	// clearSequence
	//-------------------------------------------------------------------------
	public static void clearSequence()
	{
		// The running sequence is only flagged to end and notices within about one 100 ms sleep,
		// while the list is emptied straight away.
		if (isSequenceActive())
		{
			endSequence();
		}
		s_xScreenList.clear();
	}
	
	//-------------------------------------------------------------------------
	// setDefaultMinimumDuration
	//-------------------------------------------------------------------------
	public static void setDefaultMinimumDuration(int iTime)
	{
		s_liDefaultMinimumDuration = iTime;
	}
	
	//-------------------------------------------------------------------------
	// startSequence
	//-------------------------------------------------------------------------
	public static void startSequence()
	{			
		if (isSequenceActive())
		{
			// Waits for the old sequence to close its dialog and finish; the new sequence then
			// replaces s_xSequence, and the old thread's finish leaves the new one in place.
			endSequence();

			// Wait until the current sequence has finished
			while (isSequenceActive()){}
		}
		
		// The sequence object is published before its thread starts, so isSequenceActive is
		// already true when this method returns.
		s_xSequence = new DisplaySequence();
		s_xDisplayThread = new Thread(s_xSequence);
		s_xDisplayThread.start();
	}
	

	//-------------------------------------------------------------------------
	// endSequence
	//-------------------------------------------------------------------------
	public static void endSequence()
	{
		if (s_xSequence != null)
		{
			// Only sets a flag. The display thread sees it at its next loop check, then posts the
			// dialog close and finishes.
			s_xSequence.forceEnd();
		}
	}

	//-------------------------------------------------------------------------
	// onSequenceFinished
	//-------------------------------------------------------------------------
	private static void onSequenceFinished()
	{
		s_xSequence = null;
		s_xDisplayThread = null;
	}

	//=========================================================================
	// DisplaySequence
	//=========================================================================
	private static class DisplaySequence implements Runnable
	{
		private volatile Dialog m_xSplashDialog = null;
		/**
		 * Set once the last screen has been up for its input-disabled time, or for the default
		 * minimum, and never reset for this sequence.
		 */
		private volatile boolean m_bCanBeEnded = false;
		private volatile boolean m_bForceEnd = false;
		/**
		 * Elapsed milliseconds on the current screen, written by the display thread and read on
		 * the UI thread when a touch arrives.
		 */
		private volatile long m_liCurrentTimer = 0;
		/**
		 * Set on the UI thread when a touch is accepted and cleared at the start of each screen,
		 * so an accepted touch does not carry over to the next screen.
		 */
		private volatile boolean m_bTouchDetected = false;
		ScreenInfo m_xCurrentScreen = null;
		
		@Override
		public void run()
		{
			// The shared list is walked on the display thread as it was at the start, so adding to
			// it while a sequence runs changes the next run only.
			for ( Iterator<ScreenInfo> xIt = s_xScreenList.iterator() ; xIt.hasNext() && !m_bForceEnd ; )
			{
				m_xCurrentScreen = xIt.next();

				if (isDialogActive())
				{
					closeCurrentDialog();
				}
				
				// Timing starts once the dialog is posted, not when the UI thread has actually
				// shown it.
				displayDialog(m_xCurrentScreen);

				long liStartTime = SystemClock.elapsedRealtime();
				long liTimeBeforeCanBeEnded;
				
				// Without an input disabled duration, the default minimum duration is used
				if (m_xCurrentScreen.m_liInputDisabledDuration == -1)
				{
					// Example: with the default of 3000 and a last screen whose input-disabled
					// value is -1, the sequence becomes endable 3000 ms into that screen.
					liTimeBeforeCanBeEnded = s_liDefaultMinimumDuration;
				}
				else
				{
					liTimeBeforeCanBeEnded = m_xCurrentScreen.m_liInputDisabledDuration;
				}

				m_liCurrentTimer = 0;
				m_bTouchDetected = false;
				boolean bFinished = false;
				
				while (!bFinished && !m_bForceEnd)
				{				
					try
					{
						// Short delay to keep thread from using too much CPU while waiting
						long liTimeToSleep = Math.min(100, m_xCurrentScreen.m_liDisplayDuration - m_liCurrentTimer);
						// Example: with a display time of 5000 and 4950 ms elapsed, the sleep is
						// cut to 50 ms so the screen ends close to its time.
						if (liTimeToSleep > 0)
						{
							Thread.sleep(liTimeToSleep);
						}
					}
					catch (InterruptedException xException)
					{
					}
					
					m_liCurrentTimer = SystemClock.elapsedRealtime() - liStartTime;

					// A screen is ended once a touch has been detected or the display duration has been reached
					bFinished = m_bTouchDetected | (m_xCurrentScreen.m_liDisplayDuration == -1 ? false : m_liCurrentTimer >= m_xCurrentScreen.m_liDisplayDuration);

					// If this is the last screen, then the "Can be ended" can be enabled at this point
					if (!m_bCanBeEnded && !xIt.hasNext() && m_liCurrentTimer >= liTimeBeforeCanBeEnded)
					{
						// Only the last screen counts here; earlier screens never make the
						// sequence endable, however long they run.
						m_bCanBeEnded = true;
					}
				}
			}

			// Closed on the UI thread, after the dialog that thread may still have to make.
			Asura.getMainActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					closeCurrentDialog();
				}
			});
			if (s_xSequence == this)
			{
				onSequenceFinished();
			}
		}

		//---------------------------------------------------------------------
		// canBeEnded
		//---------------------------------------------------------------------
		public boolean canBeEnded()
		{
			return m_bCanBeEnded;
		}
		
		//---------------------------------------------------------------------
		// isDialogActive
		//---------------------------------------------------------------------
		public boolean isDialogActive()
		{
			return (m_xSplashDialog != null);
		}
		
		//---------------------------------------------------------------------
		// onTouchInput
		//---------------------------------------------------------------------
		public boolean onTouchInput()
		{
			// Example: with an input-disabled time of 1000, a touch at 600 ms is rejected. At 1200
			// ms it is accepted, and the display thread ends the screen on its next check. A value
			// of -1 fails the first test, so such screens ignore touches.
			boolean bCanProcessTouches = (m_xCurrentScreen.m_liInputDisabledDuration >= 0 && m_liCurrentTimer >= m_xCurrentScreen.m_liInputDisabledDuration);
			if (bCanProcessTouches)
			{
				m_bTouchDetected = true;
				return true;				
			}
			
			return false;
		}

		//---------------------------------------------------------------------
		// forceEnd
		//---------------------------------------------------------------------
		public void forceEnd()
		{
			m_bForceEnd = true;
		}

		//---------------------------------------------------------------------
		// closeCurrentDialog
		//---------------------------------------------------------------------
		private void closeCurrentDialog()
		{
			// Close any showing dialog before putting the next one up
			if (m_xSplashDialog != null)
			{
				m_xSplashDialog.dismiss();
			}
			
			m_xSplashDialog = null;
		}

		//---------------------------------------------------------------------
		// displayDialog
		//---------------------------------------------------------------------
		private void displayDialog(final ScreenInfo xScreen)
		{
			Asura.getMainActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Close any showing dialog before putting the next one up
					if (m_xSplashDialog != null)
					{
						// Also catches a dialog the display thread could not see yet, because the
						// earlier post had not run when that thread checked isDialogActive.
						closeCurrentDialog();
					}
					
					m_xSplashDialog = new AsuraSplashDialog(Asura.getMainActivity(), AsuraConfig.getResource("style", "splash_dialog"));

					m_xSplashDialog.setContentView(AsuraConfig.getResource("layout", "splash_dialog"));
					// The dialog is not cancelable and is not closed by outside touches, so the
					// back key or a stray tap cannot dismiss a screen; only the sequence closes
					// it.
					m_xSplashDialog.setCancelable(false);
					m_xSplashDialog.setCanceledOnTouchOutside(false);

					ImageView xImage = (ImageView) m_xSplashDialog.findViewById(AsuraConfig.getResource("id", "splash_image"));
					if( xImage != null )
					{
						xImage.setImageResource(xScreen.m_iImageResourceID);
					}

					TextView xMessageTextBox = (TextView) m_xSplashDialog.findViewById(AsuraConfig.getResource("id", "splash_message"));
					if( xMessageTextBox != null )
					{
						// A text ID of 0 skips the native lookup and shows an empty message; any
						// other ID is read from the menu text page.
						xMessageTextBox.setText(xScreen.m_iTextID == 0 ? "" : AsuraLib.getLocalisedString(Asura.s_iTEXTPAGE_MENU, xScreen.m_iTextID));
						xMessageTextBox.setTextColor(xScreen.m_iTextColour);
					}
					
					// Toggle the spinning wheel
					View xView = m_xSplashDialog.findViewById(AsuraConfig.getResource("id", "splash_spinner"));
					if (xView != null)
					{
						// INVISIBLE rather than GONE keeps the spinner's space, so the layout does
						// not shift between screens with and without a spinner.
						xView.setVisibility(xScreen.m_bDisplaySpinner ? View.VISIBLE : View.INVISIBLE);
					}

					m_xSplashDialog.show();
				}
			});
		}

		//=====================================================================
		// AsuraSplashDialog
		//=====================================================================
		class AsuraSplashDialog extends Dialog
		{
			public AsuraSplashDialog(Context xContext, int iTheme)
			{
				super(xContext, iTheme);
			}

			//---------------------------------------------------------------------
			// onTouchEvent
			//---------------------------------------------------------------------
			@Override
			public boolean onTouchEvent(MotionEvent xEvent)
			{
				// Goes through the current static sequence rather than the one that created this
				// dialog, and does nothing when no sequence is running.
				DisplaySequence xSequence = AsuraSplashScreen.s_xSequence;
				if (xSequence != null)
				{
					xSequence.onTouchInput();
				}

				// Returning false leaves the touch unconsumed, whether or not the sequence
				// accepted it.
				return false;
			}
		}
	}
}
