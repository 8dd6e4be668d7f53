/*
 * Serializable holder for an alarm's text and group text; the fixed serialVersionUID keeps stored
 * copies readable when the class changes compatibly.
 */
package com.velsatia.asura;

import java.io.Serializable;

public class AsuraAlarmProperties implements Serializable {
	
	private static final long serialVersionUID = 9110398446949378914L;
	
	private String m_xText;
	private String m_xGroupText;
	
	public String getText()
	{
		return m_xText;
	}
	
	public String getGroupText()
	{
		return m_xGroupText;
	}
	
	public void setText(String xString)
	{
		m_xText = xString;
	}
	
	public void setGroupText(String xString)
	{
		m_xGroupText = xString;
	}
}
