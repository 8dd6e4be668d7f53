/*
 * Holds, in final fields set once, an image resource id, two durations, a text id, a text colour
 * and a spinner flag.
 */
package com.velsatia.asura;

class ScreenInfo
{
	public ScreenInfo(int iImageResourceID, int iInputDisabledDuration, int iDisplayDuration, int iTextID, int iTextColour, boolean bDisplaySpinner)
	{
		m_iImageResourceID = iImageResourceID;	
		// Both durations arrive as int and are widened to long.
		m_liInputDisabledDuration = iInputDisabledDuration;
		m_liDisplayDuration = iDisplayDuration;
		m_iTextID = iTextID;
		m_iTextColour = iTextColour;
		m_bDisplaySpinner = bDisplaySpinner;
	}
	
	public final int m_iImageResourceID;
	public final long m_liInputDisabledDuration;
	public final long m_liDisplayDuration;
	public final int m_iTextID;
	public final int m_iTextColour;
	public final boolean m_bDisplaySpinner;
}
