/*
 * Adds to the AdColony ad listener a zone string, fixed at construction and returned by getAdZone.
 */
package com.velsatia.asura.adcolony;

import com.jirbo.adcolony.AdColonyAdListener;

abstract class AsuraAdColonyAdListener implements AdColonyAdListener
{		
	AsuraAdColonyAdListener(String xAdZone)
	{
		m_xZone = xAdZone;
	}
	
	public String getAdZone()
	{
		return(m_xZone);
	}
	
	private String m_xZone;
}
